package ai.rrw.kine.walk;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

/**
 * A snapshot of known chunk floors, with lookups by block column and by packed node key.
 */
public final class View {

    /**
     * A copy of the caller's map, so later changes to that map do not reach this view. The
     * ChunkFloors objects themselves are shared.
     */
    private final Long2ObjectOpenHashMap<ChunkFloors> chunks;
    /** Last lookup's chunk coordinates. Callers walk the grid, so repeats mostly hit this. */
    private int lastCx = Integer.MIN_VALUE, lastCz = Integer.MIN_VALUE;
    /**
     * chunk() writes these fields, so even lookups change a View's state. A negative miss is
     * cached too. copy() starts with a fresh cache.
     */
    private ChunkFloors last;
    /** Optional block layer; a {@link ChunkBlocks.Layer} is copied per snapshot. */
    public final BlockLayer blocks;

    /** Marker for no node. */
    public static final long NONE = Long.MAX_VALUE;

    public View(Long2ObjectMap<ChunkFloors> chunks) { this(chunks, null); }

    public View(Long2ObjectMap<ChunkFloors> chunks, BlockLayer blocks) {
        this.chunks = new Long2ObjectOpenHashMap<>(chunks);
        this.blocks = blocks;
    }

    /**
     * A snapshot with its own chunk table over the same chunks, and its own copy of the block
     * layer when that is a {@link ChunkBlocks.Layer}.
     */
    public View copy() {
        return new View(chunks, blocks instanceof ChunkBlocks.Layer l ? l.copy() : blocks);
    }

    public static long key(int cx, int cz) {
        // cz is masked so that a negative value does not sign-extend over cx's bits.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /** Number of chunks in this view. */
    public int chunkCount() { return chunks.size(); }

    /** The chunk containing block column {@code (x, z)}, or null if it has not been seen. */
    public ChunkFloors chunk(int x, int z) {
        // An arithmetic shift floors negatives, so x = -1 lands in chunk -1 at local column 15.
        int cx = x >> 4, cz = z >> 4;
        if (cx != lastCx || cz != lastCz) {
            lastCx = cx; lastCz = cz;
            last = chunks.get(key(cx, cz));
        }
        return last;
    }

    /** The chunk at chunk coordinates {@code (cx, cz)}, or null. */
    public ChunkFloors chunkAt(int cx, int cz) { return chunks.get(key(cx, cz)); }

    /** Whether the chunk holding this column is in the view. */
    public boolean known(int x, int z) {
        return chunk(x, z) != null;
    }

    // ---------------------------------------------------------------- nodes

    /** Flag in a node's low 12 bits marking a {@link #blockNode}. */
    static final int BLOCK_BIT = 1 << 11;

    /** A node key: x and z in 26 bits each, the stack index in the low 12. */
    public static long node(int x, int z, int i) {
        // Layout: x in bits 38–63, z in bits 12–37, i in bits 0–11. Each coordinate covers -2^25
        // to 2^25 - 1, and i covers 0 to 4095.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (i & 0xFFF);
    }

    /**
     * <<6 >>6 sign-extends the 26-bit field, so x = -1 is stored as 0x3FFFFFF and read back as -1.
     */
    public static int nodeX(long n) { return (int) (n >> 38) << 6 >> 6; }
    public static int nodeZ(long n) { return (int) (n >> 12 & 0x3FFFFFF) << 6 >> 6; }
    public static int nodeI(long n) { return (int) (n & 0xFFF); }

    /**
     * A node standing on block-y {@code y} at column {@code (x, z)}: the low 11 bits carry
     * {@code y} offset by 1024, with {@link #BLOCK_BIT} set.
     */
    public static long blockNode(int x, int y, int z) {
        // y must lie in -1024 to 1023 to fit the 11 bits.
        return node(x, z, BLOCK_BIT | ((y + 1024) & 0x7FF));
    }

    /** Whether {@code n} is a {@link #blockNode} rather than a surface stack. */
    public static boolean isBlock(long n) {
        // NONE has every low bit set, so without this check it would read as a block node.
        return n != NONE && n != Long.MIN_VALUE && (n & BLOCK_BIT) != 0;
    }

    /** Block-y of a {@link #isBlock} node. Meaningless for anything else — check first. */
    public static int blockY(long n) { return (int) (n & 0x7FF) - 1024; }

    /** Y position of either node kind, or NaN if unknown. */
    public double height(long n) {
        if (isBlock(n)) return blockY(n);
        ChunkFloors c = chunk(nodeX(n), nodeZ(n));
        int i = index(n);
        return c == null || i < 0 ? Double.NaN : c.h(i);
    }

    /**
     * The type-0 floor node at column {@code (x, z)} whose height is {@code y}, or
     * {@link #NONE} if there is none.
     */
    public long groundAt(int x, int z, double y) {
        ChunkFloors c = chunk(x, z);
        if (c == null) return NONE;
        // The key stores i, the position within the column, and not the array index that c.index
        // returns.
        for (int n = c.count(x & 15, z & 15), i = 0; i < n; i++) {
            int idx = c.index(x & 15, z & 15, i);
            if (c.type(idx) == 0 && Math.abs(c.h(idx) - y) < 1e-3) return node(x, z, i);
        }
        return NONE;
    }

    /** Index into {@link ChunkFloors}'s parallel arrays, or {@code -1} if unknown/out of range. */
    public int index(long n) {
        if (isBlock(n)) return -1;
        int x = nodeX(n), z = nodeZ(n);
        ChunkFloors c = chunk(x, z);
        if (c == null) return -1;
        int i = nodeI(n);
        // Rejects a stack position that is past this column's count.
        if (i >= c.count(x & 15, z & 15)) return -1;
        return c.index(x & 15, z & 15, i);
    }

    /**
     * Nearest stack of the column at {@code (x, z)} to {@code y}, or {@link #NONE} if nothing
     * scores within reach. Floors from 2.5 below to 0.6 above {@code y} are strongly preferred.
     */
    public long nodeAt(int x, double y, int z) {
        ChunkFloors c = chunk(x, z);
        if (c == null) return NONE;
        int lx = x & 15, lz = z & 15, n = c.count(lx, lz);
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            int idx = c.index(lx, lz, i);
            double d = y - c.h(idx);
            // A floor in the preferred window scores at most 0.25. Any other floor scores at least
            // 10, so the window always wins. Example: a floor 1 below y scores 0.1, while one 0.7
            // above scores 10.7.
            double score = d >= -0.6 && d <= 2.5 ? Math.abs(d) * 1e-1 : Math.abs(d) + 10.0;
            if (score < bestD) {
                bestD = score;
                best = i;
            }
        }
        // Outside the window, a floor is accepted only within 3 blocks of y (|d| + 10 ≤ 13). An
        // empty column gives best < 0.
        return best < 0 || bestD > 13 ? NONE : node(x, z, best);
    }


