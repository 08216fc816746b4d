// Stand-in for Minecraft's GameRenderer: holds the main camera (named getMainCamera on 26.1, mainCamera after).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import standin.game.Log;

public class GameRenderer {
    private final Camera camera = new Camera();
    private final RenderTarget mainRenderTarget = new RenderTarget("main");
    private final LightTexture lightTexture = new LightTexture();
    private final FogRenderer fogRenderer = new FogRenderer();

    public Camera getMainCamera() { return camera; }
    public Camera mainCamera() { return camera; }
    public RenderTarget mainRenderTarget() { return mainRenderTarget; }

    /**
     * The level part of a frame: the camera at the player's eyes, the light and the fog, each logged,
     * then the level's render events.
     */
    public void renderLevel(Minecraft mc, float partialTick) {
        // Draws no terrain, entities or sky, unlike Minecraft's renderer; it only logs the camera,
        // light and fog values it computes, then fires the level-render events.
        camera.setup(mc.player, partialTick);
        Vec3 c = camera.position();
        Log.event("camera", String.format("%.2f %.2f %.2f", c.x, c.y, c.z));
        lightTexture.updateLightTexture(partialTick);
        int level = mc.level.getMaxLocalRawBrightness(BlockPos.containing(c.x, c.y, c.z));
        Log.event("light", String.format("level %d drawn at %.2f", level, lightTexture.brightness(level)));
        FogData f = fogRenderer.setupFog(camera, mc.options.renderDistance().get() * 16, partialTick);
        Log.event("fog", String.format("%s: environmental %s to %s, sky %s, cloud %s", fogRenderer.kind,
                fogDistance(f.environmentalStart), fogDistance(f.environmentalEnd), fogDistance(f.skyEnd), fogDistance(f.cloudEnd)));
        LevelRenderEvents.renderLevel();
    }

    private static String fogDistance(float d) { return d == Float.MAX_VALUE ? "none" : String.format("%.1f", d); }
}
