// Stand-in for renderpearl's IndexType (26.3), a blaze3d IndexType so one device serves every release.
package com.mojang.renderpearl.api.pipeline;

public class IndexType extends com.mojang.blaze3d.IndexType {
    public static final IndexType SHORT = new IndexType(2), INT = new IndexType(4);

    private IndexType(int bytes) { super(bytes); }

    /** Short indices while every vertex index fits in 16 bits. */
    public static IndexType least(int vertices) { return vertices <= 65536 ? SHORT : INT; }
}
