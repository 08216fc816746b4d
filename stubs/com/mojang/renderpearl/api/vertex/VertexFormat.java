// Stand-in for renderpearl's VertexFormat (26.3).
package com.mojang.renderpearl.api.vertex;

public class VertexFormat extends com.mojang.blaze3d.vertex.VertexFormat {
    public VertexFormat(int size) { super(size); }
}
