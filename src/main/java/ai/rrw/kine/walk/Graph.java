/*
 * Lists the edges out of one floor node in reusable arrays. expand clears the count, then adds
 * climbs within the node's own column and a step to every floor of the eight neighbouring columns.
 * From plain dry ground only, it also adds the optional gaps, glides and loose moves. A step
 * passes the floor-type and height rules, headroom in both columns, a hazard check and a body
 * sweep, then takes door, harm and slow adjustments before add appends it; the other moves run
 * their own checks. n, to, cost and move hold only the last expand.
 */
package ai.rrw.kine.walk;

import static ai.rrw.kine.walk.Route.*;

/**
 * The move model: from a floor node, the edges a body can take and their ticks. Ground moves go to
 * the eight neighbours (walk, wade, step up by a jump, drop); water moves enter, cross and leave
 * water surfaces; climbable columns are climbed rung by rung and stepped on and off; with the
 * options on there are parkour gaps, elytra hops, "loose" knight moves checked by a straight
 * sweep, and closed wooden doors opened on the way.
 */
public final class Graph {
    /** Names of the {@link Route} move codes. */
    public static final String[] NAMES = {"walk", "wade", "drop", "jump", "water in", "swim", "water out",
        "climb on", "climb up", "climb down", "climb off", "-", "start", "gap", "glide", "loose", "open"};

    /** Highest step walked, highest step jumped, and the elytra hop reach in blocks. */
    static final double STEP = 0.6, JUMP_UP = 1.25, EPS = 1e-3;
    /**
     * Glide landings start GLIDE_MIN cells out and rays end after GLIDE_MAX. A landing at take-off
     * height may be at most GLIDE_FLAT away, and each block lost adds two cells.
     */
    static final int GLIDE_MIN = 3, GLIDE_MAX = 10, GLIDE_FLAT = 6;
    private static final double SQRT2 = Math.sqrt(2), BODY = ColumnScan.BODY;
    /**
     * The four straight headings come first, then the four diagonals.
     */
    private static final int[] DX = {1, -1, 0, 0, 1, 1, -1, -1}, DZ = {0, 0, 1, -1, 1, -1, 1, -1};
    /**
     * Knight offsets, each sqrt(5) blocks away.
     */
    private static final int[][] KNIGHT = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
    /**
     * Results of pass, where 0 means free.
     */
    private static final int BLOCKED = 1, SHUT = 2;

    /** Whether closed wooden doors may be opened; the walk sets it from its option. */
    static volatile boolean doorsOn;

    final View view;
    final Costs costs;
    public boolean canSprint = true, gaps, glides;
    /**
     * doors takes doorsOn once, at construction, so a later change to the option leaves existing
     * graphs as they are.
     */
    boolean doors = doorsOn, loose;
    /** The last {@link #expand}: edge count, targets, ticks and move codes. */
    int n;
    /**
     * to, cost and move grow together in add, doubling from 64, and every expand reuses them.
     */
    long[] to = new long[64];
    double[] cost = new double[64];
    byte[] move = new byte[64];
    private Sweep sweep;

    public Graph(View v, Costs c) {
        this.view = v; this.costs = c;
    }

    /** A ground floor with nothing on it but perhaps water at the feet. */
    static boolean plain(ChunkFloors c, int idx) { return (c.flags[idx] & ~ChunkFloors.WET) == 0; }

    /** Ticks per block on foot. */
    double rate() { return canSprint ? costs.sprint : costs.noSprint; }

    /** The fewest ticks any move spends per block of distance. */
    double minRate() { return glides ? Math.min(rate(), costs.glide) : rate(); }

    /** Turns loose moves on when r took one, so its edges can be priced again. */
    void looseOf(PathSearch.Result r) {
        loose = false;
        for (byte m : r.moves) if (m == LOOSE) loose = true;
    }

