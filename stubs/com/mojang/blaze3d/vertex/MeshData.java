// Stand-in for blaze3d's MeshData: the draw state, with buffers sized to it (their bytes stay zero).
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.IndexType;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final DrawState state;
    private ByteBuffer indices;

    MeshData(DrawState state) { this.state = state; }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount,
                            PrimitiveTopology primitiveTopology, IndexType indexType) {}

    /**
     * Allocates a new zero-filled buffer on every call, where the real one returns the built
     * vertex bytes.
     */
    public ByteBuffer vertexBuffer() { return ByteBuffer.allocate(state.vertexCount() * state.format().getVertexSize()); }
    /** The sorted indices, or null to draw with the sequential ones. */
    public ByteBuffer indexBuffer() { return indices; }
    public DrawState drawState() { return state; }

    /** Gives the mesh its own index buffer; the stand-in keeps no positions, so the quads stay in build order. */
    public void sortQuads(ByteBufferBuilder memory, RenderSystem.ProjectionType sorting) {
        indices = ByteBuffer.allocate(state.indexCount() * state.indexType().bytes);
    }

    /** Nothing to free: the buffers are made on request. */
    @Override public void close() {}
}
