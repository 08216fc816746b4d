/*
 * Scores where a rescue flight would end against the path recently flown. Ring, on the flying
 * thread, records positions at least 2 blocks apart in a fixed 64-slot circular buffer. snapshot()
 * copies them oldest first into a Track that is never changed afterwards. cost() finds the closest
 * segment horizontally and combines the distance from it, the turn away from its heading and the
 * height difference into a single score.
 */
package ai.rrw.kine.guard;

/**
 * The recent path flown before a rescue, as a polyline, oldest point first. It prices where a
 * rescue ends: off the path's course, heading away from it, or at another height costs more.
 * Immutable, so it can go to the worker thread.
 */
public final class Track {

    /** No path: every end costs 0. */
    public static final Track NONE = new Track(new double[0], new double[0], new double[0]);
    /** Offset, in blocks, that costs half of its term's most. */
    static final double SCALE = 16;

    /**
     * Parallel arrays of equal length, oldest point first.
     */
    private final double[] xs, ys, zs;

    private Track(double[] xs, double[] ys, double[] zs) {
        this.xs = xs;
        this.ys = ys;
        this.zs = zs;
    }

    /**
     * The cost of ending at this point flying along {@code headingYaw} (degrees, 0 along +Z):
     * half the horizontal offset from the course and half the turn away from its heading, each
     * 0..1, plus {@code wHeight} times the height offset, also 0..1. The course is the path with
     * its last segment run on ahead, so flying on along it costs nothing.
     */
    public double cost(double x, double y, double z, double headingYaw, double wHeight) {
        int n = xs.length;
        // With fewer than two points there is no segment, so every end costs 0; NONE is one such
        // case.
        if (n < 2) return 0;
        double best = Double.MAX_VALUE, py = 0, dir = 0;
        for (int i = 1; i < n; i++) {
            double ax = xs[i - 1], az = zs[i - 1], dx = xs[i] - ax, dz = zs[i] - az;
            // Ring spacing keeps every segment longer than zero.
            double t = Math.max(0, ((x - ax) * dx + (z - az) * dz) / (dx * dx + dz * dz));
            // Only the last segment is left unbounded past 1, so points ahead of the newest
            // position measure against the course carried on forward.
            if (i < n - 1) t = Math.min(1, t);
            double ex = ax + dx * t - x, ez = az + dz * t - z, d = ex * ex + ez * ez;
            if (d < best) {
                best = d;
                // Height is read at most at the segment's end, so the course runs on ahead flat
                // rather than continuing its climb or descent.
                py = ys[i - 1] + (ys[i] - ys[i - 1]) * Math.min(1, t);
                // The heading compared against is that of the closest segment, not of the whole
                // path.
                dir = Pilot.trackYaw(dx, dz);
            }
        }
        double off = Math.sqrt(best), dy = Math.abs(y - py);
        // The turn is 0 when flying along the course, 0.5 at a right angle and 1 when flying
        // straight back.
        double turn = (1 - Math.cos(Math.toRadians(headingYaw - dir))) / 2;
        // Each term d / (d + 16) rises from 0 toward 1 and reaches 0.5 at 16 blocks. For example,
        // 16 blocks off the course with no turn and no height difference costs (0.5 + 0) / 2 =
        // 0.25.
        return (off / (off + SCALE) + turn) / 2 + wHeight * dy / (dy + SCALE);
    }

    /** The last {@link #SIZE} points flown, at least {@link #SPACING} blocks apart horizontally. */
    public static final class Ring {
        static final int SIZE = 64;
        static final double SPACING = 2;
        private final double[] xs = new double[SIZE], ys = new double[SIZE], zs = new double[SIZE];
        /** The next slot to write, and how many are filled. */
        private int head, n;

        /** Keeps the point unless it is within SPACING of the last one kept. */
        public void add(double x, double y, double z) {
            if (n > 0) {
                // Index of the newest point kept. Adding SIZE before the modulo keeps the index
                // non-negative when head is 0.
                int l = (head + SIZE - 1) % SIZE;
                double dx = x - xs[l], dz = z - zs[l];
                // Only horizontal spacing counts, so a climb or dive in place adds no points.
                if (dx * dx + dz * dz < SPACING * SPACING) return;
            }
            xs[head] = x;
            ys[head] = y;
            zs[head] = z;
            head = (head + 1) % SIZE;
            // Once full, the count stays at SIZE and each new point overwrites the oldest.
            n = Math.min(n + 1, SIZE);
        }

        public void clear() {
            head = 0;
            n = 0;
        }

        /** A copy, oldest first; {@link #NONE} until two points make a direction. */
        public Track snapshot() {
            if (n < 2) return NONE;
            double[] x = new double[n], y = new double[n], z = new double[n];
            for (int i = 0; i < n; i++) {
                // For example, with head 3 and n 64, i = 0 maps to slot 3, the oldest, and i = 63
                // to slot 2, the newest.
                int k = (head - n + i + SIZE) % SIZE;
                x[i] = xs[k];
                y[i] = ys[k];
                z[i] = zs[k];
            }
            return new Track(x, y, z);
        }
    }
}
