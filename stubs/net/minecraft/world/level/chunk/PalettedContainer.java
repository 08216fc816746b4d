// Stand-in for Minecraft's PalettedContainer: 16x16x16 values (kept as a plain array here).
package net.minecraft.world.level.chunk;

public final class PalettedContainer<T> {
    private final Object[] values = new Object[4096];

    public PalettedContainer(T fill) { java.util.Arrays.fill(values, fill); }

    private PalettedContainer(Object[] from) { System.arraycopy(from, 0, values, 0, 4096); }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) { return (T) values[(y << 8) | (z << 4) | x]; }

    public void set(int x, int y, int z, T v) { values[(y << 8) | (z << 4) | x] = v; }

    public PalettedContainer<T> copy() { return new PalettedContainer<>(values); }
}
