package ai.rrw.kine.guard;

import ai.rrw.kine.move.BlockGrid;
import ai.rrw.kine.move.BlockInfo;
import ai.rrw.kine.move.MoveState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.SplittableRandom;

/**
 * The control loop. Hand it a {@link MoveState} and it works out what to do, under a per-call
 * time budget measured with {@code nanoTime}. {@link Config#variations} turns the clock off so
 * two runs do exactly the same work.
 *
 * <p>The loop ({@link #watch}): project ahead with the do-nothing pilot; safe, stop. Not safe,
 * take one tick of doing nothing, hold still for a while and check whether a seed still gets out
 * from there ({@code WAIT}). Otherwise search and {@code FIRE} the best, or {@code NO_HELP} if it
 * saves too little.
 *
 * <p>Once airborne ({@link #steer}), control is handed back when settled and a hands-off flight
 * stays unhurt; otherwise {@link #search} runs against the maneuver in flight.
 */
public final class Guard {

    /**
     * The knobs. {@code fireNanos} is the search budget for a rescue; {@code steerNanos} the
     * search budget while steering; {@code checkNanos} is how long to look for a seed that gets
     * out while waiting. The weights shape the cost of an unhurt candidate.
     */
    public static final class Config {
        /**
         * Tick counts: horizon for the do-nothing projection, freeze for the hold before a WAIT
         * check, handback for the hands-off tail, maxManeuver and settle for each candidate's
         * flight.
         */
        public int horizon = 160;
        public int freeze = 20;
        public int handback = 80;
        public int maxManeuver = 140;
        public int settle = 10;
        public long fireNanos = 25_000_000;
        public long steerNanos = 12_000_000;
        public long checkNanos = 15_000_000;
        /** Damage the best rescue must save over doing nothing before it is fired. */
        public double mitigate = 2.0;

        /** How much cheaper a challenger must be, over the maneuver in flight, to take over. */
        public double hysteresis = 0.3;

        public double wTrack = 1.0;
        public double wOpen = 1.0;
        public double wSpeed = 0.5;
        public double wUnsettled = 0.5;
        /** Height weight handed to {@link Track#cost}. */
        public double wHeight = 0.5;

        /**
         * These are appended after the portfolio, so firstFull tries them last.
         */
        public List<Maneuver> extraSeeds = List.of();
        /**
         * If positive, mutate exactly this many times and never look at the clock. For tests and
         * replay.
         */
        public int variations = 0;

        /**
         * The extraSeeds list is shared with the copy, not duplicated.
         */
        public Config copy() {
            Config c = new Config();
            c.horizon = horizon;
            c.freeze = freeze;
            c.handback = handback;
            c.maxManeuver = maxManeuver;
            c.settle = settle;
            c.fireNanos = fireNanos;
            c.steerNanos = steerNanos;
            c.checkNanos = checkNanos;
            c.mitigate = mitigate;
            c.hysteresis = hysteresis;
            c.wTrack = wTrack;
            c.wOpen = wOpen;
            c.wSpeed = wSpeed;
            c.wUnsettled = wUnsettled;
            c.wHeight = wHeight;
            c.extraSeeds = extraSeeds;
            c.variations = variations;
            return c;
        }
    }

    /** Where a run ended: at the first damage, or at the end of its ticks. */
    public static final class Outcome {
        public double damage;
        /**
         * -1 marks an unhurt run; hurt() tests only this field.
         */
        public int damageTick = -1;
        public int kinds;
        public int ticks;
        public MoveState end;
        public float yaw, pitch;

        public boolean hurt() {
            return damageTick >= 0;
        }

        @Override
        public String toString() {
            return hurt() ? String.format(Locale.ROOT, "%.1f damage (%s) at tick %d", damage, kindNames(kinds), damageTick)
                    : "no damage in " + ticks + " ticks";
        }
    }

    /**
     * One candidate, scored. {@code cost} is what to compare; 1,000,000 or more means the
     * maneuver itself takes damage (more damage costs more, later damage a little less), and
     * 100,000 or more means the hands-off tail does.
     */
    public static final class Candidate {
        public final Maneuver plan;
        /** Over the maneuver, up to the first damage. */
        public final Outcome move;
        /** Over the hands-off handback; null when the maneuver itself was hurt. */
        public final Outcome tail;
        /** Neither the maneuver nor the handback was hurt. */
        public final boolean full;
        public final boolean settled;
        /** Lower is better. */
        public final double cost;