    // ---------------------------------------------------------------- map integration

    /**
     * Kind of the block at {@code (x, y, z)}: {@link Palette#UNKNOWN} outside known chunks,
     * the floor window near a floor, {@link Palette#HAZARD_SOLID} at a hazard, air within a
     * floor's clearance or above the column's open height, and solid otherwise.
     */
    public Kind block(int x, int y, int z) {
        ChunkFloors c = chunk(x, z);
        if (c == null) return Palette.UNKNOWN;
        // Columns are indexed x-major within z, from 0 to 255. start[col + 1] ends the column's
        // range.
        int col = (x & 15) + 16 * (z & 15);
        // The four blocks recorded from each floor's base.
        int s = c.start[col], e = c.start[col + 1];
        // Checked first, so a recorded window overrides hazards and clearance.
        for (int i = s; i < e; i++) {
            int k = y - c.fb[i];
            if (k >= 0 && k < 4) return Palette.get(c.window[i * 4 + k]);
        }
        // Hazards count as solid.
        for (int i = c.hazStart[col]; i < c.hazStart[col + 1]; i++)
            if (c.haz[i] == y) return Palette.HAZARD_SOLID;
        // Inside the clearance above a floor of type other than 2.
        for (int i = s; i < e; i++)
            if (c.type[i] != 2) {
                float lo = c.cellTop[i], hi = c.clearTop(i);
                // The whole block from y to y + 1 must fit between the floor's cell top and its
                // clearance top, within 1e-5.
                if (y >= lo - 1e-5 && y + 1 <= hi + 1e-5) return Palette.AIR;
            }
        // Above every surface in the column.
        if (y >= c.openFrom[col] - 1e-5) return Palette.AIR;
        return Palette.SOLID;
    }
    /**
     * Like {@link #block}, but null where the chunk is missing or a solid reading is backed by
     * neither a floor window nor a recorded wall.
     */
    public Kind blockKnown(int x, int y, int z) {
        ChunkFloors c = chunk(x, z);
        if (c == null) return null;
        Kind k = block(x, y, z);
        if (k != Palette.SOLID) return k;
        int col = (x & 15) + 16 * (z & 15);
        for (int i = c.start[col]; i < c.start[col + 1]; i++) {
            int w = y - c.fb[i];
            // A solid taken from a floor window counts as known.
            if (w >= 0 && w < 4) return k;
        }
        // Walls are stored as (bottom, top, palette id) triples; -1 means plain solid.
        for (int i = c.wallStart[col]; i < c.wallStart[col + 1]; i += 3)
            if (y >= c.wall[i] && y <= c.wall[i + 1]) return c.wall[i + 2] == -1 ? k : Palette.get(c.wall[i + 2]);
        return null;
    }

    /** Any hazard in the column from {@code y0} to {@code y1}? */
    public boolean hazardIn(int x, int z, int y0, int y1) {
        ChunkFloors c = chunk(x, z);
        if (c == null) return false;
        int col = (x & 15) + 16 * (z & 15);
        for (int i = c.hazStart[col]; i < c.hazStart[col + 1]; i++) {
            if (c.haz[i] >= y0 && c.haz[i] <= y1) return true;
        }
        return false;
    }
}
