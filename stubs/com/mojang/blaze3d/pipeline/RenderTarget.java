// Stand-in for blaze3d's RenderTarget: a colour and a depth view, no pixels.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public class RenderTarget {
    public boolean useDepth = true;
    private final GpuTextureView color, depth;

    public RenderTarget(String name) {
        color = new GpuTextureView(name + " color");
        depth = new GpuTextureView(name + " depth");
    }

    public GpuTextureView getColorTextureView() { return color; }
    public GpuTextureView getDepthTextureView() { return depth; }
}
