// Stand-in for renderpearl's GpuTextureView (26.3).
package com.mojang.renderpearl.api.textures;

public class GpuTextureView extends com.mojang.blaze3d.textures.GpuTextureView {
    public GpuTextureView(String label) { super(label); }
}
