/*
 * After the keyboard reads its keys each tick, passes them in a fixed order through Freecam, auto
 * eat and combat movement, and writes the result back.
 */
package ai.rrw.kine.mixin;

import ai.rrw.kine.combat.AutoEat;
import ai.rrw.kine.compat.Input;
import ai.rrw.kine.compat.f26.Base26;
import ai.rrw.kine.fight.CombatMovement;
import ai.rrw.kine.view.Freecam;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The movement-input step: once the keys of the tick are read, each part may change them in turn. */
@Mixin(KeyboardInput.class)
public class InputMixin {

    /** Freecam goes first: while it flies the camera, the parts after it see no keys held. Auto eat then
        sneaks for its meal, and combat movement last puts its plan's keys in place of the player's. */
    @Inject(method = "tick", at = @At("TAIL"))
    private void kine$adjustInput(CallbackInfo ci) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return;
        ClientInput in = (ClientInput) (Object) this;
        // Converts to Kine's Input and back afterwards, so each part works on one key type and the
        // game receives its own.
        Input keys = Base26.kineKeys(in.keyPresses);
        keys = Freecam.adjustInput(p, keys);
        keys = AutoEat.adjustInput(p, keys);
        keys = CombatMovement.adjustInput(p, keys);
        // The last part's keys replace the ones read this tick.
        in.keyPresses = Base26.gameKeys(keys);
    }
}
