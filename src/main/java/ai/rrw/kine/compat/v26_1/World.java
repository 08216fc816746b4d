/*
 * Renders debug shapes into the level for this version. Quad drawing only works while a Pass
 * registered through afterTranslucentTerrain is running, because quads() reads the render context
 * that listener stores in a shared field and clears afterwards. Line drawing does not depend on
 * that event: upload packs segments into a vertex buffer once, and the returned handle replays any
 * range of them with a chosen depth style until closed. The static pipelines, registered at class
 * load, fix the depth and cull behaviour that each style maps to.
 */
package ai.rrw.kine.compat.v26_1;

import ai.rrw.kine.compat.WorldDraw;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** 26.1 world drawing: quads go through the frame's {@link RenderTypes} buffer source,
 *  lines are uploaded once to a GPU buffer and drawn in their own render pass. */
final class World implements WorldDraw {

    // --- Quads ---------------------------------------------------------------

    private LevelRenderContext ctx;

    /**
     * Each call adds another listener, so registering the same Pass twice draws it twice per
     * frame. The context is stored before the draw so that quads() called inside it can reach the
     * frame's buffer source, and the finally block clears it even if the pass throws.
     */
    @Override public void afterTranslucentTerrain(Pass pass) {
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(c -> {
            ctx = c;
            try {
                pass.draw(c.poseStack().last().pose());
            } finally {
                ctx = null;
            }
        });
    }

