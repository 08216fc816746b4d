/*
 * Hooks the head of Minecraft.tick so Guardian runs before anything else in the client tick.
 */
package ai.rrw.kine.mixin;

import ai.rrw.kine.autoflight.Guardian;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The start of the client tick, before the tick events, the key bindings and the player's input. */
@Mixin(Minecraft.class)
public class TickStartMixin {
    /** The guardian takes its verdict and sets the rescue's look before anything else of the tick. */
    @Inject(method = "tick", at = @At("HEAD"))
    private void kine$tickStart(CallbackInfo ci) {
        Guardian.onTickStart((Minecraft) (Object) this);
    }
}
