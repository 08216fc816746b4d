// Stand-in for Minecraft's RenderSetup (26.1): a render type's pipeline and whether its quads are sorted.
// It is its own builder.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderSetup {
    final RenderPipeline pipeline;
    boolean sortOnUpload;

    private RenderSetup(RenderPipeline pipeline) { this.pipeline = pipeline; }

    public static RenderSetup builder(RenderPipeline pipeline) { return new RenderSetup(pipeline); }
    public RenderSetup sortOnUpload() { sortOnUpload = true; return this; }
    public RenderSetup createRenderSetup() { return this; }
}