    void expand(long node) {
        n = 0;
        int idx = view.index(node);
        // A node the view can't index gives no edges.
        if (idx < 0) return;
        int x = View.nodeX(node), z = View.nodeZ(node), lx = x & 15, lz = z & 15;
        ChunkFloors c = view.chunk(x, z);
        int t = c.type[idx];
        float h = c.h(idx);
        // Climbable floors are type 2 and ground is type 0. Between two climbable floors only a
        // one-block rung is a move. Ground may step on to a climbable floor up to a block higher
        // if its own headroom reaches the body's top there, and a climbable floor may be left to
        // ground up to a block lower.
        for (int i = 0, m = c.count(lx, lz); i < m; i++) {
            int j = c.index(lx, lz, i);
            float d = c.h(j) - h;
            long to = View.node(x, z, i);
            if (t == 2 && c.type[j] == 2 && Math.abs(Math.abs(d) - 1) < EPS)
                add(to, d > 0 ? costs.climbUp : costs.climbDown, d > 0 ? CLIMB_UP : CLIMB_DOWN);
            else if (t == 0 && c.type[j] == 2 && d > 0 && d <= 1 + EPS && c.clearTop(idx) >= c.h(j) + BODY - 1e-4)
                add(to, d * costs.climbUp, CLIMB_ON);
            else if (t == 2 && c.type[j] == 0 && d < 0 && d >= -1 - EPS)
                add(to, -d * costs.climbDown, CLIMB_OFF);
        }
        for (int k = 0; k < 8; k++) {
            int bx = x + DX[k], bz = z + DZ[k];
            ChunkFloors cb = view.chunk(bx, bz);
            if (cb == null) continue;
            for (int i = 0, m = cb.count(bx & 15, bz & 15); i < m; i++)
                step(c, idx, x, z, cb, cb.index(bx & 15, bz & 15, i), DX[k], DZ[k], View.node(bx, bz, i));
        }
        // Parkour, glides and loose moves start only from ground with no flags, so not even water
        // at the feet.
        if (t != 0 || c.flags[idx] != 0) return;
        if (gaps) gaps(h, c.clearTop(idx), x, z);
        if (glides) glides(h, c.clearTop(idx), x, z);
        if (loose) loose(h, x, z);
    }

    /** A move to a neighbouring column's floor. */
    private void step(ChunkFloors ca, int a, int x, int z, ChunkFloors cb, int b, int dx, int dz, long to) {
        int ta = ca.type[a], tb = cb.type[b], fl = cb.flags[b];
        double ha = ca.h(a), hb = cb.h(b), d = hb - ha, hi = Math.max(ha, hb);
        boolean diag = dx != 0 && dz != 0;
        double len = diag ? SQRT2 : 1, rate = rate(), c;
        int mv;
        if (ta == 2 || tb == 2) {
            // A climb step is straight and has exactly one climbable end. It may drop at most a
            // block and rise at most STEP onto a climbable floor, or a block off one.
            if (diag || ta == tb || d < -1 - EPS || d > (tb == 2 ? STEP : 1) + EPS) return;
            mv = tb == 2 ? CLIMB_ON : CLIMB_OFF;
            c = len * rate + (d > 0 ? d * costs.climbUp : -d * costs.climbDown);
        } else if (ta == 1 || tb == 1) {
            // A diagonal that touches water may change height by no more than a normal step.
            if (diag && Math.abs(d) > STEP + EPS) return;
            // Type 1 is water; entering it may rise up to a block, and leaving it may rise a block
            // or fall up to 1.5.
            if (ta == tb) { if (Math.abs(d) > STEP + EPS) return; mv = SWIM; }
            else if (tb == 1) { if (d > 1 + EPS) return; mv = WATER_IN; }
            else { if (d > 1 + EPS || d < -1.5 - EPS) return; mv = WATER_OUT; }
            // Rising more than a step costs a jump. Going from ground into water more than a step
            // below adds the fall ticks.
            c = len * costs.swim + (d > STEP ? costs.jump : 0) + (ta == 0 && d < -STEP ? fallTicks(-d) : 0);
        } else if (d > STEP + EPS) {
            // Only a straight step may rise above STEP, and then by at most JUMP_UP.
            if (diag || d > JUMP_UP + EPS) return;
            mv = JUMP;
            c = len * rate + costs.jump;
        } else if (d < -STEP - EPS) {
            // Landing in water at the feet takes no damage.
            boolean soft = (fl & ChunkFloors.WET) != 0;
            // A dry fall deeper than maxFall is no move; a landing in water at the feet may be any
            // depth.
            if (diag || (!soft && -d > costs.maxFall + EPS)) return;
            mv = DROP;
            // Time is the slower of running the distance and falling it. Each started block beyond
            // 3 adds hurt, so a 5-block dry drop (with maxFall at least 5) adds ceil(1.999) = 2,
            // that is 40 ticks at the default hurt.
            c = Math.max(len * rate, fallTicks(-d)) + (soft ? 0 : Math.max(0, Math.ceil(-d - 3 - EPS)) * costs.hurt);
        } else {
            mv = ((ca.flags[a] | fl) & ChunkFloors.WET) != 0 ? WADE : WALK;
            c = len * (mv == WADE ? costs.wade : rate);
        }
        // Headroom runs from the higher floor to the body's top, or to swimming head height when
        // both ends are water, and both columns must be clear that high.
        double top = hi + (ta == 1 && tb == 1 ? ColumnScan.SWIM_HEAD : BODY);
        if (ca.clearTop(a) < top - 1e-4 || cb.clearTop(b) < top - 1e-4) return;
        // Only the target column is checked for hazards, from the block above its floor block up
        // to the top.
        if (view.hazardIn(x + dx, z + dz, cb.fb[b] + 1, (int) Math.floor(top - 1e-4))) return;
        int p = pass(x, z, dx, dz, hi + EPS, top - EPS);
        if (p == BLOCKED) return;
        // Closed doors are opened only on walks and wades, and then cost the door ticks; climbs,
        // jumps, drops and water moves through them are dropped.
        if (p == SHUT) {
            if (!doors || (mv != WALK && mv != WADE)) return;
            mv = OPEN;
            c += costs.door;
        }
        if ((fl & ChunkFloors.HARM) != 0) {
            if (!Double.isFinite(costs.harmful)) return;
            c += costs.harmful;
        }
        // Slow floors double the whole price, door and harm ticks included.
        if ((fl & ChunkFloors.SLOW) != 0) c *= 2;
        add(to, c, mv);
    }

