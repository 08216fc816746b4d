// Stand-in for Minecraft's RenderPipelines: the snippets and vanilla pipelines Kine builds on, and the
// registry of its own. The *_2 members are 26.3's renderpearl forms.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline.Snippet;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import net.minecraft.resources.Identifier;

import static com.mojang.blaze3d.vertex.DefaultVertexFormat.*;

public final class RenderPipelines {
    public static final Snippet DEBUG_FILLED_SNIPPET = new Snippet(POSITION_COLOR, PrimitiveTopology.QUADS),
            DEBUG_FILLED_SNIPPET_2 = new Snippet(POSITION_COLOR_2, PrimitiveTopology.QUADS),
            LINES_SNIPPET = new Snippet(POSITION_COLOR_NORMAL_LINE_WIDTH, PrimitiveTopology.LINES),
            LINES_SNIPPET_2 = new Snippet(POSITION_COLOR_NORMAL_LINE_WIDTH_2, PrimitiveTopology.LINES);
    public static final com.mojang.renderpearl.api.pipeline.RenderPipeline
            DEBUG_QUADS = vanilla(DEBUG_FILLED_SNIPPET, "debug_quads"),
            DEBUG_QUADS_2 = vanilla(DEBUG_FILLED_SNIPPET_2, "debug_quads"),
            WATER_MASK = vanilla(new Snippet(POSITION, PrimitiveTopology.QUADS), "water_mask"),
            WATER_MASK_2 = vanilla(new Snippet(POSITION_2, PrimitiveTopology.QUADS), "water_mask");

    private static com.mojang.renderpearl.api.pipeline.RenderPipeline vanilla(Snippet snippet, String name) {
        return com.mojang.renderpearl.api.pipeline.RenderPipeline.builder(snippet)
                .withLocation(Identifier.withDefaultNamespace("pipeline/" + name)).build();
    }

    /** Logs the pipeline with its state; the stand-in has nothing to precompile. */
    public static <T extends RenderPipeline> T register(T pipeline) {
        standin.game.Log.event("pipeline", "registered " + pipeline);
        return pipeline;
    }
}
