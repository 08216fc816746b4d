// Stand-in for blaze3d's BufferBuilder: counts vertices and takes their room in staging memory.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;

import org.joml.Matrix4f;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder bytes;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private int count;

    public BufferBuilder(ByteBufferBuilder bytes, PrimitiveTopology topology, VertexFormat format) {
        this.bytes = bytes;
        this.topology = topology;
        this.format = format;
    }

    /** A line is drawn as a thin quad, so each line vertex is stored twice. */
    @Override public VertexConsumer addVertex(float x, float y, float z) {
        int n = topology.toString().equals("lines") ? 2 : 1;
        bytes.reserve(n * format.getVertexSize());
        count += n;
        return this;
    }

    @Override public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) { return addVertex(x, y, z); }
    /**
     * Colour, normal and line width are dropped and take no room, whereas the real builder writes
     * each element into the vertex.
     */
    @Override public VertexConsumer setColor(int argb) { return this; }
    @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    @Override public VertexConsumer setLineWidth(float width) { return this; }

    /** The mesh of the vertices added, or null when there are none; their staging room is freed. */
    public MeshData build() {
        bytes.used -= count * format.getVertexSize();
        MeshData mesh = count == 0 ? null : new MeshData(new MeshData.DrawState(format, count, count / 4 * 6, topology,
                com.mojang.renderpearl.api.pipeline.IndexType.least(count)));
        count = 0;
        return mesh;
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
