/*
 * Draws world-space quads and line segments on the GPU through owned render pipelines. A quads()
 * builder pushes transformed vertices into the staging memory. Its end() builds a mesh, sorts it
 * for some styles, and hands it to draw(), which uploads temporary GPU buffers, runs one render
 * pass and closes them. upload() writes segments once into a GPU buffer owned by a GpuLines, which
 * can draw subranges of it many times until closed. afterTranslucentTerrain attaches a callback
 * that receives the current pose at the end of the main level render.
 */
package ai.rrw.kine.compat.v26_3;

import ai.rrw.kine.compat.WorldDraw;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.Optional;
import java.util.OptionalDouble;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * GPU world-space primitives over owned RenderPipelines. Quads stream through a shared staging
 * ByteBufferBuilder; lines upload once into a GPU buffer and are drawn with sequential indices.
 * Each draw runs in its own render pass on the main target with dynamic transforms.
 */
final class World implements WorldDraw {
    /**
     * Staging memory that starts at 64 KiB and is used by every quad builder this instance
     * creates.
     */
    private final ByteBufferBuilder vertices = new ByteBufferBuilder(64 * 1024);
    /**
     * Scratch memory for the index data that sortQuads writes.
     */
    private final ByteBufferBuilder indices = new ByteBufferBuilder(4096);

