package ai.rrw.kine.walk;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a grid path into a route a walking frame would actually take.
 *
 * Two moves:
 *  - Straighten: replace a chain of waypoints of one kind of move with one
 *    straight line when the end can be reached directly.
 *  - Chamfer: where the path bends, cut the corner off with a flat facet
 *    between points pushed out from the corner along both edges.
 *
 * A cut is only kept when its legs can be walked, waded or swum, so cutting
 * never invents a surface or asks for a move this frame cannot make.
 */
final class Tighten {
    static final int LOOK = 64;                                       // how far ahead a pull looks
    static final double[] CHAMFER = {0.5, 0.35, 0.22, 0.12};          // fractions of each edge tried when cutting a corner
    static final int CHAMFER_PASSES = 2;                              // rounds of chamfer and re-pull

    private final View view;
    private final Costs costs;
    private final Sweep sweep;
    private int checks = 0;
    private double wadeH;                                             // floor height where the last wade check ended
    Tighten(View view, Costs costs, double margin, boolean canSprint) {
        this.view = view; this.costs = costs;
        sweep = new Sweep(view, costs, margin);
        sweep.canSprint = canSprint;
    }

    private static int runKind(int move) {
        if (move == Route.WALK || move == Route.DROP) return Route.WALK; // walking and stepping are one surface
        if (move == Route.SWIM) return Route.SWIM;                    // swimming
        if (move == Route.WADE) return Route.WADE;                    // wading
        return -1;                                                   // anything else is kept as its own step
    }

    /** Build the geometry-faithful Route from a raw search result. */
    Route route(PathSearch.Result r, int goalX, int goalZ) {
        long t0 = System.nanoTime();
        int n = r.path.length;
        double[] px = new double[n], py = new double[n], pz = new double[n];
        for (int k = 0; k < n; k++) {
            long key = r.path[k];
            px[k] = View.nodeX(key) + 0.5; pz[k] = View.nodeZ(key) + 0.5;
            ChunkFloors c = view.chunk(View.nodeX(key), View.nodeZ(key));
            py[k] = c.h(view.index(key));                              // floor height of the node
        }

        List<double[]> pts = new ArrayList<>();
        // The start point carries Route.START, as in straight().
        pts.add(new double[]{px[0], py[0], pz[0], Route.START});
        int k = 0;
        while (k < n - 1) {
            int kind = runKind(r.moves[k + 1]);
            // A node of another kind is added alone, with its own move.
            if (kind < 0) {
                pts.add(new double[]{px[k + 1], py[k + 1], pz[k + 1], r.moves[k + 1]});
                k++; continue;
            }
            // a walking, swimming or wading run: pull it straight, then chamfer its corners
            int e = k + 1;
            while (e + 1 < n && runKind(r.moves[e + 1]) == kind) e++;
            // The run starts at node k, the node before the first move of this kind.
            List<double[]> run = pull(kind, px, py, pz, r.moves, k, e);
            for (int pass = 0; pass < CHAMFER_PASSES; pass++) {
                int before = run.size();
                double len0 = length(run);
                run = repull(kind, chamfer(kind, run));
                // Stop once a pass neither drops a point nor shortens the run by at least 0.001
                // blocks; otherwise chamfer again, up to CHAMFER_PASSES rounds.
                if (run.size() == before && length(run) > len0 - 1e-3) break;   // facets stopped shortening
            }
            // Index 0 of the run is node k, which is already the last point in pts, so it is
            // skipped to avoid a duplicate.
            for (int i = 1; i < run.size(); i++) pts.add(run.get(i));
            k = e;
        }

        int m = pts.size();
        double[] x = new double[m], y = new double[m], z = new double[m];
        byte[] mv = new byte[m];
        for (int i = 0; i < m; i++) {
            double[] p = pts.get(i);
            x[i] = p[0]; y[i] = p[1]; z[i] = p[2]; mv[i] = (byte) p[3];
        }
        Route route = new Route(x, y, z, mv, m, r.viaExit, goalX, goalZ);
        route.gridCost = r.cost;
        // Grid length is measured over the raw node centres, before any tightening.
        for (int i = 1; i < n; i++) route.gridLength += Math.hypot(px[i] - px[i - 1], pz[i] - pz[i - 1]);
        route.straightLength = Math.hypot(px[n - 1] - px[0], pz[n - 1] - pz[0]);
        groundAndTime(route);
        route.checks = checks;
        route.tightenNanos = System.nanoTime() - t0;
        return route;
    }

