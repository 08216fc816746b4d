package ai.rrw.kine.walk;

import java.util.Arrays;

/**
 * Per-node cost-to-reach along a solved plan, so a caller can ask how many ticks remain
 * from wherever the body actually is rather than from the node it is approaching.
 */
public final class TimeProfile {

    final double[] x, z, ticks, footBlocks;
    final int n;

    /**
     * Planar distance from the last node to the goal, for plans that end via an exit or
     * partially. Zero for an ordinary plan.
     */
    public final double beyondBlocks;

    /**
     * The per-block rate used for moves with no graph edge: the sprint rate when sprinting
     * is allowed, the walking rate otherwise.
     */
    public final double flatRate;

    /**
     * The rate the search priced the plan at, or {@link #flatRate} when it reported no usable
     * one.
     */
    public final double lineRate;

    /** The time-only cost model's no-sprint factor. */
    public final double noSprintFactor;

    /** Whether the plan was priced with sprinting allowed. */
    public final boolean sprinted;

    /** Straight-line distance from the first node to the last. */
    public final double straight;

    /** Ticks from the first node to the end of the plan. */
    public final double total;

    private TimeProfile(double[] x, double[] z, double[] ticks, double[] footBlocks,
            double beyondBlocks, double flatRate, double lineRate, double noSprintFactor,
            boolean sprinted) {
        this.lineRate = lineRate;
        this.sprinted = sprinted;
        this.x = x; this.z = z; this.ticks = ticks; this.footBlocks = footBlocks;
        this.n = x.length;
        this.beyondBlocks = beyondBlocks;
        this.flatRate = flatRate;
        this.noSprintFactor = noSprintFactor;
        // Uses only the endpoints, which alongChord never moves.
        this.straight = n == 0 ? 0 : Math.hypot(x[n - 1] - x[0], z[n - 1] - z[0]);
        // ticks[0] already includes any turn penalties and, in a withAfter copy, afterTicks.
        this.total = n == 0 ? 0 : ticks[0];
    }

    /**
     * A copy with {@code afterTicks} added to every node's remaining ticks, recording what
     * follows the plan's last node.
     */
    TimeProfile withAfter(double afterTicks, double afterBlocks) {
        // Only ticks are copied. x, z and footBlocks are shared with this profile, and foot blocks
        // are not shifted by afterBlocks.
        double[] t = new double[n];
        for (int i = 0; i < n; i++) t[i] = ticks[i] + afterTicks;
        TimeProfile p = new TimeProfile(x, z, t, footBlocks, beyondBlocks, flatRate, lineRate,
                noSprintFactor, sprinted);
        // These are plain public fields set after construction. They stay 0 on profiles built by
        // of.
        p.afterBlocks = afterBlocks;
        p.afterTicks = afterTicks;
        return p;
    }
    public double afterBlocks, afterTicks;

    public static TimeProfile of(View v, Costs costs, boolean canSprint, boolean gaps,
            boolean glides, PathSearch.Result r, Route route, int goalX, int goalZ) {
        Costs t = costs.timeOnly();
        Graph g = new Graph(v, t);
        g.canSprint = canSprint;
        g.gaps = gaps;
        g.glides = glides;
        g.looseOf(r);
        g.doors = Graph.doorsOn;

        int n = r.path.length;
        double[] x = new double[n], z = new double[n], ticks = new double[n], foot = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = View.nodeX(r.path[i]) + 0.5;
            z[i] = View.nodeZ(r.path[i]) + 0.5;
        }

        // Straight runs are scaled down by how much shorter the route is than its grid length.
        double straighten = route != null && route.gridLength > 1e-6
                ? Math.min(1.0, route.length / route.gridLength)
                : 1.0;
        // Per-move factors scaling swim runs down to their straight-line length.
        double[] swimStraighten = swimStraighten(r, x, z);

        // Walks backward from the last node, whose ticks and foot blocks stay 0, so each node ends
        // up holding the cost from itself to the end of the plan. moves[i + 1] is the move that
        // enters node i + 1.
        for (int i = n - 2; i >= 0; i--) {
            g.expand(r.path[i]);
            double best = Double.NaN;
            for (int e = 0; e < g.n; e++) {
                // Several edges can reach the same node, so the cheapest one is kept.
                if (g.to[e] == r.path[i + 1] && (Double.isNaN(best) || g.cost[e] < best)) best = g.cost[e];
            }
            // Fall back to a straight walk when no edge leads to the next node.
            double len = Math.hypot(x[i + 1] - x[i], z[i + 1] - z[i]);
            if (Double.isNaN(best)) best = len * (canSprint ? t.sprint : t.noSprint);
            int mv = r.moves[i + 1];
            if (mv == Route.WALK || mv == Route.WADE) best *= straighten; // a straight run
            else if (mv == Route.SWIM) best *= swimStraighten[i]; // a swim run
            ticks[i] = ticks[i + 1] + best;
            // Only these move codes add their planar length to the foot-block total. The others
            // add nothing.
            boolean onFoot = mv == Route.WALK || mv == Route.JUMP || mv == Route.DROP || mv == Route.GAP
                || mv == Route.LOOSE || mv == Route.OPEN || mv == Route.CLIMB_OFF;
            foot[i] = foot[i + 1] + (onFoot ? len : 0);
        }

