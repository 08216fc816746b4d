// Stand-in for renderpearl's DepthStencilState (26.3).
package com.mojang.renderpearl.api.pipeline;

public class DepthStencilState extends com.mojang.blaze3d.pipeline.DepthStencilState {
    public DepthStencilState(CompareOp test, boolean write) { super(test.name(), write, 0f, 0f); }
    public DepthStencilState(CompareOp test, boolean write, float scale, float constant) { super(test.name(), write, scale, constant); }
}
