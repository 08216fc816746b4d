// Stand-in for blaze3d's VertexFormat: the bytes per vertex; renderpearl's extends it.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final int size;

    protected VertexFormat(int size) { this.size = size; }

    public int getVertexSize() { return size; }

    /** 26.1's name for the primitive topology. */
    public static final class Mode extends com.mojang.blaze3d.PrimitiveTopology {
        public static final Mode LINES = new Mode("lines");

        private Mode(String name) { super(name); }
    }
}
