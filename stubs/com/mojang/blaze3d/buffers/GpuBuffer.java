// Stand-in for blaze3d's GpuBuffer: a labelled copy of the uploaded bytes; renderpearl's extends it.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer {
    public static final int USAGE_VERTEX = 32;
    public final String label;
    public final ByteBuffer data;
    private boolean closed;

    protected GpuBuffer(String label, ByteBuffer data) {
        this.label = label;
        this.data = data;
    }

    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, data.capacity()); }

    public boolean isClosed() { return closed; }

    /**
     * This only sets the flag, while the game's close frees the GPU memory.
     */
    public void close() { closed = true; }
}