    /**
     * Whether the body can cross from column (x, z) to (x + dx, z + dz) between heights lo and hi:
     * 0 when free, {@link #SHUT} when only closed doors are in the way, {@link #BLOCKED} otherwise.
     */
    private int pass(int x, int z, int dx, int dz, double lo, double hi) {
        int r = 0;
        // A straight move checks the start and target cells; a diagonal also checks the two corner
        // cells.
        for (int ox = Math.min(0, dx); ox <= Math.max(0, dx); ox++)
            for (int oz = Math.min(0, dz); oz <= Math.max(0, dz); oz++) {
                // The body's centre runs t = 0..1 along the move; it is in this cell for t0..t1, and
                // sweeps x0..x1, z0..z1 of it (cell-local).
                double t0 = Math.max(ox == 0 ? 0 : 0.2, oz == 0 ? 0 : 0.2);
                double t1 = Math.min(ox == 0 && dx != 0 ? 0.8 : 1, oz == 0 && dz != 0 ? 0.8 : 1);
                // For an eastward step (dx 1, dz 0), the body covers x 0.2..1.6 of the start cell
                // over t 0..0.8. It covers -0.6..0.8 of the target cell over t 0.2..1, and z
                // 0.2..0.8 in both.
                double x0 = 0.2 + dx * (dx > 0 ? t0 : t1) - ox, x1 = 0.8 + dx * (dx > 0 ? t1 : t0) - ox;
                double z0 = 0.2 + dz * (dz > 0 ? t0 : t1) - oz, z1 = 0.8 + dz * (dz > 0 ? t1 : t0) - oz;
                for (int y = (int) Math.floor(lo); y <= (int) Math.floor(hi); y++) {
                    Kind k = view.block(x + ox, y, z + oz);
                    // Unknown or body-blocking blocks end the test with no sweep.
                    if (k == Palette.UNKNOWN || k.blocksBody()) return BLOCKED;
                    if (Sweep.hits(k, y, x0, x1, z0, z1, lo, hi)) {
                        if (!k.is(Kind.CLOSED_DOOR)) return BLOCKED;
                        // A door only marks the crossing, and the scan goes on because another
                        // cell may still block it.
                        r = SHUT;
                    }
                }
            }
        return r;
    }