        // Charge each route corner's turn penalty to the nearest path node, and carry it back
        // to every node before it.
        if (t.turn > 0 && route != null && n > 1) {
            double[] add = new double[n];
            // Corners are matched in route order, so each corner's nearest node is searched only
            // at or after the previous corner's node.
            int hint = 0;
            for (int k = 1; k + 1 < route.n; k++) {
                double ax = route.x[k] - route.x[k - 1], az = route.z[k] - route.z[k - 1];
                double bx = route.x[k + 1] - route.x[k], bz = route.z[k + 1] - route.z[k];
                double la = Math.hypot(ax, az), lb = Math.hypot(bx, bz);
                if (la < 1e-6 || lb < 1e-6) continue;
                // Clamped because rounding can push the ratio just past ±1, and acos would then
                // return NaN.
                double cos = Math.max(-1.0, Math.min(1.0, (ax * bx + az * bz) / (la * lb)));
                double deg = Math.toDegrees(Math.acos(cos));
                // Nearest node, searching forward from the previous corner's.
                int best = hint;
                double bestD = Double.MAX_VALUE;
                for (int i = hint; i < n; i++) {
                    double d = Math.hypot(x[i] - route.x[k], z[i] - route.z[k]);
                    if (d < bestD) { bestD = d; best = i; }
                }
                hint = best;
                // The penalty scales with the angle. A 90° corner adds t.turn, and a 45° corner
                // adds half of it.
                add[best] += t.turn * deg / 90.0;
            }
            // A suffix sum, so every node at or before a corner pays that corner's penalty.
            double run = 0;
            for (int i = n - 1; i >= 0; i--) {
                run += add[i];
                ticks[i] += run;
            }
        }

        // Lay the nodes of straightened swim runs, and those between route waypoints, along
        // their chords.
        int[] at = route == null ? null : Replay.waypointsOnPath(route, x, z, n);
        // This runs after ticks and foot blocks are priced, so those use the unmoved grid
        // positions. Endpoints never move, so straight and beyond are unaffected.
        for (int i0 = 0; i0 < n - 1; ) {
            if (r.moves[i0 + 1] != Route.SWIM || swimStraighten[i0] >= 1.0) { i0++; continue; }
            int j0 = i0;
            while (j0 < n - 1 && r.moves[j0 + 1] == Route.SWIM && swimStraighten[j0] < 1.0) j0++;
            alongChord(x, z, i0, j0);
            i0 = j0;
        }
        if (at != null) for (int k = 1; k < at.length; k++)
            if (at[k] - at[k - 1] > 1) alongChord(x, z, at[k - 1], at[k]);

        double beyond = 0;
        if ((r.viaExit || r.partial) && n > 0) beyond = Math.hypot(goalX + 0.5 - x[n - 1], goalZ + 0.5 - z[n - 1]);

