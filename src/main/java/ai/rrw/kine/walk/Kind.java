package ai.rrw.kine.walk;

import ai.rrw.kine.move.BlockInfo;
import ai.rrw.kine.move.Shape;
import ai.rrw.kine.move.ShapeProbe;

import java.util.Arrays;
import java.util.List;

/** What the walker knows about one block state: its collision boxes, derived heights, flags and
 *  movement info. */
public final class Kind {
    /**
     * Bit flags; a kind may combine several, and is() is true if any given bit is set.
     */
    public static final int WATER = 1, LAVA = 2, HAZARD = 4, FLOOR_HAZARD = 8, CLIMB = 16,
        AVOID = 32, DOOR = 64, SLOW = 128, CLOSED_DOOR = 256, HARMFUL = 512;
    /** Bounds of the central footprint a box must overlap to count as under the feet. */
    public static final double FOOT_LO = 0.2, FOOT_HI = 0.8;

    public final int id;
    public final String name;
    public final BlockInfo info;
    /** Highest top of the boxes overlapping the central footprint; NaN when none. */
    public final float footTop;
    /** Lowest bottom of the boxes overlapping the central footprint; NaN when none. */
    public final float footBottom;
    /** Extremes over all boxes; NaN when there are none. */
    public final float cellTop;
    public final float cellBottom;
    /** Boxes reaching the cell's top cover the whole horizontal footprint. */
    public final boolean topFull;
    public final int flags;
    /** The block's drawn surface top; NaN when not given. */
    public final float drawnTop;
    /** AABBs, each {x0,y0,z0,x1,y1,z1}, in cell coordinates. */
    final double[][] boxes;

    Kind(int id, String name, BlockInfo info, List<double[]> boxes, int flags) {
        this(id, name, info, boxes, flags, Float.NaN);
    }

    Kind(int id, String name, BlockInfo info, List<double[]> boxes, int flags, float drawnTop) {
        this.drawnTop = drawnTop;
        this.id = id;
        this.name = name;
        this.info = info;
        this.flags = flags;
        this.boxes = boxes.toArray(new double[0][]);
        float ft = Float.NaN, fb = Float.NaN, ct = Float.NaN, cb = Float.NaN;
        for (double[] b : this.boxes) {
            // NaN means "no box yet": the first box seeds each extreme and later boxes widen it.
            ct = Float.isNaN(ct) ? (float) b[4] : Math.max(ct, (float) b[4]);
            cb = Float.isNaN(cb) ? (float) b[1] : Math.min(cb, (float) b[1]);
            // Strict overlap with [0.2, 0.8] on x and z, so a box only touching the footprint edge
            // does not count under the feet.
            if (b[0] < FOOT_HI && b[3] > FOOT_LO && b[2] < FOOT_HI && b[5] > FOOT_LO) {
                ft = Float.isNaN(ft) ? (float) b[4] : Math.max(ft, (float) b[4]);
                fb = Float.isNaN(fb) ? (float) b[1] : Math.min(fb, (float) b[1]);
            }
        }
        footTop = ft;
        footBottom = fb;
        cellTop = ct;
        cellBottom = cb;
        // False for a kind with no boxes.
        topFull = !Float.isNaN(ct) && coversTop(this.boxes, ct);
    }

    /** Whether boxes reaching top cover every point of an 8x8 sample grid over the footprint. */
    private static boolean coversTop(double[][] boxes, double top) {
        // Samples sit at cell centres of an 8x8 grid, e.g. 0.0625 and 0.9375, never on a block
        // edge.
        final int N = 8;
        for (int i = 0; i < N; i++) for (int k = 0; k < N; k++) {
            double x = (i + 0.5) / N, z = (k + 0.5) / N;
            boolean in = false;
            for (double[] b : boxes) {
                // top was rounded to float, so box tops are compared with 1e-6 slack; the strict
                // bounds mean a box edge exactly on a sample does not cover it.
                if (b[4] >= top - 1e-6 && x > b[0] && x < b[3] && z > b[2] && z < b[5]) {
                    in = true;
                    break;
                }
            }
            if (!in) return false;
        }
        return true;
    }

    public boolean is(int flag) {
        return (flags & flag) != 0;
    }

    public boolean empty() {
        return boxes.length == 0;
    }

    /** Whether the body must keep out of this block: lava, hazards or blocks to avoid. */
    public boolean blocksBody() {
        return (flags & (LAVA | HAZARD | AVOID)) != 0;
    }

    /** Does the boxes' union span the full cell along `axis` (0=X, 1=Y, 2=Z)? Interval sweep. */
    boolean spans(int axis) {
        if (boxes == null || boxes.length == 0) return false;
        double[][] iv = new double[boxes.length][];
        for (int i = 0; i < boxes.length; i++) iv[i] = new double[]{boxes[i][axis], boxes[i][axis + 3]};
        Arrays.sort(iv, (p, q) -> Double.compare(p[0], q[0]));
        // Sweep from 0: a gap over 0.01 fails, e.g. [0,0.5] and [0.505,1] still span.
        double reach = 0;
        for (double[] r : iv) {
            if (r[0] > reach + 0.01) return false;
            reach = Math.max(reach, r[1]);
        }
        return reach >= 0.99;
    }

    /** Highest box top inside the rectangle [x0,x1]x[z0,z1] (cell coordinates) among tops at or
     *  below maxTop; NaN if none. */
    double topWithin(double x0, double x1, double z0, double z1, double maxTop) {
        // Overlap with the rectangle is strict; maxTop is inclusive with 1e-9 slack.
        double best = Double.NaN;
        for (double[] b : boxes)
            if (b[0] < x1 && b[3] > x0 && b[2] < z1 && b[5] > z0 && b[4] <= maxTop + 1e-9)
                best = Double.isNaN(best) ? b[4] : Math.max(best, b[4]);
        return best;
    }

    /** Builds a kind from its boxes, deriving the movement flags. */
    static Kind of(int id, String name, List<double[]> boxes, float friction, float speedFactor, int flags) {
        return of(id, name, boxes, friction, speedFactor, flags, Float.NaN);
    }

    /** Builds a kind from its boxes with a given drawn surface top. */
    static Kind of(int id, String name, List<double[]> boxes, float friction, float speedFactor, int flags,
                   float drawnTop) {
        Shape shape = ShapeProbe.fromBoxes(boxes);
        int moveFlags = 0;
        // Several kind flags can set the same info bit, e.g. HAZARD and FLOOR_HAZARD both set
        // BlockInfo.HAZARD.
        if ((flags & WATER) != 0) moveFlags |= BlockInfo.WATER | BlockInfo.FLUID;
        if ((flags & LAVA) != 0) moveFlags |= BlockInfo.FLUID | BlockInfo.HAZARD;
        if ((flags & (HAZARD | FLOOR_HAZARD)) != 0) moveFlags |= BlockInfo.HAZARD;
        if ((flags & FLOOR_HAZARD) != 0) moveFlags |= BlockInfo.STEP_HURTS;
        if ((flags & HARMFUL) != 0) moveFlags |= BlockInfo.HARMFUL;
        if ((flags & (CLIMB | AVOID)) != 0) moveFlags |= BlockInfo.SPECIAL;
        return new Kind(id, name,
            new BlockInfo(shape, friction, speedFactor, 1.0f, moveFlags), boxes, flags, drawnTop);
    }

    @Override
    public String toString() {
        return name;
    }
}
