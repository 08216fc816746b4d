/*
 * Lets RecedingSearch plan layer 2's run by simulating the body tick by tick through
 * GroundPhysics. step changes a RunWorld in place, recording sent yaw, pitch and keys, the first
 * yaw, the take-off height and arrival. estimate reads those to project a fall and price the
 * distance left along the Field. bearing picks the aim point each action's heading is offset from:
 * the goal, a free target, or a point ahead on the field. plan should be used in place of a bare
 * rs.plan, so the free target's memory is updated before each search and free() knows when to give
 * up on the target.
 */
package ai.rrw.kine.walk;

import ai.rrw.kine.move.GameMath;
import ai.rrw.kine.move.GroundPhysics;
import ai.rrw.kine.move.MoveState;
import ai.rrw.kine.search.Model;
import ai.rrw.kine.search.RecedingSearch;

import java.util.SplittableRandom;

/**
 * Layer 2's run as a search model. An action is a heading, in degrees off the bearing of the aim
 * point, and a gait (a set of keys), held for a tick; a block of held ticks keeps the heading it
 * started with. A tick costs one, and the estimate is the ticks left at a sprint along the field's
 * way to the goal, taken from where an airborne body comes down. A failure (hurt, lava, a fall
 * further than allowed, or standing more than a block below the way) costs {@link #FAIL}. The run
 * is deterministic: the random source is never read, and may be null.
 */
final class RunModel implements Model<RunWorld> {
    /** The cost of a failure; a step returning 40 or more failed. */
    static final double FAIL = 1000;
    /** Blocks per tick at a sprint, and ticks per block. */
    static final double SPRINT = 0.2806, PACE = 1 / SPRINT;
    /** Ticks lost by a body on the ground that is not running at a sprint toward the aim point (a
     *  stopped one has to take a run-up again), or that is moving when it should stand; and by one
     *  that has a step to climb before the goal. */
    static final double LAG = 8, CLIMB = 5;
    /** Ticks per 90 degrees the first step turns from the yaw last sent. */
    static final double TURN = 0.5;
    /** Blocks ahead along the way the body steers at. */
    static final double LOOK = 1.5;
    /** Ticks an airborne body's fall is followed by the estimate. */
    static final int FALL_TICKS = 30;
    /** Ticks a free target may go without the body closing on it before the run follows the way again. */
    static final int PATIENCE = 10;
    /**
     * Heading offsets in degrees from the bearing.
     */
    static final float[] HEADINGS = {0, -12, 12, -35, 35};
    private static final int F = MoveState.FORWARD, S = MoveState.SPRINT, J = MoveState.JUMP;
    /** Keys of each gait: none, walk, sprint, sprint-jump, jump, back, sneak; then, for a glide, a
     *  fresh jump press (it opens the elytra in the air) and a dive. */
    static final int[] GAIT_KEYS = {0, F, F | S, F | S | J, F | J, MoveState.BACKWARD, F | MoveState.SHIFT,
        F | S | J, F | S};
    /**
     * OPEN and DIVE can be picked only when gaits is 9.
     */
    static final int GAITS = 7, OPEN = 7, DIVE = 8;
    static final float DIVE_PITCH = 30;

    /**
     * Stepped in place on each world's state; the grid it holds is also read for step-ups.
     */
    final GroundPhysics phys;
    private final Field field;
    private final int goalX, goalZ;
    private final float viewPitch;
    private final double maxFall;
    /** Gaps may be jumped; without it a jump only climbs a step ahead. */
    boolean parkour;
    /** Hold the body still on the goal column. */
    boolean stand;
    /** The goal's height; NaN for any. */
    double goalY = Double.NaN;
    /** A free target to run at, NaN when none; its memory, and the present tick. */
    double targetX = Double.NaN, targetY = Double.NaN, targetZ = Double.NaN;
    /**
     * Shared across ticks by the caller and updated only by plan().
     */
    FreeMemory freeMemory;
    int now;
    /** The gaits in use: {@link #GAITS}, or 9 for a body that glides. */
    int gaits = GAITS;

    /** {@code f} may be null: the way is then straight to the goal column. */
    RunModel(GroundPhysics phys, Field f, int goalX, int goalZ, float viewPitch, double maxFall) {
        this.phys = phys;
        this.field = f;
        this.goalX = goalX;
        this.goalZ = goalZ;
        this.viewPitch = viewPitch;
        this.maxFall = maxFall;
    }

    /** What a free target remembers across ticks: the nearest the body has come to it, and when. */
    static final class FreeMemory {
        final long target;
        double best = Double.POSITIVE_INFINITY;
        int since;

