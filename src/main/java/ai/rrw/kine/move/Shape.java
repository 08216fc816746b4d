package ai.rrw.kine.move;

/**
 * A block's collision shape as a per-axis coordinate grid whose cells are
 * either full or empty.
 */
public final class Shape {

    /** Edge coordinates per axis (sorted), and whether cell [x][y][z] is collision. */
    final double[][] coords;
    /**
     * Cells per axis are one fewer than the edges. full is indexed (x*size[1]+y)*size[2]+z, and
     * its length must equal the product.
     */
    final int[] size;
    final boolean[] full;
    /** True if there is no collision whatsoever. */
    public final boolean empty;
    /** True if the whole block is one unit cube (common: skip the general path). */
    public final boolean block;
    /** Bounding box, in block coordinates. */
    final double[] min = new double[3];
    final double[] max = new double[3];

    /**
     * Zero-filled array: one cell, not full, so empty is true.
     */
    public static final Shape EMPTY = new Shape(new double[][]{{0, 1}, {0, 1}, {0, 1}}, new boolean[1], false);
    /**
     * block=true lets BlockGrid.collect use a plain AABB test instead of the cell path.
     */
    public static final Shape BLOCK = new Shape(new double[][]{{0, 1}, {0, 1}, {0, 1}}, new boolean[]{true}, true);
    private static final double[] EIGHTHS = {0, 0.125, 0.25, 0.375, 0.5, 0.625, 0.75, 0.875, 1};
    /** Standing scaffolding: the full-width top plate plus the four corner columns (the middle is open). */
    public static final Shape SCAFFOLD_STABLE;
    static {
        boolean[] full = new boolean[8 * 8 * 8];
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                for (int z = 0; z < 8; z++) {
                    // y==7 is the top plate. Cells with x and z both at 0 or 7 form corner columns
                    // 0.125 wide.
                    full[(x * 8 + y) * 8 + z] = y == 7 || ((x == 0 || x == 7) && (z == 0 || z == 7));
                }
            }
        }
        SCAFFOLD_STABLE = new Shape(new double[][]{EIGHTHS.clone(), EIGHTHS.clone(), EIGHTHS.clone()}, full, false);
    }
    /** Scaffolding's bottom strip: the lowest eighth of the block. */
    public static final Shape SCAFFOLD_UNSTABLE_BOTTOM;
    static {
        boolean[] bottom = new boolean[8];
        bottom[0] = true;
        // One cell wide on x and z, eight on y. Only 0 to 0.125 is solid.
        SCAFFOLD_UNSTABLE_BOTTOM = new Shape(new double[][]{{0, 1}, EIGHTHS.clone(), {0, 1}}, bottom, false);
    }

    public Shape(double[][] coords, boolean[] full, boolean block) {
        this.coords = coords;
        size = new int[]{coords[0].length - 1, coords[1].length - 1, coords[2].length - 1};
        this.full = full;
        this.block = block;
        boolean any = false;
        for (boolean f : full) any |= f;
        empty = !any;
        for (int a = 0; a < 3; a++) {
            // hi is one past the last full cell, so coords[a][hi] is its upper edge. For the
            // bottom strip on y: lo 0, hi 1, giving min 0, max 0.125.
            int lo = Integer.MAX_VALUE, hi = -1;
            for (int x = 0; x < size[0]; x++) {
                for (int y = 0; y < size[1]; y++) {
                    for (int z = 0; z < size[2]; z++) {
                        if (full[(x * size[1] + y) * size[2] + z]) {
                            int i = a == 0 ? x : a == 1 ? y : z;
                            lo = Math.min(lo, i);
                            hi = Math.max(hi, i + 1);
                        }
                    }
                }
            }
            // An empty shape gets min +inf and max -inf, so bounding checks always reject it.
            min[a] = lo == Integer.MAX_VALUE ? Double.POSITIVE_INFINITY : coords[a][lo];
            max[a] = hi <= 0 ? Double.NEGATIVE_INFINITY : coords[a][hi];
        }
    }

    boolean fullWide(int x, int y, int z) {
        // Out-of-range indices read as empty, so callers may pass -1 or size.
        return x >= 0 && y >= 0 && z >= 0 && x < size[0] && y < size[1] && z < size[2]
                && full[(x * size[1] + y) * size[2] + z];
    }

    /** Index of the cell containing v on an axis, with the coordinates shifted by off. */
    int findIndex(int axis, double v, double off) {
        // Finds the last edge <= v. On edges {0,0.5,1}: v 0.7 gives 1, v 1 gives 2 (== size), v
        // -0.1 gives -1.
        double[] c = coords[axis];
        int from = 0, len = c.length;
        while (len > 0) {
            int half = len / 2;
            int mid = from + half;
            if (v < c[mid] + off) {
                len = half;
            } else {
                from = mid + 1;
                len -= half + 1;
            }
        }
        return from - 1;
    }

    /** Vertical edge coordinate, shifted by off. */
    double coordY(int i, double off) { return coords[1][i] + off; }

    int coordCountY() { return coords[1].length; }

    /**
     * This shape's limit along one axis against a moving AABB, with the shape
     * translated by the block's offset.
     */
    double collide(int axis, double[] box, double distance, double ox, double oy, double oz) {
        if (empty) return distance;
        // Moves under 1e-7 snap to zero, even with no obstacle.
        if (Math.abs(distance) < 1.0E-7) return 0;
        final int a = axis, b = (axis + 1) % 3, c = (axis + 2) % 3;
        final double[] off = {ox, oy, oz};
        double maxA = box[3 + a], minA = box[a];
        // The cell ranges the box covers, contracted by the epsilon.
        final int aMin = findIndex(a, minA + 1.0E-7, off[a]);
        final int aMax = findIndex(a, maxA - 1.0E-7, off[a]);
        // b and c are clamped to valid cells. The a range is not, because the scan starts beyond
        // it and fullWide rejects out-of-range indices.
        final int bMin = Math.max(0, findIndex(b, box[b] + 1.0E-7, off[b]));
        final int bMax = Math.min(size[b], findIndex(b, box[3 + b] - 1.0E-7, off[b]) + 1);
        final int cMin = Math.max(0, findIndex(c, box[c] + 1.0E-7, off[c]));
        final int cMax = Math.min(size[c], findIndex(c, box[3 + c] - 1.0E-7, off[c]) + 1);
        final int aSize = size[a];
        int[] cell = new int[3];
        if (distance > 0) {
            // The nearest layer is scanned first, so the first full cell found is the limit. Box
            // max 0.9 against a cell starting at 1.0 allows 0.1 of a 0.5 move.
            for (int ai = aMax + 1; ai < aSize; ai++) {
                for (int bi = bMin; bi < bMax; bi++) {
                    for (int ci = cMin; ci < cMax; ci++) {
                        cell[a] = ai;
                        cell[b] = bi;
                        cell[c] = ci;
                        if (fullWide(cell[0], cell[1], cell[2])) {
                            double nd = coords[a][ai] + off[a] - maxA;
                            if (nd >= -1.0E-7) distance = Math.min(distance, nd);
                            // If that cell already lies behind the leading face by more than 1e-7,
                            // the distance is returned unchanged.
                            return distance;
                        }
                    }
                }
            }
        } else if (distance < 0) {
            for (int ai = aMin - 1; ai >= 0; ai--) {
                for (int bi = bMin; bi < bMax; bi++) {
                    for (int ci = cMin; ci < cMax; ci++) {
                        cell[a] = ai;
                        cell[b] = bi;
                        cell[c] = ci;
                        if (fullWide(cell[0], cell[1], cell[2])) {
                            // Moving negatively stops at the cell's upper edge.
                            double nd = coords[a][ai + 1] + off[a] - minA;
                            if (nd <= 1.0E-7) distance = Math.max(distance, nd);
                            return distance;
                        }
                    }
                }
            }
        }
        return distance;
    }

    /**
     * Whether the AABB overlaps a full cell of this shape translated by the offset:
     * bounding boxes reject first, then the merged per-axis intervals are checked.
     */
    boolean overlaps(double[] box, double ox, double oy, double oz) {
        if (empty) return false;
        // Boxes thinner than 1e-7 on any axis never overlap.
        if (box[3] - box[0] < 1.0E-7 || box[4] - box[1] < 1.0E-7 || box[5] - box[2] < 1.0E-7) return false;
        double[] off = {ox, oy, oz};
        for (int a = 0; a < 3; a++) {
            if (max[a] + off[a] < box[a] - 1.0E-7) return false;
            if (box[3 + a] < min[a] + off[a] - 1.0E-7) return false;
        }
        int[][] mx = merge(0, box[0], box[3], ox);
        int[][] my = merge(1, box[1], box[4], oy);
        int[][] mz = merge(2, box[2], box[5], oz);
        for (int i = 0; i < mx[0].length; i++) {
            for (int j = 0; j < my[0].length; j++) {
                for (int k = 0; k < mz[0].length; k++) {
                    if (fullWide(mx[0][i], my[0][j], mz[0][k])
                            && mx[1][i] == 0 && my[1][j] == 0 && mz[1][k] == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Merges the shape's coordinates on an axis (shifted by off) with [lo, hi] into pairs of cell indices. */
    private int[][] merge(int axis, double lo, double hi, double off) {
        double[] first = coords[axis];
        double[] second = new double[]{lo, hi};
        int firstSize = first.length, secondSize = 2;
        int[] fi = new int[firstSize + secondSize], si = new int[firstSize + secondSize];
        int n = 0, f = 0, s = 0;
        double last = Double.NaN;
        while (true) {
            boolean outF = f >= firstSize, outS = s >= secondSize;
            if (outF && outS) break;
            // Within 1e-7, the shape edge is taken first.
            boolean choseFirst = !outF && (outS || first[f] + off < second[s] + 1.0E-7);
            if (choseFirst) f++; else s++;
            // No pair until both sides have started.
            if (choseFirst ? (s == 0 || outS) : (f == 0 || outF)) continue;
            int cf = f - 1, cs = s - 1;
            double next = choseFirst ? first[cf] + off : second[cs];
            // Coordinates within 1e-7 of the last boundary overwrite it rather than make an empty
            // interval.
            if (last >= next - 1.0E-7) {
                // Coinciding coordinates keep the latest pair.
                fi[n - 1] = cf;
                si[n - 1] = cs;
            } else {
                fi[n] = cf;
                si[n] = cs;
                n++;
                last = next;
            }
        }
        // Max(1, n) keeps the size at zero when no boundary was recorded.
        int[][] out = new int[2][Math.max(1, n) - 1];
        for (int i = 0; i < out[0].length; i++) {
            out[0][i] = fi[i];
            out[1][i] = si[i];
        }
        return out;
    }

    public double top() {
        // Upper edge of the highest full cell. An empty shape gives -inf.
        return max[1];
    }
}
