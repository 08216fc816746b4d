/*
 * Turns a slice of a route into a measured way: the constructor copies the points and builds
 * cumulative horizontal arc lengths, and every query first runs locate. locate leaves the nearest
 * segment, the fraction along it and the horizontal offset in shared fields, which along and the
 * query then read. Route indices come back by adding the slice's start. Every query overwrites
 * that state, so calls must not interleave across threads.
 */
package ai.rrw.kine.walk;

import java.util.Arrays;

/**
 * The way layer 2 runs along: a stretch of a route as a polyline, measured along its horizontal
 * length. A point is placed on the way by its nearest segment; from there the field tells how far
 * the way's end is, how far below the way the point stands, the point a distance further on, and
 * the next jump. Lookups keep scratch state, so a field serves one thread at a time.
 */
final class Field {
    /**
     * arc[i] is the horizontal length from the slice's first point to point i, so arc[0] is 0 and
     * arc[n - 1] is the whole way.
     */
    private final double[] x, y, z, arc;
    private final byte[] move;
    private final int from, n;
    /** The last lookup: its segment, the fraction along it, and the horizontal distance off it. */
    private int seg;
    private double t, off;

    /** The route's points from {@code from} (inclusive) to {@code to} (exclusive); at least one. */
    Field(Route r, int from, int to) {
        this.from = from;
        n = to - from;
        x = Arrays.copyOfRange(r.x, from, to);
        y = Arrays.copyOfRange(r.y, from, to);
        z = Arrays.copyOfRange(r.z, from, to);
        move = Arrays.copyOfRange(r.move, from, to);
        arc = new double[n];
        // Only x and z count, so climbing adds nothing to the length.
        for (int i = 1; i < n; i++) arc[i] = arc[i - 1] + Math.hypot(x[i] - x[i - 1], z[i] - z[i - 1]);
    }

    /** Places a point on its nearest segment; a height more than a block off the way counts as distance. */
    private void locate(double px, double py, double pz) {
        seg = 0;
        t = 0;
        // These defaults serve a one-point way, where the loop never runs: the point is placed at
        // the start.
        off = Math.hypot(px - x[0], pz - z[0]);
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i + 1 < n; i++) {
            double dx = x[i + 1] - x[i], dz = z[i + 1] - z[i], l2 = dx * dx + dz * dz;
            // The projection is clamped to the segment, and a segment with no horizontal length
            // projects onto its start.
            double u = l2 < 1e-12 ? 0 : Math.max(0, Math.min(1, ((px - x[i]) * dx + (pz - z[i]) * dz) / l2));
            double h = Math.hypot(px - x[i] - u * dx, pz - z[i] - u * dz);
            // Only height more than a block above or below the segment counts, so a point on
            // another level far below matches a nearer-height segment first.
            double v = Math.max(0, Math.abs(py - y[i] - u * (y[i + 1] - y[i])) - 1);
            if (h * h + v * v < best) {
                best = h * h + v * v;
                seg = i;
                t = u;
                off = h;
            }
        }
    }

    private double along() {
        return n == 1 ? 0 : arc[seg] + t * (arc[seg + 1] - arc[seg]);
    }

    /** Blocks from a point to the way's end: the rest of the way plus the distance off it. */
    double toGo(double px, double py, double pz) {
        locate(px, py, pz);
        // A way from (0,0,0) to (10,0,0) and a point at (4,0,3) give along 4 and off 3, so 10 - 4
        // + 3 = 9.
        return arc[n - 1] - along() + off;
    }

    /** How far a point lies below the way: below the lower end of its segment. */
    double below(double px, double py, double pz) {
        locate(px, py, pz);
        return (n == 1 ? y[0] : Math.min(y[seg], y[seg + 1])) - py;
    }

    /** The route index of the point that starts a point's segment. */
    int segment(double px, double py, double pz) {
        locate(px, py, pz);
        return from + seg;
    }

    /** The point {@code d} further along the way than a point's place on it; the way's end at most. */
    double[] ahead(double px, double py, double pz, double d) {
        locate(px, py, pz);
        double a = along() + d;
        if (n == 1 || a >= arc[n - 1]) return new double[]{x[n - 1], y[n - 1], z[n - 1]};
        // The walk forward stops at the segment holding the target length, and never goes past the
        // last segment.
        int i = seg;
        while (i + 2 < n && arc[i + 1] < a) i++;
        // A segment with no horizontal length yields its far end.
        double l = arc[i + 1] - arc[i], u = l < 1e-12 ? 1 : (a - arc[i]) / l;
        return new double[]{x[i] + u * (x[i + 1] - x[i]), y[i] + u * (y[i + 1] - y[i]), z[i] + u * (z[i + 1] - z[i])};
    }

    /** The route index of the next jump (a step up or a gap) whose landing lies ahead within
     *  {@code range} along the way; -1 when there is none. */
    int jump(double px, double py, double pz, double range) {
        locate(px, py, pz);
        double a = along();
        // The scan stops once a point lies beyond range. arc[k] > a skips points at the current
        // place, such as a landing already reached.
        for (int k = seg + 1; k < n && arc[k] - a <= range; k++)
            if ((move[k] == Route.JUMP || move[k] == Route.GAP) && arc[k] > a) return from + k;
        return -1;
    }

    /** {x, y, z} of the next jump's landing within range along the way, or null. */
    double[] jumpAhead(double px, double py, double pz, double range) {
        int k = jump(px, py, pz, range) - from;
        return k < 0 ? null : new double[]{x[k], y[k], z[k]};
    }
}
