/*
 * Runs walk planning on a single daemon worker thread: the client submits an Ask, polls take()
 * until the Future is done, and gets the Plan exactly once. A plan tries a swept straight line
 * first, then the grid search. If neither reaches the goal nor an exit and a miner is given, it
 * runs an A* over block nodes whose steps may break blocks. It then cuts that into a walked
 * prefix, searched again over floors, and a BreakRun that begins where the first block is broken.
 * The walked part is then tightened into a route with rails, a replay and a time profile, and the
 * break run is appended to the replay and profile.
 */
package ai.rrw.kine.walk;

import ai.rrw.kine.Kine;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Plans walks on a worker thread, over a copy of the floor table: a straight line when one walks
 * to the goal, else the grid search, and, when that cannot reach the goal and breaking is allowed,
 * a search over blocks whose steps may break their way ({@link Breaks}). Each plan carries its
 * tightened route, rails, search replay and time profile.
 */
final class Planner {
    /**
     * Expansion caps for the grid search and for the break search.
     */
    static final int MAX_EXPANSIONS = 200_000, BREAK_EXPANSIONS = 20_000;
    /** The farthest goal a straight line is tried for, in blocks. */
    static final double DIRECT_MAX = 48;
    /**
     * The four cardinal directions, picked by k % 4 in breakSearch.
     */
    private static final int[] DX = {1, -1, 0, 0}, DZ = {0, 0, 1, -1};

    /** One search's outcome: the part walked on floors, and the break run that follows it. */
    static final class Plan {
        /** The search; every search gets a new one. */
        final long id;
        /** A straight line to the goal, checked by the sweep; never mined. */
        final boolean direct;
        /**
         * Null when the plan breaks nothing.
         */
        final BreakRun breaks;
        /** The walked part; its last height is where the break run starts. */
        final PathSearch.Result result;
        final Route route;
        final RailPath rails;
        final Replay replay;
        /** Ticks left along the walked part, with the break run's ticks after it. */
        final TimeProfile profile;
        final int goalX, goalZ;

        Plan(long id, boolean direct, BreakRun breaks, PathSearch.Result result, Route route, RailPath rails,
                Replay replay, TimeProfile profile, int goalX, int goalZ) {
            this.id = id; this.direct = direct; this.breaks = breaks; this.result = result; this.route = route;
            this.rails = rails; this.replay = replay; this.profile = profile; this.goalX = goalX; this.goalZ = goalZ;
        }

        /** Neither the goal nor an exit toward it is reached, and nothing is to be broken. */
        boolean unreachable() { return !result.found && !result.viaExit && breaks == null; }
    }

    /** Steps of breaking and walking from the end of the walked part, between block nodes. */
    static final class BreakRun {
        /**
         * The number of steps; every per-step array has this length.
         */
        final int n;
        final long[] from, to;
        /** The body's height at each end of a step. */
        final double[] fromY, toY;
        /** The cells each step clears, packed by {@link Breaks#cell}; empty for a step only walked. */
        final long[][] cells;
        /** Planned ticks per step. */
        final double[] cost;
        /**
         * Each step's Breaks kind, as kindOf finds it from the two nodes.
         */
        private final int[] kinds;

        BreakRun(long[] from, long[] to, long[][] cells, double[] cost, int[] kinds) {
            n = from.length;
            this.from = from; this.to = to; this.cells = cells; this.cost = cost; this.kinds = kinds;
            fromY = new double[n];
            toY = new double[n];
            // Heights are the integer block y of each block node.
            for (int i = 0; i < n; i++) { fromY[i] = View.blockY(from[i]); toY[i] = View.blockY(to[i]); }
        }

        int kind(int i) { return kinds[i]; }

        /**
         * The step's x and z offset: a unit direction, or {0, 0} for a dig straight down.
         */
        int[] dir(int i) { return new int[]{View.nodeX(to[i]) - View.nodeX(from[i]), View.nodeZ(to[i]) - View.nodeZ(from[i])}; }

        /**
         * Every step's cells, concatenated in step order.
         */
        long[] allCells() {
            LongArrayList all = new LongArrayList();
            for (long[] c : cells) all.addElements(all.size(), c);
            return all.toLongArray();
        }

        /**
         * Sum of the planned step ticks; it becomes the time profile's tail.
         */
        double ticks() {
            double t = 0;
            for (double c : cost) t += c;
            return t;
        }
    }

