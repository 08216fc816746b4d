// Stand-in for Minecraft's GameRenderer: holds the main camera (named getMainCamera on 26.1, mainCamera after).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera camera = new Camera();
    private final RenderTarget mainRenderTarget = new RenderTarget("main");

    public Camera getMainCamera() { return camera; }
    public Camera mainCamera() { return camera; }
    public RenderTarget mainRenderTarget() { return mainRenderTarget; }
}