        /** The terms {@code cost} is built from (damaged maneuvers get 1 for each). */
        public final double trackCost, openCost, speedCost;
        /** End state, for the log. */
        public final double open;
        public final double endSpeed;
        public final double heightLost;

        Candidate(Maneuver plan, Outcome move, Outcome tail, boolean settled,
                  double cost, double trackCost, double openCost, double speedCost,
                  double open, double endSpeed, double heightLost) {
            this.plan = plan;
            this.move = move;
            this.tail = tail;
            this.settled = settled;
            this.full = !move.hurt() && tail != null && !tail.hurt();
            this.cost = cost;
            this.trackCost = trackCost;
            this.openCost = openCost;
            this.speedCost = speedCost;
            this.open = open;
            this.endSpeed = endSpeed;
            this.heightLost = heightLost;
        }

        @Override
        public String toString() {
            String how = full
                    ? String.format(Locale.ROOT, "full, %d ticks, height lost %.1f, end speed %.2f, open %.0f, cost %.3f (track %.2f open %.2f speed %.2f)%s",
                    move.ticks, heightLost, endSpeed, open, cost, trackCost, openCost, speedCost, settled ? "" : " unsettled")
                    : move.hurt() ? "move " + move : "tail " + tail;
            return plan + ": " + how;
        }
    }

    public enum Kind { SAFE, WAIT, NO_HELP, FIRE, STEER, HANDBACK }

    /** One call's decision, with what it cost. */
    public record Verdict(Kind kind, Candidate rescue, Outcome danger,
                          int candidates, long steps, long nanos) {}

    private final GlideSim sim;
    private final Config cfg;
    private final Track track;
    private final List<Maneuver> seeds;
    private long steps = 0;
    private int candidates = 0;
    /**
     * This scratch array, like steps and candidates, is shared by every call, so one Guard must
     * not serve overlapping calls.
     */
    private final float[] out = new float[2];

    /** How far ahead {@link #openAhead} looks, in blocks. */
    static final double OPEN_REACH = 96;
    /** Name of the seed the last {@code WAIT} found; tried first next time. */
    public String lastWaitSeed;
    /** Largest gap between yaw and the track that still counts as settled. */
    static final double SETTLED_YAW = 20;
    /** Pitch range within which control may be handed back. */
    static final double HANDBACK_PITCH_UP = -20;
    static final double HANDBACK_PITCH_DOWN = 25;

    public Guard(GlideSim sim, Config cfg, Track track) {
        this.sim = sim;
        this.cfg = cfg;
        this.track = track == null ? Track.NONE : track;
        List<Maneuver> l = new ArrayList<>(Maneuver.seeds());
        l.addAll(cfg.extraSeeds);
        this.seeds = l;
    }

    public Config config() {
        return cfg;
    }

    public GlideSim sim() {
        return sim;
    }

    /**
     * Flies a copy of the pilot from a copy of {@code s0} for up to {@code ticks}, stopping at
     * the first damage.
     */
    public Outcome fly(MoveState s0, float yaw, float pitch, Pilot pilot, int ticks) {
        // Both are copied so the caller's pilot keeps its progress and s0 is left as it was.
        Pilot p = pilot.copy();
        MoveState s = s0.copy();
        float y = yaw, pt = pitch;
        Outcome o = new Outcome();
        // The loop ends with t at damageTick on damage, else at ticks + 1, which the min below
        // trims: 160 clear ticks give t = 161 and ticks = 160. Zero ticks flies nothing.
        int t = 1;
        for (; t <= ticks; t++) {
            p.look(s, y, pt, out);
            y = out[0];
            pt = out[1];
            double d = sim.step(s, y, pt, p.boost());
            steps++;
            p.after(s);
            if (d > 0) {
                o.damage = d;
                o.damageTick = t;
                // lastKinds belongs to the step just taken, so it is read before the next one.
                o.kinds = sim.lastKinds;
                break;
            }
        }
        o.ticks = Math.min(t, ticks);
        o.end = s;
        o.yaw = y;
        o.pitch = pt;
        return o;
    }

