// Stand-in for blaze3d's DepthStencilState: depth test, depth write and bias; renderpearl's extends it.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.CompareOp;

public class DepthStencilState {
    private final String text;

    public DepthStencilState(CompareOp test, boolean write) { this(test.name(), write, 0f, 0f); }
    public DepthStencilState(CompareOp test, boolean write, float scale, float constant) { this(test.name(), write, scale, constant); }

    protected DepthStencilState(String test, boolean write, float scale, float constant) {
        text = test + (write ? " write" : " no write") + (scale != 0 || constant != 0 ? " bias " + scale + "," + constant : "");
    }

    @Override public String toString() { return text; }
}
