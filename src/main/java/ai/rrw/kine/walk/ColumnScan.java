/*
 * Builds a chunk's floors from the kind ids of its columns. chunk reads each of the 256 columns
 * into a shared Build, hashes it and finds its top non-air block. scanColumn then adds the
 * column's floors through ground, the water-surface case and the rung case. chunk then marks each
 * floor's four window cells and records hazards and wall runs from the rest. All columns append to
 * the same growable lists, and the start arrays record where each column's entries begin.
 * harmfulFloors is read once, so one build uses a single setting throughout.
 */
package ai.rrw.kine.walk;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds a chunk's {@link ChunkFloors} from its block kinds, column by column, bottom up. A ground
 * floor stands on a block whose boxes reach under the feet and has at least a body's height of
 * free space above it; a water surface tops water at least two deep (or water over nothing to
 * stand on); a rung is a climbable cell with nothing to stand on under it.
 */
public final class ColumnScan {
    private ColumnScan() {}

    /** The palette ids of a chunk's columns. */
    public interface Source {
        /**
         * The world y of index 0 in the ids array.
         */
        int minY();
        /** Exclusive: the column holds maxY() - minY() blocks. */
        int maxY();
        /** Fills ids[y - minY] with the kind id of each block of the column. */
        void column(int lx, int lz, int[] ids);
    }

    /** Whether floors on harmful blocks (magma, cactus) are kept, flagged, rather than dropped. */
    public static volatile boolean harmfulFloors;

    /** The body's height, the free space a swimmer needs above the surface, and eye height. */
    static final float BODY = 1.8f, SWIM_HEAD = 0.5f, EYE = 1.62f;
    /**
     * Every build takes the next value, so no two builds share a stamp.
     */
    private static final AtomicLong STAMPS = new AtomicLong();

    /** Growable int/float lists for one build. */
    private static final class Ints {
        int[] a = new int[64];
        int n;
        /**
         * The capacity doubles when full, so the 65th add grows the array to 128.
         */
        void add(int v) { if (n == a.length) a = Arrays.copyOf(a, n * 2); a[n++] = v; }
        /**
         * Trims the copy to the entries actually added.
         */
        int[] done() { return Arrays.copyOf(a, n); }
    }

    private static final class Floats {
        float[] a = new float[64];
        int n;
        void add(float v) { if (n == a.length) a = Arrays.copyOf(a, n * 2); a[n++] = v; }
        float[] done() { return Arrays.copyOf(a, n); }
    }

    private static final class Build {
        /**
         * The floor lists grow together, one entry per floor, except window, which takes four.
         */
        final Ints fb = new Ints(), window = new Ints(), type = new Ints(), flags = new Ints(),
            haz = new Ints(), wall = new Ints();
        final Floats h = new Floats(), cellTop = new Floats(), clear = new Floats();
        int[] ids;
        int minY, height;

        /**
         * Indices outside the column read as air, so the scans may look below the bottom or above
         * the top.
         */
        Kind kind(int i) { return Palette.get(i < 0 || i >= height ? Palette.AIR.id : ids[i]); }

        /**
         * base is a column index. fb stores it as a world y, and window records the ids of base to
         * base + 3, with air outside the column.
         */
        void floor(int base, int type, float h, float cellTop, float clear, int flags) {
            fb.add(minY + base);
            for (int k = 0; k < 4; k++) window.add(base + k < 0 || base + k >= height ? Palette.AIR.id : ids[base + k]);
            this.type.add(type);
            this.h.add(h);
            this.cellTop.add(cellTop);
            this.clear.add(clear);
            this.flags.add(flags);
        }

        /**
         * The bottom of the first box over the footprint above cell {@code from - 1}, or, when
         * {@code air} is set, of the first non-air cell at or above {@code windowEnd}, whichever
         * is lower.
         */
        float clearAbove(int from, int windowEnd, boolean air) {
            for (int j = from; j < height; j++) {
                Kind k = kind(j);
                // A NaN footBottom means the kind has no box over the footprint. Otherwise, with
                // minY -64, j = 5 and a footBottom of 0.5, the result is -58.5.
                if (!Float.isNaN(k.footBottom)) return minY + j + k.footBottom;
                // From windowEnd up, any non-air cell caps the space at its bottom; below
                // windowEnd only footprint boxes do.
                if (air && j >= windowEnd && ids[j] != Palette.AIR.id) return minY + j;
            }
            // Infinite when nothing caps the space up to the top of the column.
            return Float.POSITIVE_INFINITY;
        }
    }