    /**
     * Scores a maneuver from {@code s0}: fly it until it has glided {@code settle} ticks, runs
     * out of ticks or takes damage, then fly hands-off and cost where that ends up.
     */
    public Candidate evaluate(Maneuver m, MoveState s0, float yaw, float pitch) {
        candidates++;
        Maneuver run = m.copy();
        MoveState s = s0.copy();
        float y = yaw, p = pitch;
        Outcome mo = new Outcome();
        int glide = 0;
        int t = 1;
        // Maneuvers never boost. The flight stops at damage, at maxManeuver ticks, or after settle
        // ticks spent gliding.
        for (; t <= cfg.maxManeuver; t++) {
            run.look(s, y, p, out);
            y = out[0];
            p = out[1];
            double d = sim.step(s, y, p, false);
            steps++;
            run.after(s);
            if (d > 0) {
                mo.damage = d;
                mo.damageTick = t;
                mo.kinds = sim.lastKinds;
                break;
            }
            if (run.gliding()) {
                glide++;
                if (glide >= cfg.settle) break;
            }
        }
        mo.ticks = Math.min(t, cfg.maxManeuver);
        mo.end = s;
        mo.yaw = y;
        mo.pitch = p;
        // False when maxManeuver ran out before the last phase ended.
        boolean settled = run.gliding();

        if (mo.hurt()) {
            // Damage 4 at tick 30 costs 1,000,000 + 4000 - 30 = 1,003,970. One unit of damage
            // outweighs any tick difference while maxManeuver stays under 1000.
            double cost = 1_000_000 + mo.damage * 1000 - mo.damageTick;
            return new Candidate(m, mo, null, settled, cost, 1, 1, 1, 0, 0, s0.y - s.y);
        }
        // fly copies s, so the terms below are taken at the maneuver's end, not the tail's; the
        // tail only decides whether the run was hurt.
        Outcome tail = fly(s, y, p, Pilot.HOLD, cfg.handback);
        double speed = Math.sqrt(s.vx * s.vx + s.vz * s.vz);
        // Below Maneuver.TRACK_MIN_SPEED the track is noise, so the current yaw stands in.
        double heading = speed > Maneuver.TRACK_MIN_SPEED ? Pilot.trackYaw(s.vx, s.vz) : y;
        double open = openAhead(sim.grid(), s.x, s.y, s.z, heading);
        double tc = track.cost(s.x, s.y, s.z, heading, cfg.wHeight);
        // 0 when all 96 blocks are clear, 1 when the first sample is blocked.
        double oc = 1 - open / OPEN_REACH;
        // Total speed is capped at 1.5, so faster ends cost less: speed 0.75 gives 0.5, and 1.5 or
        // more gives 0.
        double sc = 1 - Math.min(Math.sqrt(speed * speed + s.vy * s.vy), 1.5) / 1.5;
        // Later tail damage costs less: handback 80 and damage at tick 20 give 100,060. Hurt
        // maneuvers, near 1,000,000, always rank worse.
        double cost = tail.hurt()
                ? 100_000 + (cfg.handback - tail.damageTick)
                : cfg.wTrack * tc + cfg.wOpen * oc + cfg.wSpeed * sc + (settled ? 0 : cfg.wUnsettled);
        return new Candidate(m, mo, tail, settled, cost, tc, oc, sc, open, speed, s0.y - s.y);
    }

    /** Clear distance ahead along {@code yaw}, on a line sinking one block per eight, or the cap. */
    static double openAhead(BlockGrid g, double x, double y, double z, double yaw) {
        double r = Math.toRadians(yaw);
        // Same convention as Pilot.trackYaw: yaw 0 faces +Z, yaw 90 faces -X.
        double hx = -Math.sin(r), hz = Math.cos(r);
        for (double d = 1; d <= OPEN_REACH; d += 1) {
            // The line starts 0.3 above y and sinks 1/8 block per block, so at d = 8 the sample is
            // 0.7 below y. A two-block-tall column is tested at each step.
            double px = x + hx * d, py = y + 0.3 - d / 8, pz = z + hz * d;
            int bx = (int) Math.floor(px), by = (int) Math.floor(py), bz = (int) Math.floor(pz);
            // Returns the last clear distance, so 0 if the first sample is blocked.
            if (blocks(g.get(bx, by, bz)) || blocks(g.get(bx, by + 1, bz))) return d - 1;
        }
        return OPEN_REACH;
    }