        FreeMemory(long key) { target = key; }

        /** The key of the block holding a point. */
        static long key(double x, double y, double z) {
            // 26 bits of x, 26 of z and 12 of y, each masked so negative coordinates wrap into
            // their field.
            return ((long) GameMath.floor(x) & 0x3FFFFFF) << 38 | ((long) GameMath.floor(z) & 0x3FFFFFF) << 12
                | GameMath.floor(y) & 0xFFF;
        }
    }

    /** Plans from the root, first noting how near the root is to a free target. */
    static RecedingSearch.Result plan(RunModel m, RecedingSearch<RunWorld> rs, RunWorld root, int[] prev, int shift,
            RecedingSearch.Effort e, long seed) {
        FreeMemory f = m.freeMemory;
        if (f != null && !Double.isNaN(m.targetX)) {
            double d = Math.hypot(root.s.x - m.targetX, root.s.z - m.targetZ);
            // Only a gain of more than 0.05 blocks counts, so creeping closer does not keep
            // resetting the patience clock.
            if (d < f.best - 0.05) {
                f.best = d;
                f.since = m.now;
            }
        }
        return rs.plan(root, prev, shift, e, seed);
    }

    /** In the air: not on the ground, in a fluid or on a climbable block. */
    static boolean airborne(GroundPhysics phys, MoveState s) {
        // A body in water, lava or on a climbable block is not airborne even when off the ground.
        return !s.onGround && !s.inWater && !s.inLava && !phys.onClimbable(s);
    }

    /** The body is held on the goal column (its footprint over it) at the goal's height. */
    boolean arrived(MoveState s) {
        // The 0.3 half-width footprint only has to overlap the column; with goalY set, the height
        // must be within 0.5.
        return !airborne(phys, s) && s.x + 0.3 > goalX && s.x - 0.3 < goalX + 1 && s.z + 0.3 > goalZ
            && s.z - 0.3 < goalZ + 1 && (Double.isNaN(goalY) || Math.abs(s.y - goalY) < 0.5);
    }

    @Override public RunWorld copy(RunWorld w) { return w.copy(); }

    /**
     * With the 5 headings that is 35 actions, or 45 for a gliding body.
     */
    @Override public int actionCount() { return HEADINGS.length * gaits; }

    @Override
    public double step(RunWorld w, int action, int hold, SplittableRandom rng) {
        MoveState s = w.s;
        // For example, action 17 with 7 gaits is gait 3 (sprint-jump) with heading index 2 (+12
        // degrees).
        int gait = action % gaits;
        // Held ticks reuse the yaw sent last, so a block keeps the heading its first tick chose.
        float yaw = hold > 0 ? w.sentYaw : bearing(s, w.sentYaw) + HEADINGS[action / gaits];
        float pitch = gait == DIVE ? DIVE_PITCH : viewPitch;
        int keys = GAIT_KEYS[gait];
        // OPEN presses jump only when it was up last tick, so holding the gait alternates press
        // and release.
        if (gait == OPEN && (w.lastKeys & J) != 0) keys &= ~J;
        // Without parkour a grounded jump is kept only if stepAhead finds a climb; jump keys in
        // the air are left alone.
        if (!parkour && (keys & J) != 0 && s.onGround && !stepAhead(s, yaw)) keys &= ~J;
        double c = 1;
        // firstYaw is NaN only before a plan's first step, so only that step pays for turning; for
        // example a 90 degree turn costs 1.5 and a 180 degree turn 2.0.
        if (Float.isNaN(w.firstYaw)) {
            w.firstYaw = yaw;
            c += TURN * Math.abs(GameMath.wrapDegrees(yaw - w.sentYaw)) / 90;
        }
        boolean was = w.arrived;
        int harm = s.harmTicks;
        phys.step(s, keys, yaw, pitch);
        w.sentYaw = yaw;
        w.sentPitch = pitch;
        w.lastKeys = keys;
        w.ticks++;
        // Once arrived, later steps cost nothing unless the body must stand.
        if (was && !stand) return 0;
        // harm is read before the step, so any new harm this tick fails.
        if (failed(s, w.takeoffY, harm)) return FAIL;
        // takeoffY follows the body while it stands, swims or climbs, so fall limits are measured
        // from the last footing.
        if (!airborne(phys, s)) w.takeoffY = s.y;
        if (arrived(s)) w.arrived = true;
        // When standing, each tick also pays for distance from the column centre; for example 0.5
        // blocks off costs 1 + 0.5 * 3.564, about 2.78.
        return stand ? c + PACE * Math.hypot(s.x - goalX - 0.5, s.z - goalZ - 0.5) : c;
    }

