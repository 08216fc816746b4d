// Stand-in for Minecraft's ScreenEffectRenderer: the full-screen fire and underwater overlays.
// 26.1 names them renderFire/renderWater, 26.2 and 26.3 submitFire/submitWater; the stand-in frame calls the running release's pair.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;

public class ScreenEffectRenderer {
    /** Draws the overlays that apply this frame. */
    public static void renderScreenEffect(Minecraft mc) {
        boolean v26_1 = !standin.game.Host.atLeast("26.2");
        if (mc.player.isOnFire()) {
            if (v26_1) renderFire(mc); else submitFire(mc);
        }
        if (mc.player.isEyeInFluid(net.minecraft.tags.FluidTags.WATER)) {
            if (v26_1) renderWater(mc); else submitWater(mc);
        }
    }

    /**
     * These only log; nothing is drawn, unlike Minecraft's textured overlays.
     */
    private static void renderFire(Minecraft mc) { standin.game.Log.event("overlay", "fire (renderFire)"); }
    private static void renderWater(Minecraft mc) { standin.game.Log.event("overlay", "water (renderWater)"); }
    private static void submitFire(Minecraft mc) { standin.game.Log.event("overlay", "fire (submitFire)"); }
    private static void submitWater(Minecraft mc) { standin.game.Log.event("overlay", "water (submitWater)"); }
}
