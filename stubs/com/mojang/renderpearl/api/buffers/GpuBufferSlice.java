// Stand-in for renderpearl's GpuBufferSlice (26.3).
package com.mojang.renderpearl.api.buffers;

public class GpuBufferSlice extends com.mojang.blaze3d.buffers.GpuBufferSlice {
    public GpuBufferSlice(GpuBuffer buffer, int offset, int length) { super(buffer, offset, length); }
}
