package ai.rrw.kine.mixin.v26_1;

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
     * Cancelling at the head skips the whole fire overlay. The setting is read on every call, so
     * changing it applies from the next call.
     */
    @Inject(method = "renderFire", at = @At("HEAD"), cancellable = true)
    private static void kine$noFireOverlay(CallbackInfo ci) {
        if (Settings.noFireOverlay) ci.cancel();
    }

    /**
     * Same head cancel for the underwater overlay. Both hooks read their own setting, so either
     * overlay can be turned off alone.
     */
    @Inject(method = "renderWater", at = @At("HEAD"), cancellable = true)
    private static void kine$noUnderwaterOverlay(CallbackInfo ci) {
        if (Settings.noUnderwaterOverlay) ci.cancel();
    }
}
