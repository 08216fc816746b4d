// Stand-in for blaze3d's GpuTextureView: a named view; renderpearl's extends it.
package com.mojang.blaze3d.textures;

public class GpuTextureView {
    private final String label;

    protected GpuTextureView(String label) { this.label = label; }

    @Override public String toString() { return label; }
}
