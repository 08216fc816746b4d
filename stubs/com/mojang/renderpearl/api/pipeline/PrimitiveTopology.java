// Stand-in for renderpearl's PrimitiveTopology (26.3).
package com.mojang.renderpearl.api.pipeline;

public class PrimitiveTopology extends com.mojang.blaze3d.PrimitiveTopology {
    public static final PrimitiveTopology QUADS = new PrimitiveTopology("quads"), LINES = new PrimitiveTopology("lines");

    private PrimitiveTopology(String name) { super(name); }
}