    /** What a search is asked, all read on the client thread. */
    static final class Ask {
        /**
         * Copied unchanged into the Plan, which tells one search's plan from another's.
         */
        long id;
        View view;
        /** The body's position, and the goal column. */
        double x, y, z;
        int goalX, goalZ;
        Costs costs;
        /**
         * Most flags are copied onto the Graph; direct chooses the straight-line try, tree keeps
         * the search tree and detailed goes to the replay.
         */
        boolean canSprint, gaps, glides, loose, doors, direct, tree, detailed;
        /** The player's miner when steps may break blocks, else null. */
        Miner miner;
        /** Edges ({@link Loose#edge}) a break leg gave up on. */
        LongOpenHashSet avoid = new LongOpenHashSet();
    }

    /**
     * Daemon, so the worker does not keep the JVM alive; being single-threaded, a new search waits
     * behind one still running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "kine-walk-plan");
        t.setDaemon(true);
        return t;
    });
    /**
     * Non-null from ask until take hands the result out or cancel clears it.
     */
    private Future<Plan> pending;

    /** Starts a search, dropping one not yet taken. */
    void ask(Ask a) {
        if (pending != null) pending.cancel(true);
        pending = worker.submit(() -> plan(a));
    }

    /**
     * Stays true after the search finishes until take() collects it.
     */
    boolean busy() { return pending != null; }

    /** The finished search's plan, once; null while it runs, or when there was no floor to start on. */
    Plan take() {
        // Null both while running and when nothing is pending; clearing pending hands each plan
        // out only once.
        if (pending == null || !pending.isDone()) return null;
        Future<Plan> f = pending;
        pending = null;
        try {
            return f.get();
        } catch (Exception e) {
            Kine.LOGGER.warn("Kine walk: planning failed", e);
            return null;
        }
    }

    void cancel() {
        if (pending != null) pending.cancel(true);
        pending = null;
    }

    /** The plan for an ask, or null when no floor is known under the body. */
    static Plan plan(Ask a) {
        View v = a.view;
        long start = v.nodeAt((int) Math.floor(a.x), a.y, (int) Math.floor(a.z));
        // at an edge the centre hangs over air: then a column under a corner of the body's box
        for (int i = 0; i < 4 && start == View.NONE; i++)
            start = v.nodeAt((int) Math.floor(a.x + (i % 2 - 0.5) * 0.6), a.y, (int) Math.floor(a.z + (i / 2 - 0.5) * 0.6));
        // The centre and the four corner offsets of ±0.3 blocks (i=0 gives x-0.3, z-0.3; i=3 gives
        // x+0.3, z+0.3) all lack a floor, so there is no plan.
        if (start == View.NONE) return null;
        Costs c = a.costs;
        Graph g = new Graph(v, c);
        g.canSprint = a.canSprint;
        g.gaps = a.gaps;
        g.glides = a.glides;
        g.loose = a.loose;
        g.doors = a.doors;
        // The straight line is tried only when asked; if it is null the grid search runs instead.
        PathSearch.Result r = a.direct ? straight(v, c, a.canSprint, start, a.goalX, a.goalZ) : null;
        boolean direct = r != null;
        if (!direct) r = PathSearch.find(g, start, a.goalX, a.goalZ, MAX_EXPANSIONS, a.tree);
        BreakRun run = null;
        PathSearch.Result full = null;
        int k = 0;
        // Breaking is tried only when the grid search reached neither goal nor exit, a miner was
        // given and the view has block data.
        if (!r.found && !r.viaExit && a.miner != null && v.blocks != null) {
            Breaks b = new Breaks(v.blocks, a.miner, c);
            // The start floor's height is passed in and rounded to the feet's block by
            // breakSearch.
            full = breakSearch(b, c, a, v.height(start));
            if (full != null) {
                // Steps before k break nothing, so the body walks to full.path[k] over floors and
                // breaking starts there.
                k = firstBreak(b, full);
                run = run(b, full, k);
                PathSearch.Result walked = k == 0 ? null
                    : PathSearch.find(g, start, View.nodeX(full.path[k]), View.nodeZ(full.path[k]), MAX_EXPANSIONS, a.tree);
                // The walk is used only if it reaches node k within 0.6 blocks of its height; for
                // example a walk ending at 64.0 against a block node at 65 fails, and breaking
                // then starts from the body with no walk.
                if (walked == null || !walked.found
                        || Math.abs(walked.pathY[walked.pathY.length - 1] - full.pathY[k]) > 0.6) {
                    k = 0;
                    run = run(b, full, 0);
                    walked = new PathSearch.Result();
                    walked.path = new long[]{start};
                    walked.moves = new byte[]{Route.START};
                    walked.pathY = new double[]{v.height(start)};
                    walked.lineRate = g.rate();
                }
                // From here r is only the walked part: the route, rails, replay and profile below
                // cover it, and the break run is added after.
                r = walked;
            }
        }
        Tighten t = new Tighten(v, c, c.margin, a.canSprint);
        // A direct plan tightens just its two ends; otherwise the search's node path is tightened.
        Route route = direct ? t.straight(r.path[0], r.path[r.path.length - 1], a.goalX, a.goalZ) : t.route(r, a.goalX, a.goalZ);
        RailPath rails = new RailPath(v, route);
        Replay replay = new Replay(r, route, rails, a.detailed);
        TimeProfile tp = TimeProfile.of(v, c, a.canSprint, a.gaps, a.glides, r, route, a.goalX, a.goalZ);
        if (run != null) {
            replay.addBreaks(run, full, k, v);
            // The profile gets the run's total ticks and step count appended after the walked
            // part.
            tp = tp.withAfter(run.ticks(), run.n);
        }
        return new Plan(a.id, direct, run, r, route, rails, replay, tp, a.goalX, a.goalZ);
    }