    private static boolean blocks(BlockInfo b) {
        // A block stops the line if its shape is non-empty, or if it is a hazard whatever its
        // shape.
        return !b.shape.empty || b.is(BlockInfo.HAZARD);
    }

    /**
     * Evaluates every seed, plus the incumbent if given, then mutates the best of the pool until
     * the budget (or the fixed number of variations) runs out. Keeps the best twelve.
     */
    public Candidate search(MoveState s0, float yaw, float pitch,
                            Candidate incumbent, long budgetNanos, long seed) {
        long t0 = System.nanoTime();
        long deadline = t0 + budgetNanos;
        List<Candidate> pool = new ArrayList<>();
        // The incumbent keeps the cost the caller computed, so it must come from the same s0, yaw
        // and pitch.
        if (incumbent != null) pool.add(incumbent);
        // Every seed is evaluated even past the budget; only the mutations below watch the clock.
        // fresh() leaves the portfolio's own progress untouched.
        for (Maneuver m : seeds) pool.add(evaluate(m.fresh(), s0, yaw, pitch));
        // List.sort is stable, so on a tie the incumbent stays ahead of the seeds.
        pool.sort(Comparator.comparingDouble(c -> c.cost));

        SplittableRandom r = new SplittableRandom(seed);
        // With variations set the clock decides nothing, and the seeded SplittableRandom makes the
        // result repeatable.
        for (int n = 0; cfg.variations > 0 ? n < cfg.variations : System.nanoTime() < deadline; n++) {
            double used = cfg.variations > 0 ? n / (double) cfg.variations
                    : (System.nanoTime() - t0) / (double) budgetNanos;
            // Parent from the top four of the pool, biased toward the best; the mutation scale
            // shrinks as the budget is used up.
            Candidate parent = pool.get(Math.min(pool.size() - 1, (int) (r.nextDouble() * r.nextDouble() * 4)));
            // Scale falls from 1 to a floor of 0.15: with 60% of the budget used it is 0.4.
            Candidate c = evaluate(parent.plan.mutate(r, Math.max(0.15, 1 - used)), s0, yaw, pitch);
            int at = 0;
            while (at < pool.size() && pool.get(at).cost <= c.cost) at++;
            // A child enters only within the first twelve places, and each entry drops the last,
            // so a pool that started above twelve keeps its size.
            if (at < 12) {
                pool.add(at, c);
                if (pool.size() > 12) pool.remove(pool.size() - 1);
            }
        }
        return pool.get(0);
    }

    /**
     * The first seed, in portfolio order, whose maneuver and handback both stay unhurt. Seeds
     * named {@code first} are tried before the rest. Null if none is found within the budget.
     */
    public Candidate firstFull(MoveState s0, float yaw, float pitch, String first, long budgetNanos) {
        // There is no deadline when variations is set.
        long deadline = cfg.variations > 0 ? Long.MAX_VALUE : System.nanoTime() + budgetNanos;
        if (first != null) {
            // The first-named seed is tried whatever the budget.
            for (Maneuver m : seeds) {
                if (m.name.equals(first)) {
                    Candidate c = evaluate(m.fresh(), s0, yaw, pitch);
                    if (c.full) return c;
                }
            }
        }
        for (Maneuver m : seeds) {
            if (m.name.equals(first)) continue;
            // The deadline is checked before each evaluation, so the overrun is at most one
            // evaluation. A timeout returns null even if an untried seed would have got out.
            if (System.nanoTime() > deadline) return null;
            Candidate c = evaluate(m.fresh(), s0, yaw, pitch);
            if (c.full) return c;
        }
        return null;
    }