        double flat = canSprint ? t.sprint : t.noSprint;
        // NaN, infinite, zero or negative rates fall back to the flat rate.
        double line = Double.isFinite(r.lineRate) && r.lineRate > 0 ? r.lineRate : flat;
        return new TimeProfile(x, z, ticks, foot, beyond, flat, line, t.noSprintFactor, canSprint);
    }

    /**
     * Moves the nodes strictly between {@code from} and {@code to} onto the straight line
     * between them, keeping each one's fraction of the distance along the original polyline.
     */
    static void alongChord(double[] x, double[] z, int from, int to) {
        // Two nodes fewer than 2 apart have nothing between them to move.
        if (to - from < 2) return; // no interior nodes
        double[] cum = new double[to - from + 1];
        double total = 0;
        for (int k = from + 1; k <= to; k++) {
            total += Math.hypot(x[k] - x[k - 1], z[k] - z[k - 1]);
            cum[k - from] = total;
        }
        // A zero-length polyline would divide by zero, so it is left unchanged.
        if (total < 1e-9) return;
        double ax = x[from], az = z[from], bx = x[to], bz = z[to];
        for (int k = from + 1; k < to; k++) {
            // Example: (0,0),(1,0),(1,1) with from 0 and to 2 gives a total of 2 and f = 0.5, so
            // the middle node moves to (0.5,0.5).
            double f = cum[k - from] / total;
            x[k] = ax + (bx - ax) * f;
            z[k] = az + (bz - az) * f;
        }
    }
    /**
     * Per move, the factor scaling a swim run from its grid length down to its straight-line
     * length, when the run's length matches its grid or octile length; 1 otherwise.
     */
    static double[] swimStraighten(PathSearch.Result r, double[] x, double[] z) {
        int n = r.path.length;
        // f[k] belongs to the move from node k to node k + 1.
        double[] f = new double[Math.max(0, n - 1)];
        Arrays.fill(f, 1.0);
        for (int i = 0; i < n - 1; ) {
            if (r.moves[i + 1] != Route.SWIM) { i++; continue; }
            int j = i;
            double len = 0;
            while (j < n - 1 && r.moves[j + 1] == Route.SWIM) {
                len += Math.hypot(x[j + 1] - x[j], z[j + 1] - z[j]);
                j++;
            }
            double dx = x[j] - x[i], dz = z[j] - z[i];
            double straight = Math.hypot(dx, dz);
            // The run's displacement is rounded to whole blocks before its grid and octile lengths
            // are taken.
            int ix = (int) Math.round(dx), iz = (int) Math.round(dz);
            for (double grid : new double[]{ PathSearch.gridLength(ix, iz), PathSearch.octileLength(ix, iz) })
                if (grid > 1e-6 && Math.abs(len - grid) <= 0.01 * grid + 1e-6) {
                    // Example: a run 5 blocks apart in a straight line whose matched length is 7
                    // gets a factor of 5/7 ≈ 0.714 on each of its moves.
                    for (int k = i; k < j; k++) f[k] = straight / grid;
                    break;
                }
            // Resumes at the run's last node, which can start the next run.
            i = j;
        }
        return f;
    }

    /**
     * Parametric position of a point on the plan: a node index plus its fraction toward the
     * next. {@code hint} is where the caller was last, so only a window around it is searched.
     */
    public double locate(double px, double pz, double hint) {
        if (n == 0) return -1;
        if (n == 1) return 0;
        final int from, to;
        // Any hint of 0 or more is truncated to its segment index.
        int h = hint < 0 ? 0 : (int) hint;
        from = Math.max(0, h - 4);
        // The window reaches 4 segments behind and 48 ahead. It stops at n - 2 because segment i
        // also reads node i + 1.
        to = Math.min(n - 2, h + 48);
        // Without a hint, search the whole plan.
        int lo = hint < 0 ? 0 : from, hi = hint < 0 ? n - 2 : to;
        double bestD = Double.MAX_VALUE, best = 0;
        for (int i = lo; i <= hi; i++) {
            double sx = x[i], sz = z[i];
            double lx = x[i + 1] - sx, lz = z[i + 1] - sz;
            double len2 = lx * lx + lz * lz;
            // The projection is clamped to the segment. A zero-length segment projects onto its
            // start.
            double t = len2 < 1e-9 ? 0 : Math.max(0, Math.min(1, ((px - sx) * lx + (pz - sz) * lz) / len2));
            double d = Math.hypot(px - (sx + lx * t), pz - (sz + lz * t));
            // Only a strictly closer segment replaces the best, so the earliest segment wins ties.
            // The fraction is capped below 1 so that floor(result) stays on the chosen segment.
            if (d < bestD - 1e-9) { bestD = d; best = i + Math.min(t, 0.999999); }
        }
        return best;
    }

    /** Ticks left to the goal from parametric position {@code at}. */
    public double ticksLeft(double at) {
        if (n == 0) return 0;
        int k = (int) Math.floor(at);
        if (k >= n - 1) return ticks[n - 1];
        double t = at - k;
        // Linear between nodes. Example: ticks[3] = 10 and ticks[4] = 6 give 9 at 3.25.
        return ticks[k] - t * (ticks[k] - ticks[k + 1]);
    }

    /** Blocks walked on foot left to the goal from parametric position {@code at}. */
    public double footLeft(double at) {
        if (n == 0) return 0;
        int k = (int) Math.floor(at);
        if (k >= n - 1) return 0;
        double t = at - k;
        return footBlocks[k] - t * (footBlocks[k] - footBlocks[k + 1]);
    }

    public int size() { return n; }
}