    // Custom quad pipelines, both unculled: SEE_THROUGH has no depth test and sorts on upload;
    // GROUND tests LESS_THAN_OR_EQUAL without depth writes and with a -1,-1 depth bias.
    private static final RenderPipeline SEE_THROUGH_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("kine", "pipeline/see_through_quads"))
                    .withCull(false)
                    .withDepthStencilState(Optional.empty())
                    .build());
    /**
     * Sorts quads on upload; with no depth test, draw order alone decides which overlapping quad
     * ends up on top.
     */
    private static final RenderType SEE_THROUGH = RenderType.create(
            "kine_see_through_quads",
            RenderSetup.builder(SEE_THROUGH_PIPELINE).sortOnUpload().createRenderSetup());

    private static final RenderPipeline GROUND_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("kine", "pipeline/walk_rails"))
                    .withCull(false)
                    .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false, -1f, -1f))
                    .build());
    private static final RenderType GROUND = RenderType.create(
            "kine_walk_rails",
            RenderSetup.builder(GROUND_PIPELINE).createRenderSetup());

    @Override public Quads quads(QuadStyle style) {
        RenderType rt = switch (style) {
            case TESTED     -> RenderTypes.debugQuads();
            case DEPTH_ONLY -> RenderTypes.waterMask();
            case SEE_THROUGH-> SEE_THROUGH;
            case GROUND     -> GROUND;
        };
        // Captured into a local so the returned Quads keep using this frame's buffer source;
        // called outside a Pass callback, ctx is null and getBuffer throws a NullPointerException.
        LevelRenderContext c = ctx;
        VertexConsumer vc = c.bufferSource().getBuffer(rt);
        // The water mask type takes positions only, so DEPTH_ONLY vertices get no colour.
        boolean colour = style != QuadStyle.DEPTH_ONLY;
        return new Quads() {
            @Override public Quads vertex(Matrix4f pose, float x, float y, float z, int argb) {
                // Splits packed ARGB into the RGBA order setColor takes: 0x80FF0000 gives red 255,
                // green 0, blue 0, alpha 128.
                if (colour) {
                    vc.addVertex(pose, x, y, z)
                            .setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF);
                } else {
                    vc.addVertex(pose, x, y, z);
                }
                return this;
            }
            @Override public void end() {
                // Flush through the frame's own buffer source.
                c.bufferSource().endBatch(rt);
            }
        };
    }

    // --- Lines ---------------------------------------------------------------

    // Lines on POSITION_COLOR_NORMAL_LINE_WIDTH in three depth modes: the default test,
    // a strict LESS_THAN test with depth writes, and no depth test at all.
    private static final RenderPipeline LINES = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.LINES_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("kine", "pipeline/walk_lines"))
                    .build());
    private static final RenderPipeline LINES_STRICT = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.LINES_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("kine", "pipeline/walk_lines_strict"))
                    .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN, true))
                    .build());
    private static final RenderPipeline LINES_THROUGH = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.LINES_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("kine", "pipeline/walk_lines_through"))
                    .withDepthStencilState(Optional.empty())
                    .build());

    /**
     * p holds six floats per segment, start xyz then end xyz; color and width hold one entry per
     * segment, and n is the segment count, so each array must cover at least n segments. The byte
     * buffer reserves four vertex slots per segment, matching the first*4 base vertex and the six
     * indices per segment used in draw, so these sizes must change together.
     */
    @Override public Lines upload(String label, float[] p, int[] color, float[] width, int n) {
        VertexFormat fmt = DefaultVertexFormat.POSITION_COLOR_NORMAL_LINE_WIDTH;
        try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(n * 4 * fmt.getVertexSize())) {
            BufferBuilder b = new BufferBuilder(bytes, VertexFormat.Mode.LINES, fmt);
            for (int k = 0; k < n; k++) {
                int i = k * 6;
                // Both vertices carry the normalised segment direction as their normal: from
                // (0,0,0) to (3,4,0), len is 5 and the normal is (0.6,0.8,0).
                float dx = p[i + 3] - p[i], dy = p[i + 4] - p[i + 1], dz = p[i + 5] - p[i + 2];
                float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Degenerate segment: fall back to an upward normal.
                if (len < 1e-6f) { dx = 0f; dy = 0.001f; dz = 0f; len = 0.001f; }
                dx /= len; dy /= len; dz /= len;
                b.addVertex(p[i], p[i + 1], p[i + 2]).setColor(color[k]).setNormal(dx, dy, dz).setLineWidth(width[k]);
                b.addVertex(p[i + 3], p[i + 4], p[i + 5]).setColor(color[k]).setNormal(dx, dy, dz).setLineWidth(width[k]);
            }
            // With n of 0 no vertex is added and buildOrThrow throws; the try blocks release the
            // mesh and byte buffer on return, while the GPU buffer lives on in GpuLines.
            try (MeshData mesh = b.buildOrThrow()) {
                GpuBuffer buf = RenderSystem.getDevice()
                        .createBuffer(() -> "kine walk " + label, GpuBuffer.USAGE_VERTEX, mesh.vertexBuffer());
                return new GpuLines(buf, n);
            }
        }
    }

    /** The uploaded line mesh; {@link #close} frees its GPU buffer. */
    private static final class GpuLines implements Lines {
        private final GpuBuffer buffer;
        private final int lines;
        /**
         * Set once by close; after that, draw returns without touching the freed buffer and close
         * does nothing.
         */
        private boolean closed = false;

        GpuLines(GpuBuffer buffer, int lines) {
            this.buffer = buffer;
            this.lines = lines;
        }

        /**
         * first and count are segment indices into the uploaded mesh, and dx, dy, dz shift the
         * lines in pose space.
         */
        @Override public void draw(LineStyle style, Matrix4f pose, float dx, float dy, float dz,
                int first, int count, float alpha) {
            if (closed) return;
            RenderPipeline pipeline = switch (style) {
                case TESTED       -> LINES;
                case STRICT       -> LINES_STRICT;
                case SEE_THROUGH  -> LINES_THROUGH;
            };
            // Model-view first, then the pose, then the offset.
            Matrix4f mv = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose).translate(dx, dy, dz);
            // Per-draw transform, with alpha as the colour modulator.
            GpuBufferSlice transforms = RenderSystem.getDynamicUniforms()
                    .writeTransform(mv, new Vector4f(1f, 1f, 1f, alpha), new Vector3f(),
                            new Matrix4f());
            // A shared sequential index buffer for LINES mode, asked below for at least indexCount
            // indices.
            RenderSystem.AutoStorageIndexBuffer shapes =
                    RenderSystem.getSequentialBuffer(VertexFormat.Mode.LINES);
            // Six indices per segment: a count of 2 needs 12.
            int indexCount = count * 6;
            GpuBuffer ib = shapes.getBuffer(indexCount);
            RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
            // Any colour or depth override set on RenderSystem takes precedence, so the lines land
            // wherever the current frame redirects its output, else in the main render target.
            GpuTextureView colour = RenderSystem.outputColorTextureOverride != null
                    ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
            // A target without depth gets a null depth view, so no depth test can apply, whatever
            // the style.
            GpuTextureView depth = target.useDepth
                    ? (RenderSystem.outputDepthTextureOverride != null
                            ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView())
                    : null;
            // The empty clear values leave the existing colour and depth untouched, so the lines
            // draw over the frame.
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "kine walk lines", colour, OptionalInt.empty(), depth, OptionalDouble.empty())) {
                pass.setPipeline(pipeline);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", transforms);
                pass.setVertexBuffer(0, buffer);
                pass.setIndexBuffer(ib, shapes.type());
                // The base vertex skips earlier segments: first 5 with count 2 starts at vertex 20
                // and draws 12 indices.
                pass.drawIndexed(first * 4, 0, indexCount, 1);
            }
        }

        @Override public void close() {
            // Freeing only on the first call keeps a repeated close from closing the GPU buffer
            // twice.
            if (!closed) { closed = true; buffer.close(); }
        }
    }
}
