/*
 * Tests whether a straight horizontal walk is possible over the view's floors and, when it is,
 * reports the ending floor height and the time it takes. walk samples the line every SAMPLE
 * blocks. At each sample it asks support for every column under the widened footprint and stands
 * the body on the highest answer, failing at the first column that has none. clear and hits answer
 * box-overlap questions against the block view on their own. endH, time and the sample arrays are
 * overwritten by each walk, so they must be read before the next call.
 */
package ai.rrw.kine.walk;

/**
 * Checks a straight walk over the floors: the body's footprint, widened by a margin, slides from
 * a to b, standing on the highest floor under it, stepping up at most {@link #STEP} and dropping
 * no further than the costs allow, with a body's height free above and no hazard in reach.
 */
final class Sweep {
    static final double STEP = 0.6, SAMPLE = 0.1;

    private final View view;
    private final Costs costs;
    final double margin;
    boolean canSprint = true;
    /** Whether {@link #walk} records its samples and time. */
    boolean record;
    /** After a walk: the floor height at its end, and with {@link #record} its ticks and samples. */
    double endH, time;
    int samples;
    double[] sx = new double[64], sh = new double[64], sz = new double[64];

    Sweep(View v, Costs c, double margin) {
        this.view = v; this.costs = c; this.margin = margin;
    }

    boolean walk(double ax, double ay, double az, double bx, double bz) {
        double len = Math.hypot(bx - ax, bz - az);
        // There is always at least one step, so a zero-length walk still checks the footprint at
        // b; a walk of 1.0 block takes 10 samples.
        int steps = Math.max(1, (int) Math.ceil(len / SAMPLE));
        // Less 1e-6, so an edge lying on a cell boundary does not touch the next cell.
        double r = 0.3 + margin - 1e-6;
        double h = ay;
        samples = 0;
        if (record) sample(ax, h, az);
        // The height carried from one sample is the reference for the next, so each step up or
        // drop is judged against the previous sample, and the highest floor across the footprint
        // wins.
        for (int s = 1; s <= steps; s++) {
            double t = s / (double) steps, x = ax + (bx - ax) * t, z = az + (bz - az) * t;
            double top = Double.NEGATIVE_INFINITY;
            for (int cx = (int) Math.floor(x - r); cx <= (int) Math.floor(x + r); cx++)
                for (int cz = (int) Math.floor(z - r); cz <= (int) Math.floor(z + r); cz++) {
                    double f = support(cx, cz, h);
                    if (Double.isNaN(f)) return false;
                    top = Math.max(top, f);
                }
            h = top;
            if (record) sample(x, h, z);
        }
        // endH and time are set only on success; a failed walk leaves the values from the previous
        // call.
        endH = h;
        time = len * (canSprint ? costs.sprint : costs.noSprint);
        return true;
    }

    /**
     * The highest plain dry floor of the column within a step above {@code h} and a drop below
     * it, when it has headroom and no hazard; NaN when there is none.
     */
    private double support(int x, int z, double h) {
        ChunkFloors c = view.chunk(x, z);
        if (c == null) return Double.NaN;
        int lx = x & 15, lz = z & 15, best = -1;
        for (int i = 0, n = c.count(lx, lz); i < n; i++) {
            int idx = c.index(lx, lz, i);
            float fh = c.h(idx);
            // Only entries of type 0 within [h - maxFall, h + STEP], each bound with 1e-5 of
            // slack, are candidates, and the highest of them wins. A flagged best entry rejects
            // the column instead of falling back to a lower one.
            if (c.type(idx) == 0 && fh <= h + STEP + 1e-5 && fh >= h - costs.maxFall - 1e-5
                    && (best < 0 || fh > c.h(best))) best = idx;
        }
        if (best < 0 || c.flags[best] != 0) return Double.NaN;
        // Headroom is measured from the higher of the floor and the current height, so stepping
        // down still needs room at the old height.
        double fh = c.h(best), top = Math.max(fh, h) + ColumnScan.BODY;
        if (c.clearTop(best) < top - 1e-4) return Double.NaN;
        // The hazard scan covers the block rows from the one whose top is the floor (a floor at
        // 64.0 gives row 63) up to the row that holds the headroom's top.
        if (view.hazardIn(x, z, (int) Math.floor(fh - 1e-4), (int) Math.floor(top - 1e-4))) return Double.NaN;
        return fh;
    }

    private void sample(double x, double h, double z) {
        // All three arrays double together when full, so their indices stay aligned.
        if (samples == sx.length) {
            sx = java.util.Arrays.copyOf(sx, samples * 2);
            sh = java.util.Arrays.copyOf(sh, samples * 2);
            sz = java.util.Arrays.copyOf(sz, samples * 2);
        }
        sx[samples] = x; sh[samples] = h; sz[samples] = z;
        samples++;
    }

    /** Whether a square of half-size r at (x, z) is free of collision between y0 and y1. */
    boolean clear(double x, double z, double r, double y0, double y1) {
        // The 1e-9 on the upper bounds keeps a square or span that ends exactly on a boundary out
        // of the next cell or block row. An UNKNOWN block counts as blocked.
        for (int cx = (int) Math.floor(x - r); cx <= (int) Math.floor(x + r - 1e-9); cx++)
            for (int cz = (int) Math.floor(z - r); cz <= (int) Math.floor(z + r - 1e-9); cz++)
                for (int y = (int) Math.floor(y0); y <= (int) Math.floor(y1 - 1e-9); y++) {
                    Kind k = view.block(cx, y, cz);
                    if (k == Palette.UNKNOWN || hits(k, y, x - r - cx, x + r - cx, z - r - cz, z + r - cz, y0, y1))
                        return false;
                }
        return true;
    }

    /** Whether a box of kind k at block y overlaps the cell-local rectangle between heights lo and
     *  hi (world y). Overlap is strict. */
    static boolean hits(Kind k, int y, double x0, double x1, double z0, double z1, double lo, double hi) {
        // Each box is read as {x0, y0, z0, x1, y1, z1} local to its block, with y offset by the
        // block's row; faces that only touch do not count as overlap.
        for (double[] b : k.boxes)
            if (b[0] < x1 && b[3] > x0 && b[2] < z1 && b[5] > z0 && y + b[1] < hi && y + b[4] > lo) return true;
        return false;
    }
}
