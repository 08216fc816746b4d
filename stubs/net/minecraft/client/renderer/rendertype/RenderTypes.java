// Stand-in for Minecraft's RenderTypes (26.1): the vanilla types Kine draws quads with.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderPipelines;

public final class RenderTypes {
    private static final RenderType DEBUG_QUADS =
            RenderType.create("debug_quads", RenderSetup.builder(RenderPipelines.DEBUG_QUADS).sortOnUpload().createRenderSetup());
    private static final RenderType WATER_MASK =
            RenderType.create("water_mask", RenderSetup.builder(RenderPipelines.WATER_MASK).createRenderSetup());

    public static RenderType debugQuads() { return DEBUG_QUADS; }
    public static RenderType waterMask() { return WATER_MASK; }
}
