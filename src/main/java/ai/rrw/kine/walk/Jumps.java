package ai.rrw.kine.walk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Candidate jumps, enumerated once: each records the cells its flight band crosses and the cells
 *  of its run-up behind the take-off. */
final class Jumps {
    /**
     * Static tables only; nothing to instantiate.
     */
    private Jumps() {}

    /** One candidate jump: horizontal offset, height change and required run-up. */
    static final class Jump {
        final int dx, dz, dh;
        /** Horizontal length of the jump. */
        final double length;
        /** Cells the flight band crosses, as (x, z) pairs; take-off and landing cells excluded. */
        final int[] over;
        /** Cells the run-up band crosses behind the take-off, as (x, z) pairs. Empty when no
         *  run-up is needed. */
        final int[] runway;
        final int runUp;
        Jump(int dx, int dz, int dh, int runUp) {
            this.dx = dx; this.dz = dz; this.dh = dh; this.runUp = runUp;
            length = Math.hypot(dx, dz);
            // Flight band runs from take-off centre to landing centre, in cells relative to the
            // take-off cell (0, 0).
            over = band(0.5, 0.5, dx + 0.5, dz + 0.5, dx, dz);
            // length is at least 2 because every table major is 2 or more, so the unit direction
            // never divides by zero.
            double ux = dx / length, uz = dz / length;
            // The run-up band runs from the take-off centre backwards, against the jump direction.
            runway = runUp == 0 ? new int[0] : band(0.5, 0.5, 0.5 - ux * (runUp + 0.3),
                0.5 - uz * (runUp + 0.3), dx, dz);
        }
    }

    // (major, minor, dh, runUp): mirrored and swapped into every orientation below.
    static final int[][] TABLE = {
            {2, 0, -1, 0}, {2, 1, -1, 0}, {2, 2, -1, 0},
            {3, 0, -1, 0}, {3, 1, -1, 0}, {3, 2, -1, 0},
            {4, 0, -1, 0}, {4, 1, -1, 0}, {3, 3, -1, 0}, {4, 2, -1, 0},
            {4, 3, -1, 0}, {5, 0, -1, 0}, {5, 1, -1, 1}, {5, 2, -1, 1},
            {4, 4, -1, 1}, {5, 3, -1, 1},
            {2, 0, 0, 0}, {2, 1, 0, 0}, {2, 2, 0, 0}, {3, 0, 0, 0}, {3, 1, 0, 0}, {3, 2, 0, 0},
            {4, 0, 0, 0}, {4, 1, 0, 0}, {3, 3, 0, 0}, {4, 2, 0, 0}, {4, 3, 0, 1},
            {5, 0, 0, 1}, {5, 1, 0, 1}, {5, 2, 0, 2}, {4, 4, 0, 2},
            {2, 0, 1, 0}, {2, 1, 1, 0}, {2, 2, 1, 0}, {3, 0, 1, 0}, {3, 1, 1, 0}, {3, 2, 1, 0},
            {4, 0, 1, 1}, {4, 1, 1, 1}, {3, 3, 1, 1}, {4, 2, 1, 2}
    };

    /** Jump signatures ([major, minor, dh]) that count as walkable. */
    static final int[][] WALKABLE = {
            {2, 0, -1}, {2, 1, -1}, {2, 2, -1},
            {3, 0, -1}, {3, 1, -1}, {3, 2, -1},
            {2, 0, 0}, {2, 1, 0}, {2, 2, 0}, {3, 0, 0}, {3, 1, 0}, {3, 2, 0},
            {2, 0, 1}, {2, 1, 1}, {2, 2, 1}
    };
    /**
     * Half-width, so bands are 0.9 cells wide.
     */
    static final double BAND = 0.45;

    /**
     * Compares absolute major and minor, so every mirrored or swapped orientation of a signature
     * matches one row.
     */
    static boolean walkable(Jump j) {
        int ax = Math.abs(j.dx), az = Math.abs(j.dz);
        int major = Math.max(ax, az), minor = Math.min(ax, az);
        for (int[] w : WALKABLE) if (w[0] == major && w[1] == minor && w[2] == j.dh) return true;
        return false;
    }

    /**
     * Keyed by the first cell the flight band reaches; insertion order follows TABLE order.
     */
    static final Map<Long, List<Jump>> BY_FIRST = new LinkedHashMap<>();
    static final List<Jump> ALL = new ArrayList<>();

    /** Cells a band of half-width BAND crosses from (ax,az) to (bx,bz), as (x, z) pairs in the
     *  order first reached; the origin cell and (lx,lz) are skipped. */
    static int[] band(double ax, double az, double bx, double bz, int lx, int lz) {
        double len = Math.hypot(bx - ax, bz - az);
        // A zero-length band gets a zero direction, so every sample lands on the start point.
        double ux = len < 1e-9 ? 0 : (bx - ax) / len, uz = len < 1e-9 ? 0 : (bz - az) / len;
        LinkedHashSet<Long> cols = new LinkedHashSet<>();
        // Steps of 0.05 along and BAND/4 across give 9 samples across the band; the 1e-9 slack
        // keeps both ends despite float drift.
        for (double t = 0; t <= len + 1e-9; t += 0.05)
            for (double q = -BAND; q <= BAND + 1e-9; q += BAND / 4) {
                double x = ax + ux * t - uz * q;
                double z = az + uz * t + ux * q;
                int cx = (int) Math.floor(x), cz = (int) Math.floor(z);
                if ((cx == 0 && cz == 0) || (cx == lx && cz == lz)) continue;
                cols.add(View.key(cx, cz));
            }
        int[] out = new int[cols.size() * 2];
        int k = 0;
        // Decodes each key as x from the high 32 bits and z from the low 32.
        for (long col : cols) { out[k++] = (int) (col >> 32); out[k++] = (int) col; }
        return out;
    }

    static {
        Set<String> seen = new HashSet<>();
        for (int[] t : TABLE) {
            // Four sign pairs times two axis orders give up to eight orientations per row.
            for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2) {
                for (int swap = 0; swap <= 1; swap++) {
                    int dx = (swap == 0 ? t[0] : t[1]) * sx;
                    int dz = (swap == 0 ? t[1] : t[0]) * sz;
                    // Drops repeats: a zero minor makes its sign irrelevant, and equal major and
                    // minor make the swap identical, so {2,0} yields four jumps and {2,1} eight.
                    if (!seen.add(dx + "," + dz + "," + t[2])) continue;
                    Jump j = new Jump(dx, dz, t[2], t[3]);
                    // A jump whose band crosses no intermediate cell has no key for BY_FIRST and
                    // is not kept.
                    if (j.over.length == 0) continue;
                    ALL.add(j);
                    BY_FIRST.computeIfAbsent(View.key(j.over[0], j.over[1]), k -> new ArrayList<>()).add(j);
                }
            }
        }
    }
}