    /** A two-node result when the sweep walks straight from the start to the goal column's floor at
     *  its height, or null. */
    static PathSearch.Result straight(View v, Costs c, boolean canSprint, long start, int gx, int gz) {
        int sx = View.nodeX(start), sz = View.nodeZ(start);
        double h = v.height(start);
        long end = v.nodeAt(gx, h, gz);
        // The goal floor is looked for at the start's height, and goals farther than 48 blocks are
        // not tried; for example offsets (30, 40) give 50 and return null.
        if (end == View.NONE || Math.hypot(gx - sx, gz - sz) > DIRECT_MAX) return null;
        Sweep s = new Sweep(v, c, c.margin);
        s.canSprint = canSprint;
        // The sweep must arrive, and within 0.05 of the goal floor's height, or the grid search is
        // used.
        if (!s.walk(sx + 0.5, h, sz + 0.5, gx + 0.5, gz + 0.5) || Math.abs(s.endH - v.height(end)) > 0.05) return null;
        PathSearch.Result r = new PathSearch.Result();
        r.path = new long[]{start, end};
        r.moves = new byte[]{Route.START, Route.WALK};
        r.pathY = new double[]{h, v.height(end)};
        r.cost = s.time;
        r.found = true;
        // The rate the line was priced at, sprint or walk, as the grid search reports its own.
        r.lineRate = canSprint ? c.sprint : c.noSprint;
        return r;
    }

    /**
     * A* over block nodes (the block the feet are in), each step a {@link Breaks} move, from the
     * body's block to any block of the goal column. The result's path holds {@link View#blockNode}s
     * and their heights; null when the goal is not reached.
     */
    static PathSearch.Result breakSearch(Breaks b, Costs c, Ask a, double h) {
        // Nodes are the block the feet are in, so the floor height h is rounded to a whole block.
        long start = View.blockNode((int) Math.floor(a.x), (int) Math.round(h), (int) Math.floor(a.z));
        Long2DoubleOpenHashMap g = new Long2DoubleOpenHashMap();
        Long2LongOpenHashMap parent = new Long2LongOpenHashMap();
        LongOpenHashSet closed = new LongOpenHashSet();
        // A plain priority queue with lazy deletion: a node can be queued several times, and the
        // closed set skips the repeats.
        PriorityQueue<Open> open = new PriorityQueue<>((p, q) -> Double.compare(p.f, q.f));
        g.put(start, 0);
        open.add(new Open(0, start));
        long end = View.NONE;
        // exp counts only first expansions of a node, so repeats popped from the queue do not use
        // up the cap.
        for (int exp = 0; !open.isEmpty() && exp < BREAK_EXPANSIONS; ) {
            long u = open.poll().node;
            if (!closed.add(u)) continue;
            exp++;
            int x = View.nodeX(u), y = View.blockY(u), z = View.nodeZ(u);
            if (x == a.goalX && z == a.goalZ) { end = u; break; }
            // Thirteen moves: k 0-3 level, 4-7 down a block, 8-11 up a block, each in the four
            // directions, and 12 a dig straight down; for example k=9 is UP with DX[1]=-1, to
            // (x-1, y+1, z).
            for (int k = 0; k < 13; k++) {
                int kind = k == 12 ? Breaks.DIG : k / 4 == 0 ? Breaks.LEVEL : k / 4 == 1 ? Breaks.DOWN : Breaks.UP;
                int dx = k == 12 ? 0 : DX[k % 4], dz = k == 12 ? 0 : DZ[k % 4];
                int ty = y + (kind == Breaks.UP ? 1 : kind == Breaks.LEVEL ? 0 : -1);
                long to = View.blockNode(x + dx, ty, z + dz);
                // Edges a break leg gave up on earlier are never offered again.
                if (closed.contains(to) || a.avoid.contains(Loose.edge(u, to))) continue;
                double step = b.move(kind, x, y, z, dx, dz);
                // NaN from Breaks.move marks a step that cannot be made.
                if (Double.isNaN(step)) continue;
                double ng = g.get(u) + step;
                // Only a strictly cheaper way replaces a known one.
                if (g.containsKey(to) && g.get(to) <= ng) continue;
                g.put(to, ng);
                parent.put(to, u);
                // h is the Manhattan distance from the target cell to the goal column, priced at
                // sprint ticks per block; height is not counted.
                double f = ng + c.sprint * (Math.abs(a.goalX - x - dx) + Math.abs(a.goalZ - z - dz));
                open.add(new Open(f, to));
            }
        }
        if (end == View.NONE) return null;
        LongArrayList path = new LongArrayList();
        // The start has no parent entry, so the walk back stops on reaching it.
        for (long n = end; ; n = parent.get(n)) {
            path.add(n);
            if (n == start) break;
        }
        PathSearch.Result r = new PathSearch.Result();
        int m = path.size();
        r.path = new long[m];
        r.moves = new byte[m];
        r.pathY = new double[m];
        // Reversed into start-first order; pathY is the integer block y, not a floor height.
        for (int i = 0; i < m; i++) {
            r.path[i] = path.getLong(m - 1 - i);
            r.pathY[i] = View.blockY(r.path[i]);
        }
        // Every other entry in moves stays 0: the step kinds are rebuilt from node pairs by
        // kindOf.
        r.moves[0] = Route.START;
        r.cost = g.get(end);
        r.found = true;
        return r;
    }

