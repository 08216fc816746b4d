// Stand-in for blaze3d's GpuBufferSlice: a byte range of a buffer; renderpearl's extends it.
package com.mojang.blaze3d.buffers;

public class GpuBufferSlice {
    public final GpuBuffer buffer;
    public final int offset, length;

    public GpuBufferSlice(GpuBuffer buffer, int offset, int length) {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }
}
