package ai.rrw.kine.mixin.v26_3;

import ai.rrw.kine.Settings;

import net.minecraft.client.renderer.ScreenEffectRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// The full-screen fire tint while burning and the turbulent water overlay while
// a block of water overlaps the eye position.
@Mixin(ScreenEffectRenderer.class)
public class ScreenEffectMixin {

    /**
     * Same hook as the submitFire variant. Cancelling at the head skips the fire overlay entirely.
     * The setting is read fresh on each call.
     */
    @Inject(method = "submitFire", at = @At("HEAD"), cancellable = true)
    private static void kine$noFireOverlay(CallbackInfo ci) {
        if (Settings.noFireOverlay) ci.cancel();
    }

    /**
     * Head cancel on submitWater, controlled only by noUnderwaterOverlay. Clearing the setting
     * restores the overlay on the next call.
     */
    @Inject(method = "submitWater", at = @At("HEAD"), cancellable = true)
    private static void kine$noUnderwaterOverlay(CallbackInfo ci) {
        if (Settings.noUnderwaterOverlay) ci.cancel();
    }
}