    private record Open(double f, long node) {}

    /** The kind of the step between two block nodes. */
    private static int kindOf(long from, long to) {
        // These cases mirror the search's moves: a rise is UP, equal height LEVEL, and a drop in
        // the same column DIG, else DOWN.
        int dy = View.blockY(to) - View.blockY(from);
        if (dy > 0) return Breaks.UP;
        if (dy == 0) return Breaks.LEVEL;
        return View.nodeX(to) == View.nodeX(from) && View.nodeZ(to) == View.nodeZ(from) ? Breaks.DIG : Breaks.DOWN;
    }

    /** The first step of the path that breaks something. */
    private static int firstBreak(Breaks b, PathSearch.Result full) {
        // Each step is replayed through b, which leaves the cells it clears in b.cells; the first
        // step with any is the first break.
        for (int i = 0; i + 1 < full.path.length; i++) {
            move(b, full.path[i], full.path[i + 1]);
            if (!b.cells.isEmpty()) return i;
        }
        // A path that breaks nothing also gives 0, as if breaking started at the start.
        return 0;
    }

    /**
     * The cells cleared stay in b.cells until the next move, so callers read them right away.
     */
    private static double move(Breaks b, long from, long to) {
        return b.move(kindOf(from, to), View.nodeX(from), View.blockY(from), View.nodeZ(from),
            View.nodeX(to) - View.nodeX(from), View.nodeZ(to) - View.nodeZ(from));
    }

    /** The run from step k to the end of its first stretch of breaking steps, and one step on. */
    static BreakRun run(Breaks b, PathSearch.Result full, int k) {
        LongArrayList from = new LongArrayList(), to = new LongArrayList();
        List<long[]> cells = new ArrayList<>();
        DoubleArrayList cost = new DoubleArrayList();
        IntArrayList kinds = new IntArrayList();
        boolean broke = false;
        // Steps are taken from k until the first walk-only step after a breaking one, which is
        // kept; for example break, break, walk, break keeps the first three. With k=0, leading
        // walk-only steps are kept too.
        for (int i = k; i + 1 < full.path.length; i++) {
            long u = full.path[i], w = full.path[i + 1];
            cost.add(move(b, u, w));
            from.add(u);
            to.add(w);
            // A fresh array, since b.cells is overwritten by the next step's move.
            cells.add(b.cells.toLongArray());
            kinds.add(kindOf(u, w));
            if (!b.cells.isEmpty()) broke = true;
            else if (broke) break;
        }
        return new BreakRun(from.toLongArray(), to.toLongArray(), cells.toArray(new long[0][]),
            cost.toDoubleArray(), kinds.toIntArray());
    }
}