    /** Replace each greedy stretch of a single-kind run with one straight line when its end can be reached directly. */
    private List<double[]> pull(int kind, double[] px, double[] py, double[] pz, byte[] moves, int s, int e) {
        List<double[]> out = new ArrayList<>();
        out.add(new double[]{px[s], py[s], pz[s], Route.START});
        for (int i = s; i < e; ) {
            int j = Math.min(e, i + LOOK);
            boolean ok = false;
            while (j > i) {
                if (reaches(kind, px[i], py[i], pz[i], px[j], py[j], pz[j])) { ok = true; break; }
                // If even the next node cannot be reached directly, it is taken as it stands, so
                // the loop always advances.
                if (j == i + 1) break;
                j--;
            }
            // A direct reach is marked with the run kind; an unreached next node keeps its own
            // original move.
            out.add(new double[]{px[j], py[j], pz[j], ok ? kind : moves[j]});
            i = j;
        }
        return out;
    }

    /** A stretch that checks out: the sweep walks it and ends at the target's height. */
    private boolean walks(double ax, double ay, double az, double bx, double by, double bz) {
        checks++;
        // sweep.walk is not given by, so this check keeps a stretch from ending on a different
        // floor of the same column.
        return sweep.walk(ax, ay, az, bx, bz) && Math.abs(sweep.endH - by) < 0.05;
    }

    /** Does a stretch stay valid in a frame of this kind? */
    private boolean reaches(int kind, double ax, double ay, double az, double bx, double by, double bz) {
        if (kind == Route.SWIM) return swims(ax, ay, az, bx, bz);
        // A wade must also end within 0.05 of the target's floor height.
        if (kind == Route.WADE) return wades(ax, ay, az, bx, bz) && Math.abs(wadeH - by) < 0.05;
        return walks(ax, ay, az, bx, by, bz);
    }

    /** Can the body wade from a to b, following the floor? Leaves the end floor height in wadeH. */
    private boolean wades(double ax, double ay, double az, double bx, double bz) {
        checks++;
        double len = Math.hypot(bx - ax, bz - az);
        // Samples every 0.1 blocks, and at least once, so a zero-length stretch still checks its
        // end. Example: len 2.35 gives 24 steps and 25 samples.
        int steps = Math.max(1, (int) Math.ceil(len / 0.1));
        // The body half-width plus margin, less 1e-6, so an edge that lands exactly on a cell
        // boundary does not count the next cell. With x = 5.5 and margin 0.2, x + r is just under
        // 6, so cell 6 is not touched.
        double r = 0.3 + sweep.margin - 1e-6;
        double h = ay;
        int lx0 = Integer.MIN_VALUE, lx1 = 0, lz0 = 0, lz1 = 0;
        double lh = Double.NaN;
        for (int s = 0; s <= steps; s++) {
            double t = s / (double) steps;
            double x = ax + (bx - ax) * t, z = az + (bz - az) * t;
            // The floor is found relative to the previous sample's height, so a wade follows steps
            // of up to 0.6 but never jumps floors.
            double f = wadeFloor((int) Math.floor(x), (int) Math.floor(z), h);
            if (Double.isNaN(f)) return false;
            h = f;
            int x0 = (int) Math.floor(x - r), x1 = (int) Math.floor(x + r);   // cells the wade actually touches
            int z0 = (int) Math.floor(z - r), z1 = (int) Math.floor(z + r);
            // The footprint and height have not changed, so the cells already passed need no
            // second check.
            if (x0 == lx0 && x1 == lx1 && z0 == lz0 && z1 == lz1 && h == lh) continue;
            lx0 = x0; lx1 = x1; lz0 = z0; lz1 = z1; lh = h;
            for (int cx = x0; cx <= x1; cx++)
                for (int cz = z0; cz <= z1; cz++)
                    if (Double.isNaN(wadeFloor(cx, cz, h))) return false;
        }
        wadeH = h;
        return true;
    }

