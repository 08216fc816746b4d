// Stand-in for blaze3d's PrimitiveTopology (26.2); VertexFormat.Mode (26.1) and renderpearl's (26.3) extend it.
package com.mojang.blaze3d;

public class PrimitiveTopology {
    public static final PrimitiveTopology QUADS = new PrimitiveTopology("quads"), LINES = new PrimitiveTopology("lines");
    private final String name;

    protected PrimitiveTopology(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
