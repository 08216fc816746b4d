/*
 * Each of three screen overlays can be switched off by its own setting. Its draw method is
 * cancelled at the head, so nothing of it is drawn, and the setting is read again every time.
 */
package ai.rrw.kine.mixin;

import ai.rrw.kine.Settings;

import net.minecraft.client.gui.Gui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// The carved pumpkin's blur while wearing one, the frost at the screen edges in powder snow, and the
// nether portal's swirl.
@Mixin(Gui.class)
public class OverlayMixin {

    /** Each overlay is cancelled at its head while its own setting is on. */
    @Inject(method = "extractPumpkinOverlay", at = @At("HEAD"), cancellable = true)
    private void kine$noPumpkinOverlay(CallbackInfo ci) {
        if (Settings.noPumpkinOverlay) ci.cancel();
    }

    @Inject(method = "extractFrostOverlay", at = @At("HEAD"), cancellable = true)
    private void kine$noFrostOverlay(CallbackInfo ci) {
        if (Settings.noFrostOverlay) ci.cancel();
    }

    @Inject(method = "extractPortalOverlay", at = @At("HEAD"), cancellable = true)
    private void kine$noPortalOverlay(CallbackInfo ci) {
        if (Settings.noPortalOverlay) ci.cancel();
    }
}
