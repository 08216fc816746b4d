// Stand-in for blaze3d's IndexType (26.2): the width of one index; renderpearl's IndexType extends it.
package com.mojang.blaze3d;

public class IndexType {
    public final int bytes;

    protected IndexType(int bytes) { this.bytes = bytes; }
}
