// Stand-in for renderpearl's GpuBuffer (26.3); what the stand-in device creates for every release.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer extends com.mojang.blaze3d.buffers.GpuBuffer {
    public GpuBuffer(String label, ByteBuffer data) { super(label, data); }
}
