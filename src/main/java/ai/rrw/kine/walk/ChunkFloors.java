/*
 * Stores one chunk's floors column by column, in flat parallel arrays. start gives each column's
 * run of floor indices; count and index turn a column and position into a floor index for the
 * per-floor getters. Hazards and walls use the same start-and-end layout with their own start
 * arrays. Each column's stamp begins as the build's new value and is replaced by the previous
 * build's stamp where the column's hash is unchanged, so a stamp changes only when the column's
 * blocks do.
 */
package ai.rrw.kine.walk;

/**
 * One chunk's floors, built by {@link ColumnScan}: every place a body can stand, swim or cling,
 * in parallel arrays indexed by a floor index, plus each column's hazards and walls. Columns are
 * numbered col = lx + 16 * lz. Nothing is written after the build publishes it, except the stamps
 * {@link #stampColumnsFrom} carries over before that.
 */
public final class ChunkFloors {
    /** Floor flags: water at the feet; boxes in the body's cells outside the footprint; a door,
     *  a climbable or a slowing block at the body or under it; a harmful floor. */
    static final int WET = 1, BOXES = 2, DOOR = 4, CLIMB = 8, SLOW = 16, HARM = 32;

    /** The floors of column col are {@code [start[col], start[col + 1])}, lowest first. */
    final int[] start;
    /** Per floor: the base block y (the block stood on), and the four palette ids fb..fb+3. */
    final int[] fb, window;
    /** Per floor: 0 ground, 1 water surface, 2 a rung of a climbable column (its headroom is not
     *  air). */
    final int[] type;
    /** Per floor: the standing height, the top of the base cell's boxes and the headroom's top. */
    final float[] h, cellTop, clear;
    /**
     * Per floor: the bits listed above.
     */
    final byte[] flags;
    /** Per column: hazard block ys in {@code [hazStart[col], hazStart[col + 1])}. */
    final int[] hazStart, haz;
    /** Per column: (bottom y, top y, palette id or -1 for plain solid) runs of blocks outside every
     *  floor window, in {@code [wallStart[col], wallStart[col + 1])}. */
    final int[] wallStart, wall;
    /** Per column: the y from which the column holds only air. */
    final int[] openFrom;
    /** Per column: a hash of the column's blocks, and its stamp. */
    private final long[] hash, stamp = new long[256];

    ChunkFloors(int[] start, int[] fb, int[] window, int[] type, float[] h, float[] cellTop, float[] clear,
            byte[] flags, int[] hazStart, int[] haz, int[] wallStart, int[] wall, int[] openFrom, long[] hash,
            long stampValue) {
        this.start = start; this.fb = fb; this.window = window; this.type = type; this.h = h;
        this.cellTop = cellTop; this.clear = clear; this.flags = flags; this.hazStart = hazStart;
        this.haz = haz; this.wallStart = wallStart; this.wall = wall; this.openFrom = openFrom;
        this.hash = hash;
        // Every column starts with this build's new stamp and so counts as changed until
        // stampColumnsFrom keeps an older one.
        java.util.Arrays.fill(stamp, stampValue);
    }

    /**
     * lx 3, lz 2 is column 35, whose floors are start[35] up to, but not including, start[36].
     */
    public int count(int lx, int lz) { int col = lx + 16 * lz; return start[col + 1] - start[col]; }
    /**
     * i counts from 0 at the lowest floor of the column.
     */
    public int index(int lx, int lz, int i) { return start[lx + 16 * lz] + i; }
    public int type(int idx) { return type[idx]; }
    public float h(int idx) { return h[idx]; }
    /** The top of the free space above the floor; infinite when open to the sky. */
    public float clearTop(int idx) { return clear[idx]; }

    /** Changes whenever the column's blocks change. */
    public long columnStamp(int lx, int lz) { return stamp[lx + 16 * lz]; }

    /** Keeps the previous build's stamp for every column whose blocks did not change. */
    void stampColumnsFrom(ChunkFloors before) {
        if (before == null) return;
        // An equal hash keeps the old stamp. ColumnScan seeds the hash by the harmful-floors
        // setting, so switching that setting changes every stamp.
        for (int col = 0; col < 256; col++) if (before.hash[col] == hash[col]) stamp[col] = before.stamp[col];
    }

    public long bytes() {
        // 4 bytes per int or float entry, 1 per flag, 8 per long, plus 64.
        return 64 + 4L * (start.length + fb.length + window.length + type.length + h.length + cellTop.length
            + clear.length + hazStart.length + haz.length + wallStart.length + wall.length + openFrom.length)
            + flags.length + 8L * (hash.length + stamp.length);
    }
}