    /**
     * The decision while the do-nothing pilot flies. One call, budgeted end to end.
     */
    public Verdict watch(MoveState s0, float yaw, float pitch, Pilot doNothing, long seed) {
        long t0 = System.nanoTime();
        // Reset per call so the Verdict reports this call's work alone.
        steps = 0;
        candidates = 0;

        Outcome danger = fly(s0, yaw, pitch, doNothing, cfg.horizon);
        if (!danger.hurt()) return new Verdict(Kind.SAFE, null, danger, 0, steps, System.nanoTime() - t0);

        // Take one more tick of doing nothing, then hold still for the freeze; if a seed still
        // gets out from there, waiting is enough for now.
        Outcome next = fly(s0, yaw, pitch, doNothing, 1);
        if (!next.hurt()) {
            Outcome frozen = fly(next.end, next.yaw, next.pitch, Pilot.HOLD, cfg.freeze);
            if (!frozen.hurt()) {
                // The seed that worked last time is tried first.
                Candidate c = firstFull(frozen.end, frozen.yaw, frozen.pitch, lastWaitSeed, cfg.checkNanos);
                if (c != null) {
                    lastWaitSeed = c.plan.name;
                    return new Verdict(Kind.WAIT, c, danger, candidates, steps, System.nanoTime() - t0);
                }
            }
        }

        Candidate best = search(s0, yaw, pitch, null, cfg.fireNanos, seed);
        // With danger 10 and mitigate 2, a best rescue taking 8.5 damage is NO_HELP and one taking
        // 7 is FIRE. An unhurt maneuver, even with a hurt tail, always fires.
        if (best.move.hurt() && best.move.damage > danger.damage - cfg.mitigate) {
            return new Verdict(Kind.NO_HELP, best, danger, candidates, steps, System.nanoTime() - t0);
        }
        return new Verdict(Kind.FIRE, best, danger, candidates, steps, System.nanoTime() - t0);
    }

    /**
     * The steering loop. When the maneuver is done or the flight has settled at a moderate
     * pitch, and flying hands-off stays unhurt, control is handed back; otherwise a search runs,
     * with hysteresis in favour of the maneuver in flight.
     */
    public Verdict steer(MoveState s0, float yaw, float pitch, Maneuver current, long seed) {
        long t0 = System.nanoTime();
        steps = 0;
        candidates = 0;

        // No maneuver counts as done.
        boolean done = current == null || current.gliding();
        if ((done || settled(s0, yaw, current)) && pitch >= HANDBACK_PITCH_UP && pitch <= HANDBACK_PITCH_DOWN) {
            // Handing back while a maneuver is unfinished needs twice the clear handback: 160
            // ticks at handback 80.
            Outcome hands = fly(s0, yaw, pitch, Pilot.HOLD, done ? cfg.handback : 2 * cfg.handback);
            if (!hands.hurt()) {
                return new Verdict(Kind.HANDBACK, null, hands, candidates, steps, System.nanoTime() - t0);
            }
        }
        // evaluate copies current, so it is scored from where it has got to and its own progress
        // is not disturbed.
        Candidate inc = current == null ? null : evaluate(current, s0, yaw, pitch);
        Candidate best = search(s0, yaw, pitch, inc, cfg.steerNanos, seed);
        // Keep the maneuver in flight unless the challenger is full where it is not, or clearly cheaper.
        if (inc != null && best != inc && (!best.full || inc.full) && !(best.cost < inc.cost - cfg.hysteresis)) {
            best = inc;
        }
        return new Verdict(Kind.STEER, best, null, candidates, steps, System.nanoTime() - t0);
    }

    /** Moving, with yaw within {@link #SETTLED_YAW} of the track. */
    static boolean settled(MoveState s, float yaw, Maneuver current) {
        // Same speed threshold as a maneuver's track.
        double speed = Math.sqrt(s.vx * s.vx + s.vz * s.vz);
        return speed > Maneuver.TRACK_MIN_SPEED
                && Math.abs(Pilot.wrap(yaw - Pilot.trackYaw(s.vx, s.vz))) <= SETTLED_YAW;
    }

    static String kindNames(int k) {
        // Returns an empty string when k is 0.
        List<String> l = new ArrayList<>();
        if ((k & GlideSim.WALL) != 0) l.add("wall");
        if ((k & GlideSim.FALL) != 0) l.add("fall");
        if ((k & GlideSim.HAZARD) != 0) l.add("hazard");
        if ((k & GlideSim.VOID) != 0) l.add("void");
        return String.join("+", l);
    }
}
