/*
 * Stores a box of blocks as short indices into a table of distinct BlockInfo objects, so each cell
 * costs two bytes and repeated kinds share one table entry. set looks up a BlockInfo by object
 * identity, adds it to the table if it is new, and writes its index into the cell. get and kindAt
 * read a cell back; anything outside the box reads as BlockInfo.UNKNOWN or -1. collect walks the
 * blocks around an axis-aligned box and fills a Colliders list with the shapes that box overlaps,
 * and that list is reused from query to query.
 */
package ai.rrw.kine.move;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** A dense box of block data, addressed by absolute coords. */
public class BlockGrid {

    /**
     * Lowest corner of the box in absolute block coordinates, and nx, ny, nz give its extents, so
     * valid x runs from x0 to x0 + nx - 1.
     */
    public final int x0, y0, z0;
    public final int nx, ny, nz;
    /**
     * Laid out with x outermost, then y, then z: with ny = 3 and nz = 2, the offset (1, 2, 1) sits
     * at ((1 * 3) + 2) * 2 + 1 = 11.
     */
    private final short[] cells; // indices into table
    private final List<BlockInfo> table = new ArrayList<>();
    /**
     * Keyed by identity, so two distinct BlockInfo objects with equal fields still get separate
     * table entries.
     */
    private final Map<BlockInfo, Short> index = new IdentityHashMap<>();

    public BlockGrid(int x0, int y0, int z0, int nx, int ny, int nz) {
        this.x0 = x0;
        this.y0 = y0;
        this.z0 = z0;
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        this.cells = new short[nx * ny * nz];
        // Table index 0 is AIR and a new short array is all zeros, so every cell starts as air.
        table.add(BlockInfo.AIR);
        index.put(BlockInfo.AIR, (short) 0);
    }

    public boolean inside(int x, int y, int z) {
        return x >= x0 && y >= y0 && z >= z0
                && x < x0 + nx && y < y0 + ny && z < z0 + nz;
    }

    /** Block at (x,y,z); outside the built box it is unknown. */
    public BlockInfo get(int x, int y, int z) {
        if (!inside(x, y, z)) return BlockInfo.UNKNOWN;
        return table.get(cells[((x - x0) * ny + (y - y0)) * nz + (z - z0)]);
    }

    public void set(int x, int y, int z, BlockInfo b) {
        // Writes outside the box are dropped silently.
        if (!inside(x, y, z)) return;
        Short i = index.get(b);
        if (i == null) {
            i = (short) table.size();
            table.add(b);
            index.put(b, i);
        }
        cells[((x - x0) * ny + (y - y0)) * nz + (z - z0)] = i;
    }

    /**
     * Returns the live table itself, whose positions are the values kindAt reports.
     */
    public List<BlockInfo> kinds() { return table; }

    public int kindAt(int x, int y, int z) {
        // -1 marks a position outside the box.
        return inside(x, y, z) ? cells[((x - x0) * ny + (y - y0)) * nz + (z - z0)] : -1;
    }

    /** Reusable collision list. */
    public static final class Colliders {
        /**
         * Parallel arrays in which only the first n entries are meaningful; collect resets n to 0
         * and keeps the arrays.
         */
        public Shape[] shape = new Shape[64];
        public int[] x = new int[64], y = new int[64], z = new int[64];
        public int n;
        void add(Shape s, int bx, int by, int bz) {
            // Full arrays double in size, so capacity goes 64, 128, 256 as needed.
            if (n == shape.length) {
                shape = Arrays.copyOf(shape, n * 2);
                x = Arrays.copyOf(x, n * 2);
                y = Arrays.copyOf(y, n * 2);
                z = Arrays.copyOf(z, n * 2);
            }
            shape[n] = s;
            x[n] = bx;
            y[n] = by;
            z[n] = bz;
            n++;
        }
    }

    /** Every non-empty block an AABB touches (unknown blocks collide as full cubes). */
    public void collect(double[] box, Colliders out) {
        // An infinite entityBottom with descending false makes scaffolding always present its own
        // stable shape.
        collect(box, out, Double.POSITIVE_INFINITY, false);
    }
    /** {@code entityBottom} and {@code descending} select scaffolding's contextual shape. */
    public void collect(double[] box, Colliders out, double entityBottom, boolean descending) {
        out.n = 0;
        // box holds minX, minY, minZ, maxX, maxY, maxZ; the scan range pads it by 1.0E-7 and then
        // by one extra block on each side, so x from 0.3 to 0.9 gives xa = -1 and xb = 1.
        int xa = GameMath.floor(box[0] - 1.0E-7) - 1;
        int xb = GameMath.floor(box[3] + 1.0E-7) + 1;
        int ya = GameMath.floor(box[1] - 1.0E-7) - 1;
        int yb = GameMath.floor(box[4] + 1.0E-7) + 1;
        int za = GameMath.floor(box[2] - 1.0E-7) - 1;
        int zb = GameMath.floor(box[5] + 1.0E-7) + 1;
        for (int z = za; z <= zb; z++) {
            for (int y = ya; y <= yb; y++) {
                for (int x = xa; x <= xb; x++) {
                    // Counts on how many axes the cell lies in the outer one-block margin.
                    int type = (x == xa || x == xb ? 1 : 0) + (y == ya || y == yb ? 1 : 0)
                            + (z == za || z == zb ? 1 : 0);
                    if (type == 3 || type == 2) continue; // only face neighbours of the margin can reach
                    BlockInfo b = get(x, y, z);
                    if (type == 1 && !b.is(BlockInfo.LARGE)) continue; // only tall shapes reach in from the margin
                    Shape s = b.shape;
                    // Scaffolding's shape depends on the entity's position.
                    if ((b.flags & BlockInfo.SCAFFOLD) != 0) {
                        s = BlockInfo.scaffoldShape(b, y, entityBottom, descending);
                    }
                    // A full cube needs only a strict interval test, so a box that merely touches
                    // a face is not collected; cells outside the grid read as UNKNOWN, whose shape
                    // is Shape.BLOCK, and collide here as cubes.
                    if (s.block) {
                        if (box[0] < x + 1 && box[3] > x && box[1] < y + 1 && box[4] > y
                                && box[2] < z + 1 && box[5] > z) out.add(s, x, y, z);
                    } else if (!s.empty && s.overlaps(box, x, y, z)) {
                        out.add(s, x, y, z);
                    }
                }
            }
        }
    }
}