    private double wadeFloor(int x, int z, double h) {
        ChunkFloors c = view.chunk(x, z);
        if (c == null) return Double.NaN;
        int lx = x & 15, lz = z & 15, n = c.count(lx, lz);
        for (int i = 0; i < n; i++) {
            int idx = c.index(lx, lz, i);
            if (c.type(idx) != 0 || !Graph.plain(c, idx)) continue;
            float fh = c.h(idx);
            if (Math.abs(fh - h) > 0.6 + 1e-5) continue;
            double top = Math.max(fh, h);
            if (c.clearTop(idx) < top + 1.8 - 0.0001) continue;
            // A hazard ends the search for this cell at once, without trying the remaining floors.
            if (view.hazardIn(x, z, (int) Math.floor(fh - 1e-4), (int) Math.floor(top + 1.8 - 1e-4)))
                return Double.NaN;
            return fh;
        }
        return Double.NaN;
    }

    /** Does a stretch stay in the water? Every cell touched along it is open water at the swimming level. */
    private boolean swims(double ax, double ay, double az, double bx, double bz) {
        checks++;
        double len = Math.hypot(bx - ax, bz - az);
        int steps = Math.max(1, (int) Math.ceil(len / 0.1));
        double r = 0.3 + sweep.margin - 1e-6;
        int lx0 = Integer.MIN_VALUE, lx1 = 0, lz0 = 0, lz1 = 0;
        for (int s = 0; s <= steps; s++) {
            double t = s / (double) steps;
            double x = ax + (bx - ax) * t, z = az + (bz - az) * t;
            int x0 = (int) Math.floor(x - r), x1 = (int) Math.floor(x + r);
            int z0 = (int) Math.floor(z - r), z1 = (int) Math.floor(z + r);
            if (x0 == lx0 && x1 == lx1 && z0 == lz0 && z1 == lz1) continue;
            lx0 = x0; lx1 = x1; lz0 = z0; lz1 = z1;
            for (int cx = x0; cx <= x1; cx++)
                for (int cz = z0; cz <= z1; cz++)
                    if (!openWater(cx, cz, ay)) return false;
        }
        return true;
    }

    /** Is there an open-water floor at this level in the cell? */
    private boolean openWater(int x, int z, double top) {
        ChunkFloors c = view.chunk(x, z);
        if (c == null) return false;                                  // not loaded: not water
        int lx = x & 15, lz = z & 15, n = c.count(lx, lz);
        for (int i = 0; i < n; i++) {
            int idx = c.index(lx, lz, i);
            // The water level must match ay to within 1e-4, so a swim stretch stays at one level
            // from start to end.
            if (c.type(idx) == 1 && Math.abs(c.h(idx) - top) < 1e-4) return true;
        }
        return false;
    }

    /** Within a run, skip points when a later point of the same kind can be reached directly. */
    private List<double[]> repull(int kind, List<double[]> run) {
        List<double[]> out = new ArrayList<>();
        out.add(run.get(0));
        int n = run.size();
        for (int i = 0; i < n - 1; ) {
            int j = i + 1;
            if (run.get(j)[3] == kind) {
                // find how far this stretch of the same kind goes, then take the farthest point reachable directly
                int far = i + 1;
                while (far + 1 < n && run.get(far + 1)[3] == kind && far - i < Tighten.LOOK) far++;
                // The search stops above i + 1 because the neighbour is taken as it is anyway.
                for (int c = far; c > i + 1; c--) {
                    double[] a = run.get(i), b = run.get(c);
                    if (reaches(kind, a[0], a[1], a[2], b[0], b[1], b[2])) { j = c; break; }
                }
            }
            double[] p = run.get(j);
            // Only a point reached by skipping is relabelled with the run kind; a kept neighbour
            // keeps its move.
            out.add(j == i + 1 ? p : new double[]{p[0], p[1], p[2], kind});
            i = j;
        }
        return out;
    }
    private static double length(List<double[]> run) {
        double len = 0;
        for (int i = 1; i < run.size(); i++)
            len += Math.hypot(run.get(i)[0] - run.get(i - 1)[0], run.get(i)[2] - run.get(i - 1)[2]);
        return len;
    }

