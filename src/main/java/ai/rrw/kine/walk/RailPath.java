package ai.rrw.kine.walk;

import java.util.Arrays;

public final class RailPath {

    static final double STEP = 0.25;
    static final int WINDOW = 4;
    static final double HALF = 0.45, SLOPE = 1.0;
    static final double LIFT = 0.04, SHIFT_STEP = 0.05;
    static final int ROUND = 3;

    public final int n;
    public final double[] x, z, y, ax, az;
    public final double[] along;
    public final double[] leftY, rightY;
    public double[] leftOff, rightOff;

    /**
     * Resamples the route so consecutive samples are about STEP apart horizontally. A segment 1.0
     * long gives k = 4 samples at fractions 0.25 to 1.0. A zero-length segment still adds one
     * sample, which duplicates its endpoint.
     */
    RailPath(View view, Route r) {
        int cap = 16, m = 0;
        double[] sx = new double[cap], sy = new double[cap], sz = new double[cap];
        for (int i = 0; i < r.gn; i++) {
            if (i == 0) { sx[0] = r.gx[0]; sy[0] = r.gy[0]; sz[0] = r.gz[0]; m = 1; continue; }
            double x0 = r.gx[i - 1], y0 = r.gy[i - 1], z0 = r.gz[i - 1];
            double x1 = r.gx[i], y1 = r.gy[i], z1 = r.gz[i];
            double L = Math.hypot(x1 - x0, z1 - z0);
            int k = Math.max(1, (int) Math.round(L / STEP));
            for (int j = 1; j <= k; j++) {
                // The arrays grow before the write, so index m is always inside them.
                if (m + 1 >= cap) {
                    cap *= 2;
                    sx = Arrays.copyOf(sx, cap); sy = Arrays.copyOf(sy, cap); sz = Arrays.copyOf(sz, cap);
                }
                double f = (double) j / k;
                sx[m] = x0 + (x1 - x0) * f; sy[m] = y0 + (y1 - y0) * f; sz[m] = z0 + (z1 - z0) * f;
                m++;
            }
        }
        n = m;
        x = new double[n]; z = new double[n]; y = new double[n];
        ax = new double[n]; az = new double[n]; along = new double[n];
        leftY = new double[n]; rightY = new double[n];
        leftOff = new double[n]; rightOff = new double[n];
        // With no route points, every array is empty and nothing below runs.
        if (n == 0) return;

        // moving average of the samples, the window shrinking towards both ends
        for (int i = 0; i < n; i++) {
            // The window stays symmetric, so the end samples keep their positions. For example, i
            // = 2 averages samples 0 to 4.
            int w = Math.min(WINDOW, Math.min(i, n - 1 - i));
            double ux = 0, uz = 0;
            for (int j = i - w; j <= i + w; j++) { ux += sx[j]; uz += sz[j]; }
            x[i] = ux / (2 * w + 1); z[i] = uz / (2 * w + 1);
        }

        // unit heading from the neighbouring points; ax/az is perpendicular to it.
        // along is the distance travelled along the smoothed line
        double hx = 0, hz = 1;
        for (int i = 0; i < n; i++) {
            int a = Math.max(0, i - 1), b = Math.min(n - 1, i + 1);
            double dx = x[b] - x[a], dz = z[b] - z[a];
            double len = Math.hypot(dx, dz);
            // When the neighbours coincide, the previous heading is kept. Before any heading is
            // found, it is (0, 1).
            if (len > 1e-6) { hx = dx / len; hz = dz / len; }
            // Positive offsets along (ax, az) are the left side, negative ones the right.
            ax[i] = hz; az[i] = -hx;
            along[i] = i == 0 ? 0 : along[i - 1] + Math.hypot(x[i] - x[i - 1], z[i] - z[i - 1]);
        }
        for (int i = 0; i < n && ax[i] == 0 && az[i] == 0; i++) { ax[i] = hz; az[i] = -hx; }

        // sideways shift of the rail pair so both rails have clearance
        Sweep probe = new Sweep(view, Costs.BARITONE, 0);
        double[] odd = shifts(probe, sy);

        // The rails stay 2 * HALF = 0.9 apart, and odd only slides the pair sideways.
        for (int i = 0; i < n; i++) { leftOff[i] = HALF + odd[i]; rightOff[i] = HALF - odd[i]; }

        // centre height, and side height as the highest of centre and both rails
        double[] sc = new double[n], sh = new double[n];
        for (int i = 0; i < n; i++) {
            double hd = sy[i];
            sc[i] = surface(view, x[i], z[i], hd);
            double sl = surface(view, x[i] + ax[i] * leftOff[i], z[i] + az[i] * leftOff[i], hd);
            double sr = surface(view, x[i] - ax[i] * rightOff[i], z[i] - az[i] * rightOff[i], hd);
            sh[i] = Math.max(sc[i], Math.max(sl, sr));
        }
        envelope(sc, y);
        envelope(sh, leftY);
        round(y); round(leftY);
        for (int i = 0; i < n; i++) {
            y[i] += LIFT; leftY[i] += LIFT;
            // Both rails share one height, taken from the highest of centre and rail surfaces.
            rightY[i] = leftY[i];
        }
    }

