// Stand-in for blaze3d's RenderSystem: a device that copies uploads and opens logged passes, dynamic transforms,
// the sequential index buffer and the model-view matrix. Hands out renderpearl types, which extend blaze3d's.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class RenderSystem {
    public static GpuTextureView outputColorTextureOverride, outputDepthTextureOverride;
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Device DEVICE = new Device();
    private static final DynamicUniforms UNIFORMS = new DynamicUniforms();
    private static final AutoStorageIndexBuffer SEQUENTIAL = new AutoStorageIndexBuffer();

    public static Device getDevice() { return DEVICE; }
    public static DynamicUniforms getDynamicUniforms() { return UNIFORMS; }
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
    public static Matrix4f getModelViewMatrixCopy() { return new Matrix4f(MODEL_VIEW); }
    /**
     * This is always perspective here, while the game returns the projection type last set.
     */
    public static ProjectionType getProjectionType() { return ProjectionType.PERSPECTIVE; }

    /** The stand-in compiles no shaders: a pipeline is its own compiled form. */
    public static RenderPipeline getCompiledPipeline(RenderPipeline pipeline) { return pipeline; }

    /** Projection, fog and the like; no shader reads them in the stand-in. */
    public static void bindDefaultUniforms(RenderPass pass) {}

    /** Lines are drawn as thin quads, so one quad index pattern serves both topologies. */
    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) { return SEQUENTIAL; }

    public static final class Device {
        /** Copies the bytes into a new buffer; usage 64 marks index data. */
        public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
            ByteBuffer copy = ByteBuffer.allocate(data.remaining()).order(ByteOrder.LITTLE_ENDIAN).put(data.duplicate()).flip();
            String name = label.get();
            standin.game.Log.event("upload", name + ": " + copy.capacity() + " bytes of " + (usage == 64 ? "indices" : "vertices"));
            return new GpuBuffer(name, copy);
        }

        public CommandEncoder createCommandEncoder() { return new CommandEncoder(); }
    }

    /** No clear value keeps what the target holds; the stand-in targets hold nothing to clear. */
    public static final class CommandEncoder {
        public com.mojang.renderpearl.api.commands.RenderPass createRenderPass(Supplier<String> label,
                GpuTextureView color, OptionalInt clear, GpuTextureView depth, OptionalDouble clearDepth) {
            return new com.mojang.renderpearl.api.commands.RenderPass(label.get());
        }

        public com.mojang.renderpearl.api.commands.RenderPass createRenderPass(Supplier<String> label,
                GpuTextureView color, Optional<Integer> clear, GpuTextureView depth, OptionalDouble clearDepth) {
            return new com.mojang.renderpearl.api.commands.RenderPass(label.get());
        }
    }

    /** Each write gets its own slice: model-view, colour modulator (alpha at byte 76), offset, texture matrix. */
    public static final class DynamicUniforms {
        public GpuBufferSlice writeTransform(Matrix4f modelView, Vector4f color, Vector3f offset, Matrix4f texture) {
            ByteBuffer b = ByteBuffer.allocateDirect(160).order(ByteOrder.LITTLE_ENDIAN);
            modelView.get(0, b);
            color.get(64, b);
            offset.get(80, b);
            texture.get(96, b);
            return new GpuBufferSlice(new GpuBuffer("dynamic transforms", b), 0, 160);
        }

        public GpuBufferSlice writeTransform(Matrix4f modelView) {
            return writeTransform(modelView, new Vector4f(1f), new Vector3f(), new Matrix4f());
        }
    }

    /** Room for the indices 0 1 2 2 3 0 of every four vertices, grown as draws need more. */
    public static final class AutoStorageIndexBuffer {
        private GpuBuffer buffer;
        private IndexType type = IndexType.SHORT;

        public GpuBuffer getBuffer(int indices) {
            if (buffer == null || buffer.data.capacity() < indices * type.bytes) {
                type = IndexType.least((indices + 5) / 6 * 4);
                // The allocated bytes stay zero here, while the game fills its sequential buffer
                // with the repeating index pattern.
                buffer = new GpuBuffer("sequential indices", ByteBuffer.allocate(indices * type.bytes));
            }
            return buffer;
        }

        public IndexType type() { return type; }
    }

    /** Quads sort by distance from the eye under a perspective projection. */
    public enum ProjectionType {
        PERSPECTIVE;

        public ProjectionType vertexSorting() { return this; }
    }
}