    /** Scans one chunk. Runs on the table's worker; reads only its arguments and the palette. */
    public static ChunkFloors chunk(int cx, int cz, Source src) {
        Build b = new Build();
        b.minY = src.minY();
        // A maxY at or below minY gives an empty column instead of a negative size.
        b.height = Math.max(0, src.maxY() - b.minY);
        b.ids = new int[b.height];
        boolean harm = harmfulFloors;
        // 257 entries so start[col + 1] is defined for the last column too.
        int[] start = new int[257], hazStart = new int[257], wallStart = new int[257], openFrom = new int[256];
        long[] hash = new long[256];
        boolean[] inWindow = new boolean[b.height];
        for (int col = 0; col < 256; col++) {
            // Each column's start is taken before its entries are added.
            start[col] = b.h.n;
            hazStart[col] = b.haz.n;
            wallStart[col] = b.wall.n;
            // col & 15 is lx and col >> 4 is lz, which matches col = lx + 16 * lz.
            src.column(col & 15, col >> 4, b.ids);
            // The seed depends on harm, so switching harmfulFloors changes every column's hash and
            // therefore its stamp.
            long hs = harm ? 0x9E3779B97F4A7C15L : 0xCBF29CE484222325L;
            int top = -1;
            for (int i = 0; i < b.height; i++) {
                hs = (hs ^ b.ids[i]) * 0x100000001B3L;
                // top stays -1 for an all-air column, which makes openFrom equal to minY.
                if (b.ids[i] != Palette.AIR.id) top = i;
            }
            hash[col] = hs;
            openFrom[col] = b.minY + top + 1;
            scanColumn(b, harm);
            // Walls: runs of blocks that no floor window records.
            Arrays.fill(inWindow, false);
            // Only this column's floors are marked, from start[col] to the current end.
            for (int f = start[col]; f < b.h.n; f++)
                for (int k = 0; k < 4; k++) {
                    int i = b.fb.a[f] - b.minY + k;
                    if (i >= 0 && i < b.height) inWindow[i] = true;
                }
            for (int i = 0; i <= top; i++) {
                Kind k = b.kind(i);
                // Hazards are recorded before the window skip, so cells inside floor windows are
                // listed too.
                if (k.blocksBody() || k.is(Kind.FLOOR_HAZARD)) b.haz.add(b.minY + i);
                if (inWindow[i] || b.ids[i] == Palette.AIR.id) continue;
                // Plain solid cubes share the id -1 and merge into one run whatever their kind;
                // other kinds merge only with the same id. For example, plain solid cells at y 10
                // to 12 become (10, 12, -1).
                int id = plainSolid(k) ? -1 : b.ids[i], e = i;
                while (e + 1 <= top && !inWindow[e + 1] && b.ids[e + 1] != Palette.AIR.id
                        && (plainSolid(b.kind(e + 1)) ? -1 : b.ids[e + 1]) == id) {
                    e++;
                    Kind ke = b.kind(e);
                    if (ke.blocksBody() || ke.is(Kind.FLOOR_HAZARD)) b.haz.add(b.minY + e);
                }
                // Each run adds three ints: bottom y, top y and id.
                b.wall.add(b.minY + i); b.wall.add(b.minY + e); b.wall.add(id);
                // Jumps to the run's end; the loop's i++ moves past it.
                i = e;
            }
        }
        start[256] = b.h.n;
        hazStart[256] = b.haz.n;
        wallStart[256] = b.wall.n;
        byte[] flags = new byte[b.flags.n];
        // Flag values up to 32 fit in a byte.
        for (int i = 0; i < flags.length; i++) flags[i] = (byte) b.flags.a[i];
        return new ChunkFloors(start, b.fb.done(), b.window.done(), b.type.done(), b.h.done(), b.cellTop.done(),
            b.clear.done(), flags, hazStart, b.haz.done(), wallStart, b.wall.done(), openFrom, hash,
            STAMPS.incrementAndGet());
    }

    /** A full cube with no flags: what {@link View#block} reads as {@link Palette#SOLID}. */
    private static boolean plainSolid(Kind k) {
        // True only for a kind with no flags and a single box whose first three values are 0 and
        // last three are 1.
        if (k.flags != 0 || k.boxes.length != 1) return false;
        double[] x = k.boxes[0];
        return x[0] == 0 && x[1] == 0 && x[2] == 0 && x[3] == 1 && x[4] == 1 && x[5] == 1;
    }