    private double[] shifts(Sweep probe, double[] surf) {
        double[] odd = new double[n];
        // At each magnitude the positive side is tried first. If no shift up to HALF clears the
        // pair, the shift stays 0.
        for (int i = 0; i < n; i++) if (!pairClear(probe, i, 0, surf[i])) {
            // smallest shift, trying each side in turn, that clears both rails
            for (double mag = SHIFT_STEP; mag <= HALF + 1e-9; mag += SHIFT_STEP) {
                if (pairClear(probe, i, mag, surf[i])) { odd[i] = mag; break; }
                if (pairClear(probe, i, -mag, surf[i])) { odd[i] = -mag; break; }
            }
        }
        // spread each shift to its neighbours by keeping the largest magnitude nearby
        double[] big = new double[n];
        for (int i = 0; i < n; i++) {
            double m = odd[i];
            for (int j = Math.max(0, i - ROUND); j <= Math.min(n - 1, i + ROUND); j++) {
                // Only a strictly larger magnitude replaces the current one, so the sign of the
                // first largest shift wins.
                if (Math.abs(odd[j]) > Math.abs(m)) m = odd[j];
            }
            big[i] = m;
        }
        // then average over five samples so the shift changes gradually
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            int w = Math.min(2, Math.min(i, n - 1 - i));
            double s = 0;
            for (int j = i - w; j <= i + w; j++) s += big[j];
            out[i] = s / (2 * w + 1);
        }
        return out;
    }

    private boolean pairClear(Sweep probe, int i, double odd, double surf) {
        for (int side = -1; side <= 1; side += 2) {
            double o = side * HALF + odd;
            if (!probe.clear(x[i] + ax[i] * o, z[i] + az[i] * o, 0.06, surf + 0.6, surf + 1.5)) return false;
        }
        return true;
    }

    // highest surface, fluid levels included, under a small square around (px,pz), scanning each
    // column from just above hd down to three blocks below it; hd when nothing is found
    static double surface(View view, double px, double pz, double hd) {
        double half = 0.04;
        double h = hd + 0.6;
        double floor = hd - 3.0;
        // The -1e-9 keeps a square edge lying exactly on a block boundary out of the next column.
        int iMinX = (int) Math.floor(px - half), iMaxX = (int) Math.floor(px + half - 1e-9);
        int iMinZ = (int) Math.floor(pz - half), iMaxZ = (int) Math.floor(pz + half - 1e-9);
        int yLo = (int) Math.floor(floor), yHi = (int) Math.floor(h);
        double best = Double.NaN;
        for (int ix = iMinX; ix <= iMaxX; ix++) for (int iz = iMinZ; iz <= iMaxZ; iz++) {
            for (int y = yHi; y >= yLo; y--) {
                Kind k = view.block(ix, y, iz);
                // unknown blocks end the scan of this column
                if (k == Palette.UNKNOWN) break;
                double t = k.topWithin(px - half - ix, px + half - ix,
                    pz - half - iz, pz + half - iz, h - y);
                // a drawn top at or below the scan top counts as well
                if (!Float.isNaN(k.drawnTop) && k.drawnTop <= h - y + 1e-9)
                    t = Double.isNaN(t) ? k.drawnTop : Math.max(t, k.drawnTop);
                double s = Double.isNaN(t) ? Double.NaN : y + t;
                // fluids: follow the fluid up (at most 8 blocks) and use the top cell's level
                int liquid = k.flags & (Kind.WATER | Kind.LAVA);
                if (liquid != 0) {
                    // This climbs through cells that share the water or lava bit, at most 8 cells
                    // above y.
                    int ws = y;
                    while (ws < y + 8 && (view.block(ix, ws + 1, iz).flags & liquid) != 0) ws++;
                    float fhb = view.block(ix, ws, iz).info.fluidHeight;
                    // A level that is not positive counts as 8/9 of a block.
                    double ws2 = ws + (fhb > 0 ? fhb : 8.0 / 9.0);
                    s = Double.isNaN(s) ? ws2 : Math.max(s, ws2);
                }
                // The first hit going down ends the column, so lower surfaces in the same column
                // are ignored.
                if (!Double.isNaN(s) && s >= floor) { if (Double.isNaN(best) || s > best) best = s; break; }
            }
        }
        return Double.isNaN(best) ? hd : best;
    }

    // upper envelope of the heights: each sample is raised to any nearby height minus
    // SLOPE times the distance along the path
    private void envelope(double[] h, double[] out) {
        int reach = (int) Math.ceil(WINDOW);
        for (int i = 0; i < n; i++) {
            double best = h[i];
            for (int j = Math.max(0, i - reach); j <= Math.min(n - 1, i + reach); j++) {
                // For example, a neighbour 0.5 higher and 0.25 further along raises this sample by
                // 0.25. Because j = i is included, no output is below its input.
                double v = h[j] - SLOPE * Math.abs(along[i] - along[j]);
                if (v > best) best = v;
            }
            out[i] = best;
        }
    }

    // local maximum over nearby samples, then three passes of a 1-2-1 blur
    private void round(double[] h) {
        // Paths shorter than ROUND samples keep their heights unrounded.
        if (n < ROUND) return;
        double[] a = new double[n], b = new double[n];
        for (int i = 0; i < n; i++) {
            double m = h[i];
            for (int j = Math.max(0, i - ROUND); j <= Math.min(n - 1, i + ROUND); j++) m = Math.max(m, h[j]);
            a[i] = m;
        }
        for (int pass = 0; pass < 3; pass++) {
            // The three blur passes reach no further than the ROUND maximum, so rounding never
            // lowers a height.
            for (int i = 0; i < n; i++) b[i] = (a[Math.max(0, i - 1)] + 2 * a[i] + a[Math.min(n - 1, i + 1)]) / 4;
            double[] t = a; a = b; b = t;
        }
        System.arraycopy(a, 0, h, 0, n);
    }

    int nearest(double px, double pz, int hint, double[] out) {
        if (n < 2) { out[0] = 0; return 0; }
        // hi stops at n - 2 because each index i is the segment from i to i + 1. A negative hint
        // searches everything.
        int lo = Math.max(0, hint - 40), hi = Math.min(n - 2, hint + 40);
        if (hint < 0) { lo = 0; hi = n - 2; }
        int best = lo; double bd = Double.MAX_VALUE, bt = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = lo; i <= hi; i++) {
                double dx = x[i + 1] - x[i], dz = z[i + 1] - z[i];
                double len2 = dx * dx + dz * dz;
                // A zero-length segment projects onto its start.
                double t = len2 < 1e-12 ? 0 : Math.max(0, Math.min(1, ((px - x[i]) * dx + (pz - z[i]) * dz) / len2));
                double qx = x[i] + dx * t - px, qz = z[i] + dz * t - pz;
                double d = qx * qx + qz * qz;
                if (d < bd) { bd = d; best = i; bt = t; }
            }
            // search the whole path only when nothing within 3 blocks was found near the hint
            if (bd < 9 || (lo == 0 && hi == n - 2)) break;
            // Distances are squared, so the threshold 9 means 3 blocks.
            lo = 0; hi = n - 2;   // global fallback, once
        }
        // This interpolates the distance travelled along the path. For example, t = 0.5 between
        // 2.0 and 2.25 gives 2.125.
        out[0] = along[best] + (along[best + 1] - along[best]) * bt;
        return best;
    }

}
