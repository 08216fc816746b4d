package ai.rrw.kine.move;

import java.util.Arrays;
import java.util.List;

/** Overlap probes and box rasterisation for {@link Shape}s on the block grid. */
public final class ShapeProbe {

    private ShapeProbe() {}

    /** Does a block at the integer {@code (x, y, z)} contribute anything to {@code box}? Exact, short-circuits on empty/full. */
    public static boolean overlaps(Shape s, double[] box, int x, int y, int z) {
        // Empty shapes never overlap, so the box is never read for them.
        if (s.empty) {
            return false;
        }
        if (s.block) {
            // Box layout is min x, y, z then max x, y, z. Comparisons are strict, so a box that
            // only touches a face of the cell does not overlap it.
            return box[0] < x + 1.0 && box[3] > x && box[1] < y + 1.0 && box[4] > y && box[2] < z + 1.0 && box[5] > z;
        }
        return s.overlaps(box, x, y, z);
    }

    /** Rasterise boxes into a shape. A single full unit cube gives Shape.BLOCK; otherwise a sorted-coordinate grid of filled cells. */
    public static Shape fromBoxes(List<double[]> boxes) {
        if (boxes.isEmpty()) {
            return Shape.EMPTY;
        }
        if (boxes.size() == 1) {
            double[] b = boxes.get(0);
            // Only an exact 0..1 cube collapses to BLOCK. Any other single box, even a near-cube,
            // goes through the grid path.
            if (b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 1 && b[4] == 1 && b[5] == 1) {
                return Shape.BLOCK;
            }
        }
        double[][] c = new double[3][];
        for (int a = 0; a < 3; a++) {
            double[] v = new double[boxes.size() * 2];
            int n = 0;
            for (double[] b : boxes) {
                v[n++] = b[a];
                v[n++] = b[a + 3];
            }
            // Each axis becomes its sorted, de-duplicated box edges. Cells lie between consecutive
            // edges, so n edges give n - 1 cells on that axis.
            c[a] = Arrays.stream(v).sorted().distinct().toArray();
        }
        int sx = c[0].length - 1, sy = c[1].length - 1, sz = c[2].length - 1;
        boolean[] full = new boolean[sx * sy * sz];
        for (int i = 0; i < sx; i++) {
            for (int j = 0; j < sy; j++) {
                for (int k = 0; k < sz; k++) {
                    // A cell is tested at its centre. Edges never fall inside a cell, so the
                    // centre decides whether the whole cell is covered. Example: boxes
                    // 0..1×0..0.5×0..1 and 0..0.5×0.5..1×0..1 give xs {0, 0.5, 1}, ys {0, 0.5, 1}
                    // and zs {0, 1}. That is a 2×2×1 grid, and three of its four cells are filled.
                    double px = (c[0][i] + c[0][i + 1]) / 2, py = (c[1][j] + c[1][j + 1]) / 2, pz = (c[2][k] + c[2][k + 1]) / 2;
                    for (double[] b : boxes) {
                        if (px > b[0] && px < b[3] && py > b[1] && py < b[4] && pz > b[2] && pz < b[5]) {
                            // Cells are stored x-major with z varying fastest. The writer emits
                            // them in this order and the reader decodes them the same way.
                            full[(i * sy + j) * sz + k] = true;
                            break;
                        }
                    }
                }
            }
        }
        return new Shape(c, full, false);
    }
}