    /** Whether the whole column is free of boxes and hazards between heights lo and hi. */
    private boolean open(int x, int z, double lo, double hi) {
        // Unlike pass, this needs every block empty, with no partial boxes.
        for (int y = (int) Math.floor(lo); y <= (int) Math.floor(hi - 1e-6); y++) {
            Kind k = view.block(x, y, z);
            if (k == Palette.UNKNOWN || k.blocksBody() || !k.empty()) return false;
        }
        return true;
    }

    /** Parkour jumps over a gap: the first cell of the flight holds nothing to walk on. */
    private void gaps(double ha, double clearA, int x, int z) {
        if (clearA < ha + JUMP_UP + BODY - 1e-4) return;
        for (var e : Jumps.BY_FIRST.entrySet()) {
            // Keys pack the first flight cell's offset: x in the high 32 bits and z in the low.
            int fx = x + (int) (e.getKey() >> 32), fz = z + (int) (long) e.getKey();
            // When the first cell holds ground within a step, or its chunk isn't loaded, there is
            // no gap to jump.
            if (walkable(fx, fz, ha, STEP)) continue;
            for (Jumps.Jump j : e.getValue()) {
                // Without sprint, only jumps that Jumps.walkable accepts are offered.
                if (!canSprint && !Jumps.walkable(j)) continue;
                int bx = x + j.dx, bz = z + j.dz;
                ChunkFloors cb = view.chunk(bx, bz);
                if (cb == null) continue;
                for (int i = 0, m = cb.count(bx & 15, bz & 15); i < m; i++) {
                    int b = cb.index(bx & 15, bz & 15, i);
                    double hb = cb.h(b), d = hb - ha;
                    if (cb.type[b] != 0 || cb.flags[b] != 0 || cb.clearTop(b) < Math.max(ha, hb) + BODY - 1e-4) continue;
                    // The landing height must fit the jump's class: within half a block when
                    // level, a rise of 0.5 to JUMP_UP, or a fall of at least 0.5 and under 1.5.
                    if (j.dh == 0 ? Math.abs(d) >= 0.5 : j.dh > 0 ? d < 0.5 || d > JUMP_UP : d > -0.5 || d <= -1.5) continue;
                    if (!clearCells(x, z, j.over, Math.min(ha, hb) + EPS, Math.max(ha, hb) + JUMP_UP + BODY)) continue;
                    if (!runway(x, z, j.runway, ha)) continue;
                    // Both the time and the gap penalty scale with the jump's length.
                    add(View.node(bx, bz, i), j.length * (rate() + costs.gap), GAP);
                }
            }
        }
    }

    private boolean clearCells(int x, int z, int[] cells, double lo, double hi) {
        for (int k = 0; k < cells.length; k += 2) if (!open(x + cells[k], z + cells[k + 1], lo, hi)) return false;
        return true;
    }

    /** The run-up cells behind a take-off all hold a plain dry floor at its height. */
    private boolean runway(int x, int z, int[] cells, double h) {
        for (int k = 0; k < cells.length; k += 2) {
            ChunkFloors c = view.chunk(x + cells[k], z + cells[k + 1]);
            if (c == null || !dryAt(c, (x + cells[k]) & 15, (z + cells[k + 1]) & 15, h)) return false;
        }
        return true;
    }

    private static boolean dryAt(ChunkFloors c, int lx, int lz, double h) {
        for (int i = 0, m = c.count(lx, lz); i < m; i++) {
            int idx = c.index(lx, lz, i);
            // A run-up floor must be plain ground within 0.05 of the take-off height, with body
            // headroom.
            if (c.type[idx] == 0 && c.flags[idx] == 0 && Math.abs(c.h(idx) - h) < 0.05
                    && c.clearTop(idx) >= h + BODY - 1e-4) return true;
        }
        return false;
    }

    /** Whether the column holds a plain ground floor within {@code step} of height h. */
    private boolean walkable(int x, int z, double h, double step) {
        ChunkFloors c = view.chunk(x, z);
        // Unloaded columns count as walkable, so gaps won't jump toward them.
        if (c == null) return true;
        for (int i = 0, m = c.count(x & 15, z & 15); i < m; i++) {
            int idx = c.index(x & 15, z & 15, i);
            if (c.type[idx] == 0 && plain(c, idx) && Math.abs(c.h(idx) - h) <= step + EPS) return true;
        }
        return false;
    }