    @Override
    public double estimate(RunWorld w) {
        if (w.arrived && !stand) return 0;
        MoveState s = w.s;
        int t = 0;
        if (airborne(phys, s)) {
            s = s.copy();
            // The fall is simulated on a copy with the last keys minus jump, for up to 30 ticks; a
            // failure returns FAIL plus the ticks, and landing on the goal returns just the ticks.
            int keys = w.lastKeys & ~J, harm = s.harmTicks;
            while (t < FALL_TICKS && airborne(phys, s)) {
                phys.step(s, keys, w.sentYaw, w.sentPitch);
                t++;
                if (failed(s, w.takeoffY, harm)) return FAIL + t;
                if (!stand && arrived(s)) return t;
            }
        }
        if (stand)
            return t + PACE * Math.hypot(s.x - goalX - 0.5, s.z - goalZ - 0.5) + LAG * Math.hypot(s.vx, s.vz) / SPRINT;
        double d;
        if (field == null) d = Math.hypot(s.x - goalX - 0.5, s.z - goalZ - 0.5);
        else if (free()) d = Math.hypot(s.x - targetX, s.z - targetZ) + field.toGo(targetX, targetY, targetZ);
        else d = field.toGo(s.x, s.y, s.z);
        double lag = 0;
        if (s.onGround) {
            // v is the ground velocity along the bearing, with forward as (-sin b, cos b), the
            // same convention bearing uses.
            double b = Math.toRadians(bearing(s, w.sentYaw)), v = -Math.sin(b) * s.vx + Math.cos(b) * s.vz;
            // Clamped to [0, 1]: standing still adds 8, half sprint speed 4, sprint speed or more
            // nothing.
            lag = LAG * (1 - Math.max(0, Math.min(1, v / SPRINT)));
            // With goalY NaN the comparison is false, so no climb penalty is added.
            if (goalY - s.y > phys.body().stepHeight) lag += CLIMB;
        }
        return t + PACE * d + lag;
    }

    /** A free target is set and the body has closed on it lately. */
    private boolean free() {
        // With no memory the target stays free; with memory it is dropped once 10 ticks pass
        // without closing on it.
        return !Double.isNaN(targetX) && (freeMemory == null || now - freeMemory.since <= PATIENCE);
    }

    /** The yaw toward the aim point: the goal column when standing, a free target, or a point ahead
     *  on the way; {@code keep} when the body is almost on it. */
    private float bearing(MoveState s, float keep) {
        double ax, az;
        if (stand || field == null) { ax = goalX + 0.5; az = goalZ + 0.5; }
        else if (free()) { ax = targetX; az = targetZ; }
        else {
            double[] a = field.ahead(s.x, s.y, s.z, LOOK);
            ax = a[0];
            az = a[2];
        }
        // Within half a block of the aim point the old yaw is kept, so the body does not spin
        // about it.
        if (Math.hypot(ax - s.x, az - s.z) < 0.5) return keep;
        // Degrees with 0 facing +z and positive turning toward -x, matching the sin and cos in
        // estimate and stepAhead.
        return (float) Math.toDegrees(Math.atan2(-(ax - s.x), az - s.z));
    }

    private boolean failed(MoveState s, double takeoffY, int harm) {
        // Lava, any new harm, or a landed fall whose distance times its factor is over maxFall.
        if (s.inLava || s.harmTicks > harm || s.landedFall * s.landedFallFactor > maxFall + 1e-3) return true;
        // For example, with maxFall 3 and take-off at 64, going below 60 fails even before
        // landing.
        if (s.y < takeoffY - maxFall - 1) return true;
        // Standing or swimming more than a block below the way fails; with no field this test is
        // skipped.
        return field != null && (s.onGround || s.inWater) && field.below(s.x, s.y, s.z) > 1;
    }

    /** A floor within a block ahead along the yaw stands higher than a step: a jump there climbs. */
    private boolean stepAhead(MoveState s, float yaw) {
        double dx = -Math.sin(Math.toRadians(yaw)), dz = Math.cos(Math.toRadians(yaw));
        double top = s.y + phys.body().stepHeight + 1e-3;
        // Samples at 0.5, 0.9 and 1.3 blocks ahead, at the feet's block and the one above; any top
        // higher than a step from the feet counts.
        for (double d = 0.5; d <= 1.31; d += 0.4) {
            int x = GameMath.floor(s.x + dx * d), z = GameMath.floor(s.z + dz * d);
            for (int y = GameMath.floor(s.y); y <= GameMath.floor(s.y) + 1; y++)
                if (y + phys.grid().get(x, y, z).shape.top() > top) return true;
        }
        return false;
    }
}
