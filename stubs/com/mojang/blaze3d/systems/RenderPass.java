// Stand-in for blaze3d's RenderPass: checks each draw's bindings and logs it; renderpearl's extends it.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.HashMap;
import java.util.Map;

public class RenderPass implements AutoCloseable {
    private final String label;
    private final Map<String, GpuBufferSlice> uniforms = new HashMap<>();
    private RenderPipeline pipeline;
    private GpuBufferSlice vertices;
    private GpuBuffer indices;
    private IndexType indexType;

    protected RenderPass(String label) { this.label = label; }

    public void setPipeline(RenderPipeline pipeline) { this.pipeline = pipeline; }
    public void setUniform(String name, GpuBufferSlice value) { uniforms.put(name, value); }
    /**
     * The slot is ignored and a single buffer is kept, while the game binds one buffer per slot.
     */
    public void setVertexBuffer(int slot, GpuBuffer buffer) { vertices = buffer.slice(); }
    public void setVertexBuffer(int slot, GpuBufferSlice buffer) { vertices = buffer; }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        indices = buffer;
        indexType = type;
    }

    /** 26.1's argument order. */
    public void drawIndexed(int baseVertex, int firstIndex, int count, int instances) {
        drawIndexed(count, instances, firstIndex, baseVertex, 0);
    }

    /** Fails where a GPU would read freed or missing memory; six indices cover four vertices. */
    public void drawIndexed(int count, int instances, int firstIndex, int baseVertex, int firstInstance) {
        int have = vertices.length / pipeline.getVertexFormat().getVertexSize();
        for (GpuBuffer b : new GpuBuffer[] {vertices.buffer, indices}) {
            if (b.isClosed()) throw new IllegalStateException(label + ": draws the closed buffer " + b.label);
        }
        if ((firstIndex + count) * indexType.bytes > indices.data.capacity()) throw new IllegalStateException(label + ": too few indices");
        if (baseVertex + (firstIndex + count) / 6 * 4 > have) throw new IllegalStateException(label + ": reads past " + have + " vertices");
        GpuBufferSlice t = uniforms.get("DynamicTransforms");
        float alpha = t == null ? 1f : t.buffer.data.getFloat(t.offset + 76);
        standin.game.Log.event("draw", pipeline.getLocation() + ": " + count / 6 + " " + pipeline.getPrimitiveTopology()
                + " from vertex " + baseVertex + " of " + have + ", " + label + (alpha == 1f ? "" : ", alpha " + alpha));
    }

    /** Nothing is queued, so ending the pass has nothing to submit. */
    @Override public void close() {}
}