    /** Elytra hops: a jump and a glide along one of the eight headings to a floor no higher,
     *  reaching further the more height it loses. */
    private void glides(double ha, double clearA, int x, int z) {
        double lo = ha + EPS, hi = ha + JUMP_UP + BODY;
        if (clearA < hi - 1e-4) return;
        for (int k = 0; k < 8; k++) {
            int dx = DX[k], dz = DZ[k];
            double len = dx != 0 && dz != 0 ? SQRT2 : 1;
            for (int s = 1; s <= GLIDE_MAX; s++) {
                int cx = x + dx * s, cz = z + dz * s;
                ChunkFloors cb = view.chunk(cx, cz);
                if (cb == null) break;
                // Before GLIDE_MIN no landing is tried, so those cells are only flown over.
                for (int i = 0, m = s < GLIDE_MIN ? 0 : cb.count(cx & 15, cz & 15); i < m; i++) {
                    int b = cb.index(cx & 15, cz & 15, i);
                    double hb = cb.h(b);
                    // A landing 1 block lower may be up to 6 + 2 = 8 cells out and one 2 lower up
                    // to 10; a landing above take-off never counts.
                    if (cb.type[b] == 0 && cb.flags[b] == 0 && hb <= ha + EPS && s <= GLIDE_FLAT + 2 * (ha - hb)
                            && cb.clearTop(b) >= ha + BODY - 1e-4)
                        add(View.node(cx, cz, i), s * len * costs.glide + costs.jump, GLIDE);
                }
                // The ray ends at the first column that isn't open from just above take-off to the
                // jump's top, or on a diagonal at a blocked corner cell. Landings on that column
                // were already tried.
                if (!open(cx, cz, lo, hi) || (len > 1 && (!open(cx - dx, cz, lo, hi) || !open(cx, cz - dz, lo, hi))))
                    break;
            }
        }
    }

    /** Knight moves over level plain ground, where a straight sweep with the margin passes. */
    private void loose(double ha, int x, int z) {
        // The sweep is made once and reused, but it takes canSprint afresh on each call.
        if (sweep == null) sweep = new Sweep(view, costs, costs.margin);
        sweep.canSprint = canSprint;
        for (int[] o : KNIGHT) {
            int bx = x + o[0], bz = z + o[1];
            ChunkFloors cb = view.chunk(bx, bz);
            if (cb == null) continue;
            for (int i = 0, m = cb.count(bx & 15, bz & 15); i < m; i++) {
                int b = cb.index(bx & 15, bz & 15, i);
                double hb = cb.h(b);
                // The sweep must also end at the landing floor's height, within 0.05.
                if (cb.type[b] == 0 && cb.flags[b] == 0 && Math.abs(hb - ha) <= STEP + EPS
                        && sweep.walk(x + 0.5, ha, z + 0.5, bx + 0.5, bz + 0.5) && Math.abs(sweep.endH - hb) < 0.05)
                    add(View.node(bx, bz, i), Math.sqrt(5) * rate(), LOOSE);
            }
        }
    }

    /** Ticks to fall d blocks from rest. */
    static int fallTicks(double d) {
        // Steps a fall tick by tick and counts the ticks until the distance is covered. d of 0 or
        // less gives 0; d = 1 gives 5, with the fall at 0.078, 0.234, 0.464, 0.768 and then 1.145
        // blocks.
        int t = 0;
        for (double v = 0, y = 0; y < d; t++) {
            v = (v + 0.08) * 0.98;
            y += v;
        }
        return t;
    }

    private void add(long node, double c, int m) {
        // The three arrays double together, so an edge's target, cost and code share an index.
        if (n == to.length) {
            to = java.util.Arrays.copyOf(to, n * 2);
            cost = java.util.Arrays.copyOf(cost, n * 2);
            move = java.util.Arrays.copyOf(move, n * 2);
        }
        to[n] = node; cost[n] = c; move[n] = (byte) m;
        n++;
    }
}
