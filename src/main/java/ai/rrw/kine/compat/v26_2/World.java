/*
 * Draws quads and line segments into the game's main render target during level rendering. A
 * caller hooks a Pass with afterTranslucentTerrain, and inside it either fills a Quads from
 * quads(style) and calls end(), or draws ranges of segments uploaded earlier through upload().
 * end() builds the mesh, sorts it for two of the styles and sends it through draw() in one render
 * pass. Uploaded lines stay in a GPU vertex buffer that the returned Lines owns until close().
 * Every Quads handed out writes into the same vertex and index ByteBufferBuilder.
 */
package ai.rrw.kine.compat.v26_2;

import ai.rrw.kine.compat.WorldDraw;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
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
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;
import java.util.OptionalDouble;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

// World drawing for the mc26.2 epoch: Fabric's level-render event, custom pipelines and explicit
// command-encoder render passes into the main render target.
final class World implements WorldDraw {

    // The four quad pipelines: depth-tested, depth-only, see-through and ground.
    private static final RenderPipeline TESTED = RenderPipelines.DEBUG_QUADS;
    /**
     * Paired in quads() with the position-only vertex format, since this style carries no colour.
     */
    private static final RenderPipeline DEPTH_ONLY = RenderPipelines.WATER_MASK;
    /**
     * Culling is off and there is no depth-stencil state, so these quads show from both sides and
     * over anything in front of them.
     */
    private static final RenderPipeline SEE_THROUGH = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("kine", "pipeline/see_through_quads"))
                    .withCull(false)
                    .withDepthStencilState(Optional.empty())
                    .build());

    // The ground face is tested with GREATER_THAN_OR_EQUAL and writes no depth.
    private static final RenderPipeline GROUND = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("kine", "pipeline/walk_rails"))
                    .withCull(false)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false, 1.0f, 1.0f))
                    .build());

    // Line pipelines for the walk grid: default depth state, strict GREATER_THAN, and no depth test.
    private static final RenderPipeline LINES = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.LINES_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("kine", "pipeline/walk_lines"))
                    .build());
    /**
     * Tests with GREATER_THAN and writes depth, so a fragment at exactly the stored depth fails
     * here while it would pass the GROUND test.
     */
    private static final RenderPipeline LINES_STRICT = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.LINES_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("kine", "pipeline/walk_lines_strict"))
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN, true))
                    .build());
    /**
     * With no depth-stencil state, these lines draw over everything, like SEE_THROUGH quads.
     */
    private static final RenderPipeline LINES_THROUGH = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.LINES_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("kine", "pipeline/walk_lines_through"))
                    .withDepthStencilState(Optional.empty())
                    .build());

    // Build memory for quad vertices.
    private final ByteBufferBuilder vertices = new ByteBufferBuilder(65536);
    // Index memory for sorting translucent quads.
    private final ByteBufferBuilder indices = new ByteBufferBuilder(4096);

    /**
     * Each call adds another listener to the event and nothing here removes one, so calling it
     * twice runs the pass twice per frame; the pass gets the top pose matrix of the event's pose
     * stack.
     */
    @Override public void afterTranslucentTerrain(Pass pass) {
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(c -> pass.draw(c.poseStack().last().pose()));
    }

    @Override public Quads quads(QuadStyle style) {
        // The switch names every QuadStyle constant without a default, so a new constant will not
        // compile here until it is mapped.
        RenderPipeline pipeline = switch (style) {
            case TESTED -> TESTED;
            case DEPTH_ONLY -> DEPTH_ONLY;
            case SEE_THROUGH -> SEE_THROUGH;
            case GROUND -> GROUND;
        };
        // Only DEPTH_ONLY drops colour, choosing the POSITION format; vertex() must then skip
        // setColor, since that format has no colour element.
        boolean colour = style != QuadStyle.DEPTH_ONLY;
        // TESTED and SEE_THROUGH are sorted at end() using the current projection's vertex
        // sorting; DEPTH_ONLY and GROUND draw in the order their vertices were added.
        boolean sorted = style == QuadStyle.TESTED || style == QuadStyle.SEE_THROUGH;
        // Each call makes a fresh BufferBuilder over the shared vertices memory.
        BufferBuilder b = new BufferBuilder(vertices, PrimitiveTopology.QUADS,
                colour ? DefaultVertexFormat.POSITION_COLOR : DefaultVertexFormat.POSITION);
        return new Quads() {
            @Override public Quads vertex(Matrix4f pose, float x, float y, float z, int argb) {
                if (colour) {
                    // Splits packed ARGB into the red, green, blue, alpha order setColor takes;
                    // for example 0x80FF2000 gives red 255, green 32, blue 0, alpha 128.
                    b.addVertex(pose, x, y, z).setColor((argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff,
                            (argb >>> 24) & 0xff);
                } else {
                    b.addVertex(pose, x, y, z);
                }
                return this;
            }

            @Override public void end() {
                MeshData mesh = b.build();
                // build() gives null when no vertices were added, so an empty Quads draws nothing.
                if (mesh == null) return;
                // try-with-resources releases the mesh however the draw exits.
                try (mesh) {
                    if (sorted) {
                        // Sorting writes indices into the shared index memory and leaves the mesh
                        // with its own index buffer, which draw() detects through
                        // mesh.indexBuffer().
                        mesh.sortQuads(indices, RenderSystem.getProjectionType().vertexSorting());
                    }
                    draw(pipeline, mesh);
                }
            }
        };
    }

    // One pipeline, one mesh, one render pass into the main render target (or its output overrides).
    private static void draw(RenderPipeline pipeline, MeshData mesh) {
        // Quad positions were already multiplied by the caller's pose in vertex(), so only the
        // current model-view matrix goes into the dynamic transform.
        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(RenderSystem.getModelViewMatrixCopy());
        // A new vertex buffer is made for every draw and closed in the finally block below.
        GpuBuffer vb = RenderSystem.getDevice().createBuffer(() -> "kine quads", GpuBuffer.USAGE_VERTEX, mesh.vertexBuffer());
        boolean ownIndices = mesh.indexBuffer() != null;
        GpuBuffer ib;
        IndexType indexType;
        if (ownIndices) {
            // Sorted quads upload their own indices with usage value 64 and take the index type
            // from the mesh's draw state.
            ib = RenderSystem.getDevice().createBuffer(() -> "kine quad indices", 64, mesh.indexBuffer());
            indexType = mesh.drawState().indexType();
        } else {
            // Unsorted meshes borrow the shared sequential index buffer for their topology, sized
            // to at least the mesh's index count; it stays open after the draw.
            RenderSystem.AutoStorageIndexBuffer seq = RenderSystem.getSequentialBuffer(mesh.drawState().primitiveTopology());
            ib = seq.getBuffer(mesh.drawState().indexCount());
            indexType = seq.type();
        }
        try {
            RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            // An output override, when set, replaces the main target's view; depth uses the same
            // rule but is null when the target has no depth.
            GpuTextureView color = RenderSystem.outputColorTextureOverride != null
                    ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
            GpuTextureView depth = target.useDepth
                    ? (RenderSystem.outputDepthTextureOverride != null
                    ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView())
                    : null;
            // The empty optionals request no colour clear and no depth clear, so the quads are
            // drawn over the existing frame.
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "kine quads", color, Optional.empty(), depth, OptionalDouble.empty())) {
                pass.setPipeline(pipeline);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", dynamicTransforms);
                pass.setVertexBuffer(0, vb.slice());
                pass.setIndexBuffer(ib, indexType);
                // Draws all of the mesh's indices as one instance, starting at index 0 and base
                // vertex 0.
                pass.drawIndexed(mesh.drawState().indexCount(), 1, 0, 0, 0);
            }
        } finally {
            // Runs even when the pass throws, so the uploaded vertex buffer and any own index
            // buffer are released; the borrowed sequential buffer is left alone.
            vb.close();
            if (ownIndices) ib.close();
        }
    }

    /**
     * Reads n segments: points holds six floats per segment (start x, y, z then end x, y, z), and
     * color and width hold one entry per segment; for example n = 3 reserves 12 vertices of the
     * line format. buildOrThrow throws when n is zero, because no vertices are added. The mesh and
     * its bytes are freed once they are copied into the GPU buffer.
     */
    @Override public Lines upload(String label, float[] points, int[] color, float[] width, int n) {
        VertexFormat fmt = DefaultVertexFormat.POSITION_COLOR_NORMAL_LINE_WIDTH;
        // Room for four vertices per segment, in an exactly-sized builder.
        try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(n * 4 * fmt.getVertexSize());
             MeshData mesh = buildLines(bytes, fmt, points, color, width, n).buildOrThrow()) {
            GpuBuffer buf = RenderSystem.getDevice()
                    .createBuffer(() -> "kine walk " + label, GpuBuffer.USAGE_VERTEX, mesh.vertexBuffer());
            return new GpuLines(buf, n);
        }
    }

    /**
     * Segment i reads p[6i] to p[6i+5] and entry i of colour and width, and adds its two endpoints
     * with the same colour, width and normal.
     */
    private static BufferBuilder buildLines(ByteBufferBuilder bytes, VertexFormat fmt, float[] p, int[] col,
                                            float[] width, int n) {
        BufferBuilder b = new BufferBuilder(bytes, PrimitiveTopology.LINES, fmt);
        for (int i = 0; i < n; i++) {
            int j = i * 6;
            // Unit direction of the segment as the normal of both ends; a zero-length segment points up.
            float dx = p[j + 3] - p[j];
            float dy = p[j + 4] - p[j + 1];
            float dz = p[j + 5] - p[j + 2];
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len < 1e-6f) {
                dx = 0f;
                dy = 0.001f;
                dz = 0f;
                len = 0.001f;
            }
            // Example: a segment from (0, 0, 0) to (3, 4, 0) has length 5 and normal (0.6, 0.8,
            // 0).
            dx /= len;
            dy /= len;
            dz /= len;
            b.addVertex(p[j], p[j + 1], p[j + 2]).setColor(col[i]).setNormal(dx, dy, dz).setLineWidth(width[i]);
            b.addVertex(p[j + 3], p[j + 4], p[j + 5]).setColor(col[i]).setNormal(dx, dy, dz)
                    .setLineWidth(width[i]);
        }
        return b;
    }

    /**
     * Holds one uploaded buffer of line segments; draw can run any number of times on sub-ranges
     * of it until close() releases the buffer.
     */
    private static final class GpuLines implements Lines {
        private final GpuBuffer buffer;
        private final int lines;
        /**
         * Set by the first close(), which stops later draws and a second buffer.close().
         */
        private boolean closed = false;

        GpuLines(GpuBuffer buffer, int lines) {
            this.buffer = buffer;
            this.lines = lines;
        }

        /**
         * Draws segments first through first + count - 1; the caller keeps that range inside the
         * uploaded segments, since nothing here checks it.
         */
        @Override public void draw(LineStyle style, Matrix4f pose, float dx, float dy, float dz,
                                   int first, int count, float alpha) {
            // A closed buffer draws nothing.
            if (closed) return;
            RenderPipeline pipeline = switch (style) {
                case TESTED -> LINES;
                case STRICT -> LINES_STRICT;
                case SEE_THROUGH -> LINES_THROUGH;
            };
            // The product is model-view times pose times the translation, so the (dx, dy, dz)
            // offset is applied in the pose's own coordinate space.
            Matrix4f mv = RenderSystem.getModelViewMatrixCopy().mul(pose).translate(dx, dy, dz);
            // The alpha goes in as the colour modulator, multiplying the per-vertex colour.
            GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                    mv, new Vector4f(1f, 1f, 1f, alpha), new Vector3f(), new Matrix4f());
            // The shared sequential index buffer for LINES is grown to at least indexCount and is
            // not closed here.
            RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.LINES);
            // Example: count 10 gives 60 indices.
            int indexCount = count * 6;
            GpuBuffer ib = indices.getBuffer(indexCount);
            RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            GpuTextureView color = RenderSystem.outputColorTextureOverride != null
                    ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
            GpuTextureView depth = target.useDepth
                    ? (RenderSystem.outputDepthTextureOverride != null
                    ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView())
                    : null;
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "kine walk lines", color, Optional.empty(), depth, OptionalDouble.empty())) {
                pass.setPipeline(pipeline);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", dynamicTransforms);
                pass.setVertexBuffer(0, buffer.slice());
                pass.setIndexBuffer(ib, indices.type());
                // Each segment takes 4 vertices and 6 indices.
                pass.drawIndexed(indexCount, 1, 0, first * 4, 0);
            }
        }

        /**
         * Only the first call closes the GPU buffer; later calls do nothing.
         */
        @Override public void close() {
            if (!closed) {
                closed = true;
                buffer.close();
            }
        }
    }
}
