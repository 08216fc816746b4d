/*
 * Runs ahead of the game's key-binding handling each tick, so Landing, the walk and auto eat act
 * on the keys first.
 */
package ai.rrw.kine.mixin;

import ai.rrw.kine.autoflight.Landing;
import ai.rrw.kine.combat.AutoEat;
import ai.rrw.kine.walk.Walk;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The step before the game handles its key bindings: the parts that may use a click first, or set the slot and keys. */
@Mixin(Minecraft.class)
public class KeybindsMixin {
    /** Landing takes a left click to land before the attack handling sees it; the walk's break leg picks the slot and the hold;
        auto eat holds use for its meal, unless landing took the click. */
    @Inject(method = "handleKeybinds", at = @At("HEAD"))
    private void kine$beforeKeybinds(CallbackInfo ci) {
        Minecraft mc = (Minecraft) (Object) this;
        // Whether landing used the click this tick decides if auto eat may act.
        boolean used = Landing.beforeKeybinds(mc);
        Walk.beforeKeybinds(mc);
        if (!used) AutoEat.beforeKeybinds(mc);
    }
}