    private static final RenderPipeline TESTED =
            RenderPipelines.DEBUG_QUADS_2;                 // depth tested against the world
    private static final RenderPipeline DEPTH_ONLY =
            RenderPipelines.WATER_MASK_2;                  // writes depth only, no colour
    /**
     * With no depth-stencil state and culling off, these quads neither test nor write depth, and
     * both faces show.
     */
    private static final RenderPipeline SEE_THROUGH = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET_2)
                    .withLocation(Identifier.fromNamespaceAndPath("kine", "pipeline/see_through_quads"))
                    .withCull(false)
                    .withDepthStencilState(Optional.empty())
                    .build());
    /**
     * Depth-tested with GREATER_THAN_OR_EQUAL and depth writes off (false), so ground quads never
     * occlude later draws.
     */
    private static final RenderPipeline GROUND = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET_2)
                    .withLocation(Identifier.fromNamespaceAndPath("kine", "pipeline/walk_rails"))
                    .withCull(false)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false, 1f, 1f))
                    .build());

    @Override public Quads quads(QuadStyle style) {
        // The switch expression has no default, so adding a QuadStyle without a case here fails to
        // compile.
        RenderPipeline pipeline = switch (style) {
            case TESTED -> TESTED;
            case DEPTH_ONLY -> DEPTH_ONLY;
            case SEE_THROUGH -> SEE_THROUGH;
            case GROUND -> GROUND;
        };
        // DEPTH_ONLY vertices carry position only; every other style carries colour.
        boolean colour = style != QuadStyle.DEPTH_ONLY;
        // TESTED and SEE_THROUGH quads are sorted before drawing; the others draw in build order.
        boolean sorted = style == QuadStyle.TESTED || style == QuadStyle.SEE_THROUGH;
        // The vertex format follows the colour flag, and vertex() writes colour only under that
        // same flag.
        BufferBuilder b = new BufferBuilder(vertices, PrimitiveTopology.QUADS,
                colour ? DefaultVertexFormat.POSITION_COLOR_2 : DefaultVertexFormat.POSITION_2);
        return new Quads() {
            public Quads vertex(Matrix4f pose, float x, float y, float z, int argb) {
                if (colour) {
                    // Unpacks ARGB, so 0x80FF0000 becomes r=255, g=0, b=0, a=128. The pose is
                    // applied to the position here, on the CPU.
                    b.addVertex(pose, x, y, z).setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24 & 255);
                } else {
                    b.addVertex(pose, x, y, z);
                }
                return this;
            }

            public void end() {
                MeshData mesh = b.build();
                // build() may return null, and then end() draws nothing.
                if (mesh == null) return;
                // Closing the mesh after drawing releases its staging bytes for reuse.
                try (mesh) {
                    // Sorting by the current projection's vertex order gives the mesh its own
                    // index buffer, and draw() detects that.
                    if (sorted) mesh.sortQuads(indices, RenderSystem.getProjectionType().vertexSorting());
                    draw(pipeline, mesh);
                }
            }
        };
    }

    /**
     * Draws a quad mesh into the main target. The transform is written straight from the
     * model-view matrix; the pass closes before the buffers are released.
     */
    private static void draw(RenderPipeline pipeline, MeshData mesh) {
        // The vertices already carry the caller's pose, so the transform holds only the model-view
        // matrix.
        GpuBufferSlice transforms =
                RenderSystem.getDynamicUniforms().writeTransform(RenderSystem.getModelViewMatrixCopy());
        GpuBuffer vb = RenderSystem.getDevice()
                .createBuffer(() -> "kine quads", 32, mesh.vertexBuffer());
        // A sorted mesh carries its own index buffer; otherwise borrow the shared sequential one.
        boolean ownIndices = mesh.indexBuffer() != null;
        GpuBuffer ib;
        IndexType indexType;
        // A mesh sorted in end() has its own index buffer and index type. An unsorted mesh borrows
        // the shared sequential buffer, sized to its index count.
        if (ownIndices) {
            ib = RenderSystem.getDevice().createBuffer(() -> "kine quad indices", 64, mesh.indexBuffer());
            indexType = mesh.drawState().indexType();
        } else {
            RenderSystem.AutoStorageIndexBuffer auto = RenderSystem.getSequentialBuffer(mesh.drawState().primitiveTopology());
            ib = auto.getBuffer(mesh.drawState().indexCount());
            indexType = auto.type();
        }
        // The finally block closes the vertex buffer even if the pass throws. A borrowed
        // sequential buffer is shared, so only an owned index buffer is closed.
        try {
            RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            GpuTextureView color = target.getColorTextureView();
            GpuTextureView depth = target.getDepthTextureView();
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "kine quads", color, Optional.empty(), depth, OptionalDouble.empty())) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", transforms);
                pass.setVertexBuffer(0, vb.slice());
                pass.setIndexBuffer(ib, indexType);
                pass.drawIndexed(mesh.drawState().indexCount(), 1, 0, 0, 0);
            }
        } finally {
            vb.close();
            if (ownIndices) ib.close();
        }
    }

    /**
     * Uploads line segments once as POSITION_COLOR_NORMAL_LINE_WIDTH. Each segment takes six
     * floats (start and end point) and gets its unit direction as normal, plus its own colour
     * and width.
     */
    @Override public Lines upload(String what, float[] f, int[] c, float[] w, int lines) {
        VertexFormat fmt = DefaultVertexFormat.POSITION_COLOR_NORMAL_LINE_WIDTH_2;
        GpuLines result;
        // Capacity is four vertex slots per segment, so 10 segments reserve 40 vertices. The
        // builder is closed when the upload finishes.
        try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(lines * 4 * fmt.getVertexSize())) {
            BufferBuilder b = new BufferBuilder(bytes, PrimitiveTopology.LINES, fmt);
            for (int k = 0; k < lines; k++) {
                // Segment k reads six floats from f[k*6], so segment 2 starts at f[12]. f must
                // hold lines*6 floats, and c and w must hold lines entries each, or indexing
                // throws.
                int i = k * 6;
                // From (0,0,0) to (3,4,0) gives len 5 and the normal (0.6, 0.8, 0).
                float dx = f[i + 3] - f[i], dy = f[i + 4] - f[i + 1], dz = f[i + 5] - f[i + 2];
                float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (len < 1e-6f) {
                    dx = 0f; dy = 1e-3f; dz = 0f; len = 1e-3f; // degenerate segment: fall back to an upward normal
                }
                // In the degenerate case this divides 1e-3 by 1e-3, which gives the unit normal
                // (0, 1, 0).
                dx /= len; dy /= len; dz /= len;
                b.addVertex(f[i], f[i + 1], f[i + 2]).setColor(c[k]).setNormal(dx, dy, dz).setLineWidth(w[k]);
                b.addVertex(f[i + 3], f[i + 4], f[i + 5]).setColor(c[k]).setNormal(dx, dy, dz).setLineWidth(w[k]);
            }
            // Unlike build(), buildOrThrow throws rather than returning null. The mesh closes
            // after upload, but the GPU buffer outlives it.
            try (MeshData mesh = b.buildOrThrow()) {
                GpuBuffer buf = RenderSystem.getDevice()
                        .createBuffer(() -> "kine walk " + what, 32, mesh.vertexBuffer());
                // The GpuLines now owns buf and must be closed to release it.
                result = new GpuLines(buf, lines);
            }
        }
        return result;
    }

    @Override public void afterTranslucentTerrain(Pass pass) {
        // Every call adds one more listener, and each listener fires at END_MAIN with the top
        // pose-stack matrix.
        LevelRenderEvents.END_MAIN.register(c -> pass.draw(c.poseStack().last().pose()));
    }

    /**
     * All three line pipelines share translucent blending.
     */
    private static final ColorTargetState TRANSLUCENT = new ColorTargetState(BlendFunction.TRANSLUCENT);
    private static final RenderPipeline LINES = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.LINES_SNIPPET_2)
                    .withLocation(Identifier.fromNamespaceAndPath("kine", "pipeline/walk_lines"))
                    .withColorTargetState(TRANSLUCENT)
                    .build());
    /**
     * Passes only with GREATER_THAN depth and writes depth (true), so these lines occlude later
     * geometry.
     */
    private static final RenderPipeline LINES_STRICT = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.LINES_SNIPPET_2)
                    .withLocation(Identifier.fromNamespaceAndPath("kine", "pipeline/walk_lines_strict"))
                    .withColorTargetState(TRANSLUCENT)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN, true))
                    .build());
    /**
     * With no depth-stencil state, these lines draw over everything.
     */
    private static final RenderPipeline LINES_THROUGH = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.LINES_SNIPPET_2)
                    .withLocation(Identifier.fromNamespaceAndPath("kine", "pipeline/walk_lines_through"))
                    .withColorTargetState(TRANSLUCENT)
                    .withDepthStencilState(Optional.empty())
                    .build());

    /**
     * Owns one uploaded segment buffer. The closed flag makes close() run only once and turns
     * draw() into a no-op afterwards.
     */
    private static final class GpuLines implements Lines {
        private final GpuBuffer buffer;
        private final int lines;
        private boolean closed = false;

        GpuLines(GpuBuffer buffer, int lines) {
            this.buffer = buffer;
            this.lines = lines;
        }

        /**
         * first and count are in segments, and (dx, dy, dz) shifts the whole batch.
         */
        @Override public void draw(LineStyle style, Matrix4f pose, float dx, float dy, float dz, int first, int count, float alpha) {
            if (closed) return;
            RenderPipeline pipeline = switch (style) {
                case TESTED -> LINES;
                case STRICT -> LINES_STRICT;
                case SEE_THROUGH -> LINES_THROUGH;
            };
            // Model-view, then the caller's pose, then the camera-relative offset.
            Matrix4f mv = RenderSystem.getModelViewMatrixCopy().mul(pose).translate(dx, dy, dz);
            // The colour modulator (1, 1, 1, alpha) scales only opacity, while the zero vector and
            // identity matrix fill the remaining transform slots.
            GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(
                    mv, new Vector4f(1f, 1f, 1f, alpha), new Vector3f(), new Matrix4f());
            RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.LINES);
            int indexCount = count * 6; // 6 indices per segment
            GpuBuffer ib = indices.getBuffer(indexCount);
            RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            GpuTextureView color = target.getColorTextureView();
            GpuTextureView depth = target.getDepthTextureView();
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "kine walk lines", color, Optional.empty(), depth, OptionalDouble.empty())) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", transforms);
                pass.setVertexBuffer(0, buffer.slice());
                pass.setIndexBuffer(ib, indices.type());
                // For first = 3 and count = 2, drawing starts at vertex 12 and uses 12 sequential
                // indices.
                pass.drawIndexed(indexCount, 1, 0, first * 4, 0); // segments are 4-vertex runs in this buffer
            }
        }

        @Override public void close() {
            if (!closed) {
                closed = true;
                // Closing the GPU buffer invalidates it, so later draws return early on the closed
                // flag.
                buffer.close();
            }
        }
    }
}
