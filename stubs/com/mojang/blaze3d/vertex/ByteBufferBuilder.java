// Stand-in for blaze3d's ByteBufferBuilder: counts the staging bytes in use; an exactly sized one cannot grow.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private int limit = Integer.MAX_VALUE;
    int used;

    /**
     * Capacity is ignored and nothing is allocated, unlike the real builder.
     */
    public ByteBufferBuilder(int capacity) {}

    public static ByteBufferBuilder exactlySized(int capacity) {
        ByteBufferBuilder b = new ByteBufferBuilder(capacity);
        b.limit = capacity;
        return b;
    }

    void reserve(int n) {
        if (used + n > limit) throw new IllegalStateException("exactly sized buffer of " + limit + " bytes is full");
        used += n;
    }

    /** The stand-in holds no memory to free. */
    @Override public void close() {}
}