    private static void scanColumn(Build b, boolean harm) {
        // This column's first floor, so the rung check looks only at floors of the same column.
        int first = b.h.n;
        for (int i = 0; i < b.height; i++) {
            Kind k = b.kind(i);
            float y = b.minY + i;
            // A non-NaN footTop means the kind can be stood on.
            if (!Float.isNaN(k.footTop)) {
                boolean bad = k.blocksBody() || k.is(Kind.FLOOR_HAZARD);
                // A floor on a blocking or hazard kind is dropped unless harmfulFloors is on and
                // k.is(HARMFUL | FLOOR_HAZARD) holds. A kept one is flagged HARM.
                if (!bad || (harm && k.is(Kind.HARMFUL | Kind.FLOOR_HAZARD))) ground(b, i, k, bad);
            } else if (k.is(Kind.WATER) && !b.kind(i + 1).is(Kind.WATER)) {
                // Reached only at the top cell of a water run. The loop walks w down to the lowest
                // water cell of the run that cannot be stood on.
                int w = i;
                while (w > 0 && b.kind(w - 1).is(Kind.WATER) && Float.isNaN(b.kind(w - 1).footTop)) w--;
                // A surface needs water at least two deep, water reaching the bottom of the
                // column, or water over a cell that cannot be stood on. A single water cell on a
                // cell with a footTop gives none.
                if (i > w || w == 0 || Float.isNaN(b.kind(w - 1).footTop)) {
                    float clear = b.clearAbove(i + 1, i + 4, true);
                    // The surface is at y + 1 and needs SWIM_HEAD, 0.5, of free space above it; it
                    // is type 1 with no flags.
                    if (clear - (y + 1) >= SWIM_HEAD) b.floor(i, 1, y + 1, y + 1, clear, 0);
                }
            }
            // Only climbable cells that cannot be stood on become rungs.
            if (k.is(Kind.CLIMB) && Float.isNaN(k.footTop)) {
                // A ground floor already standing in this cell takes the rung's place.
                int last = b.h.n - 1;
                // Skipped when the column's last floor is ground whose height lies within this
                // cell, from y to y + 1.
                if (last >= first && b.type.a[last] == 0 && b.h.a[last] >= y - 1e-4f && b.h.a[last] < y + 1) continue;
                float clear = b.clearAbove(i + 1, Integer.MAX_VALUE, false);
                // A rung needs a body's height of free space from y. Its base is the cell below,
                // so fb is y - 1, while h is y.
                if (clear - y >= BODY - 1e-4f) b.floor(i - 1, 2, y, y, clear, ChunkFloors.CLIMB);
            }
        }
    }

    /** A ground floor on top of cell i, if a body fits above it with its eyes out of water. */
    private static void ground(Build b, int i, Kind k, boolean harmful) {
        // The world y at which the feet rest on top of the cell's boxes.
        float h = b.minY + i + k.footTop;
        float clear = b.clearAbove(i + 1, i + 4, true);
        // Too little free space above for the body; the 1e-4 allows for rounding.
        if (clear - h < BODY - 1e-4f) return;
        // The tolerances put a height on a block boundary in the right cell: h = 64.0 gives feet
        // in cell 64 and head in cell floor(65.799) = 65, both relative to minY.
        int feet = (int) Math.floor(h + 1e-3) - b.minY, head = (int) Math.floor(h + BODY - 1e-3) - b.minY;
        // No floor when the eyes would be in water.
        if (b.kind((int) Math.floor(h + EYE) - b.minY).is(Kind.WATER)) return;
        int flags = harmful ? ChunkFloors.HARM : 0;
        if (b.kind(feet).is(Kind.WATER)) flags |= ChunkFloors.WET;
        if (k.is(Kind.SLOW)) flags |= ChunkFloors.SLOW;
        // Boxes in the base cell reaching above the standing height count as boxes in the body.
        if (b.minY + i + k.cellTop > h + 1e-4f) flags |= ChunkFloors.BOXES;
        // The scan starts at the feet cell, or at the cell above the base if that is higher, and
        // runs to the head cell.
        for (int c = Math.max(feet, i + 1); c <= head; c++) {
            Kind kc = b.kind(c);
            if (!kc.empty()) flags |= ChunkFloors.BOXES;
            if (kc.is(Kind.DOOR | Kind.CLOSED_DOOR)) flags |= ChunkFloors.DOOR;
            if (kc.is(Kind.CLIMB)) flags |= ChunkFloors.CLIMB;
            if (kc.is(Kind.SLOW)) flags |= ChunkFloors.SLOW;
        }
        b.floor(i, 0, h, b.minY + i + k.cellTop, clear, flags);
    }
}