    private List<double[]> chamfer(int kind, List<double[]> run) {
        // Fewer than three points have no corner.
        if (run.size() < 3) return run;
        List<double[]> out = new ArrayList<>();
        out.add(run.get(0));
        for (int i = 1; i < run.size() - 1; i++) {
            // a is taken from out, not run, so after a cut corner the next corner measures its
            // edge from the facet end q.
            double[] a = out.get(out.size() - 1), b = run.get(i), c = run.get(i + 1);
            // A corner next to a point of another kind is kept unchanged.
            if (b[3] != kind || c[3] != kind) { out.add(b); continue; }
            double[] best = null, bestQ = null;
            // Fractions are tried largest first, and the first cut whose three legs all pass is
            // kept.
            for (double u : CHAMFER) {
                double[] p = along(b, a, u, kind), q = along(b, c, u, kind);
                if (p == null || q == null) continue;
                if (kind == Route.SWIM) {
                    if (!swims(a[0], a[1], a[2], p[0], p[2])) continue;
                    if (!swims(p[0], p[1], p[2], q[0], q[2])) continue;
                    if (!swims(q[0], q[1], q[2], c[0], c[2])) continue;
                } else if (kind == Route.WADE) {
                    // each leg is waded so the facet points take the floor height
                    if (!wades(a[0], a[1], a[2], p[0], p[2])) continue;
                    p[1] = wadeH;
                    if (!wades(p[0], p[1], p[2], q[0], q[2])) continue;
                    q[1] = wadeH;
                    if (!reaches(kind, q[0], q[1], q[2], c[0], c[1], c[2])) continue;
                } else {
                    // each leg is walked so the facet points take the swept height
                    if (!walksLeg(a, p)) continue;
                    p[1] = sweep.endH;
                    if (!walksLeg(p, q)) continue;
                    q[1] = sweep.endH;
                    if (!walks(q[0], q[1], q[2], c[0], c[1], c[2])) continue;
                }
                best = p; bestQ = q; break;
            }
            if (best != null) { out.add(best); out.add(bestQ); }
            else out.add(b);
        }
        out.add(run.get(run.size() - 1));
        return out;
    }
    private boolean walksLeg(double[] a, double[] p) {
        checks++; return sweep.walk(a[0], a[1], a[2], p[0], p[2]);
    }

    private static double[] along(double[] b, double[] a, double u, int kind) {
        double dx = a[0] - b[0], dz = a[2] - b[2];
        double len = Math.sqrt(dx * dx + dz * dz);
        // Example: a 4-block edge at u = 0.5 gives d = 2, while a 20-block edge gives min(10, 6) =
        // 6.
        double d = Math.min(len * u, 6.0);   // cut at most 6 blocks along the edge
        // This also covers a zero-length edge, since d is 0 and the method returns before dividing
        // by len.
        if (d < 0.25) return null;
        // The point keeps the corner's height; wade and walk cuts overwrite it, and swim cuts stay
        // at the corner's water level.
        return new double[]{b[0] + dx / len * d, b[1], b[2] + dz / len * d, kind};
    }

    // --- ground polyline and timing ---------

    /** A two-node route: just the sweep, no tightening. */
    Route straight(long a, long b, int goalX, int goalZ) {
        int n = 2;
        double[] x = {View.nodeX(a) + 0.5, View.nodeX(b) + 0.5};
        double[] z = {View.nodeZ(a) + 0.5, View.nodeZ(b) + 0.5};
        double[] y = {height(a), height(b)};
        Route r = new Route(x, y, z, new byte[]{Route.START, Route.WALK}, n, false, goalX, goalZ);
        r.straightLength = r.gridLength = Math.hypot(x[1] - x[0], z[1] - z[0]);
        groundAndTime(r);
        return r;
    }

    private double height(long key) {
        ChunkFloors ch = view.chunk(View.nodeX(key), View.nodeZ(key));
        return ch.h(view.index(key));
    }

    /** Ground polyline and estimated time, by sweeping each leg of the route. */
    private void groundAndTime(Route r) {
        List<float[]> g = new ArrayList<>();
        // Recording stays on only for the sweeps in this method.
        sweep.record = true;
        double time = 0, len = 0;
        g.add(new float[]{(float) r.x[0], (float) r.y[0], (float) r.z[0]});
        for (int i = 1; i < r.n; i++) {
            double seg = Math.hypot(r.x[i] - r.x[i - 1], r.z[i] - r.z[i - 1]);
            len += seg;
            // Only walking legs are swept. A failed sweep falls back to straight handling.
            if (r.move[i] != Route.WALK || !sweep.walk(r.x[i - 1], r.y[i - 1], r.z[i - 1], r.x[i], r.z[i])) {
                // legs the sweep does not walk stay straight; swims and wades get a point every half block
                if (r.move[i] == Route.SWIM || r.move[i] == Route.WADE) {
                    // Example: a 1.3-block leg gives k = 3, so 2 inner points.
                    int k = (int) Math.ceil(seg / 0.5);
                    double h = r.y[i - 1];
                    for (int s = 1; s < k; s++) {
                        double t = s / (double) k;
                        double x = r.x[i - 1] + (r.x[i] - r.x[i - 1]) * t;
                        double z = r.z[i - 1] + (r.z[i] - r.z[i - 1]) * t;
                        double y = r.y[i - 1] + (r.y[i] - r.y[i - 1]) * t;
                        if (r.move[i] == Route.WADE) {                 // a wade follows the floor
                            double f = wadeFloor((int) Math.floor(x), (int) Math.floor(z), h);
                            // Where no floor is found, the point keeps its straight-line height.
                            if (!Double.isNaN(f)) { h = f; y = f; }
                        }
                        g.add(new float[]{(float) x, (float) y, (float) z});
                    }
                }
                g.add(new float[]{(float) r.x[i], (float) r.y[i], (float) r.z[i]});
                // a wade costs by the wade rate; every other leg goes at a fixed speed
                time += r.move[i] == Route.WADE ? seg * costs.wade : seg / 0.2;
                continue;
            }
            // Sample 0 is the leg's start point, which is already in g.
            for (int s = 1; s < sweep.samples; s++)
                g.add(new float[]{(float) sweep.sx[s], (float) sweep.sh[s], (float) sweep.sz[s]});
            time += sweep.time;
        }
        sweep.record = false;
        // A 90° turn adds costs.turn and a reversal adds twice that. With no turn cost the loop is
        // skipped.
        for (int i = 1; i + 1 < r.n && costs.turn > 0; i++) {         // every heading change costs the turn
            double ax = r.x[i] - r.x[i - 1], az = r.z[i] - r.z[i - 1];
            double bx = r.x[i + 1] - r.x[i], bz = r.z[i + 1] - r.z[i];
            double la = Math.hypot(ax, az), lb = Math.hypot(bx, bz);
            // A zero-length leg has no heading.
            if (la < 1e-6 || lb < 1e-6) continue;
            // Rounding can push the ratio just past ±1, and acos would then return NaN.
            double cos = Math.max(-1, Math.min(1, (ax * bx + az * bz) / (la * lb)));
            time += costs.turn * Math.toDegrees(Math.acos(cos)) / 90;
        }
        r.gn = g.size();
        r.gx = new float[r.gn]; r.gy = new float[r.gn]; r.gz = new float[r.gn];
        for (int i = 0; i < r.gn; i++) { r.gx[i] = g.get(i)[0]; r.gy[i] = g.get(i)[1]; r.gz[i] = g.get(i)[2]; }
        r.length = len;
        r.time = time;
    }
}
