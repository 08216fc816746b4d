/*
 * Steps an elytra glide one tick at a time over a fixed block grid and scores the damage of that
 * tick. Each step copies the state, runs the movement model on the real grid, and reruns the copy
 * over an all-air grid to measure the speed a wall took off. It then adds fall, hazard and void
 * damage and applies a rocket boost last. The scratch fields before and v are reused on every
 * call, so one instance is not shared between threads.
 */
package ai.rrw.kine.guard;

import ai.rrw.kine.autoflight.TakeoffModel;
import ai.rrw.kine.compat.Rules;
import ai.rrw.kine.move.BlockGrid;
import ai.rrw.kine.move.BlockInfo;
import ai.rrw.kine.move.Body;
import ai.rrw.kine.move.GroundPhysics;
import ai.rrw.kine.move.MoveState;

/**
 * Elytra flight and what it costs, one tick at a time: the mod's movement model over a block
 * snapshot, a rocket's thrust when boosting, and the damage the game would deal. It reads only the
 * grid it is given, never the live world, so it runs on the worker thread; it keeps scratch space,
 * so one instance serves one thread.
 */
public final class GlideSim {

    /** Bits of {@link #lastKinds}. */
    static final int WALL = 1, FALL = 2, HAZARD = 4, VOID = 8;
    /** The void kills: more than any health bar. */
    static final double VOID_DAMAGE = 100;
    /** A hazard's hit; lava's is {@link #LAVA_DAMAGE}. */
    static final double HAZARD_DAMAGE = 1, LAVA_DAMAGE = 4;

    /** Nothing in the way anywhere: the free flight a wall impact is measured against. */
    private static final BlockGrid OPEN = new BlockGrid(0, 0, 0, 0, 0, 0) {
        // Every cell reads as air, so the free run never hits anything.
        @Override
        public BlockInfo get(int x, int y, int z) {
            return BlockInfo.AIR;
        }
    };

    /** What hurt in the last {@link #step}: WALL, FALL, HAZARD and VOID bits, 0 for nothing. */
    public int lastKinds;

    /**
     * physics reads the given grid; free reads OPEN with the same body, giving the reference
     * flight for wall impacts.
     */
    private final GroundPhysics physics, free;
    private final int minY;
    private final double safeFall;
    private final MoveState before = new MoveState();
    private final double[] v = new double[3];

    /**
     * {@code grid} is a block snapshot (live, a GuardWorld grid); {@code safeFall} is the player's
     * safe fall distance.
     */
    public GlideSim(BlockGrid grid, Body body, int minY, double safeFall) {
        this.physics = new GroundPhysics(grid, body);
        this.free = new GroundPhysics(OPEN, body);
        this.minY = minY;
        this.safeFall = safeFall;
    }

    public BlockGrid grid() {
        return physics.grid();
    }

    /**
     * Advances {@code s} one tick with no keys pressed, looking at yaw and pitch, and returns the
     * damage taken (0 for none). Boosting pushes after the move, as {@link TakeoffModel} plans it.
     */
    public double step(MoveState s, float yaw, float pitch, boolean boost) {
        // The state is copied before the real step changes s; free.step then overwrites this copy,
        // which is only scratch space.
        before.set(s);
        physics.step(s, 0, yaw, pitch);
        double dmg = 0;
        int kinds = 0;
        // The game hurts a glider for the horizontal speed a wall takes off it: lost × 10 − 3. The
        // speed it came in with is the same tick flown where nothing is in the way.
        if (s.horizontalCollision && s.fallFlying && !s.inWater && !s.inLava) {
            free.step(before, 0, yaw, pitch);
            // For example, entering at 2.0 blocks per tick and leaving the wall at 0.5 gives 1.5 ×
            // 10 − 3 = 12 damage; a loss of 0.3 or less costs nothing.
            double d = (Math.hypot(before.vx, before.vz) - Math.hypot(s.vx, s.vz)) * 10 - 3;
            if (d > 0) {
                dmg += d;
                kinds |= WALL;
            }
        }
        // Each block fallen past the safe distance costs a point, scaled by the block landed on (hay,
        // beds), rounded as the release does; the 1e-9 keeps float dust from moving a whole fall.
        double over = (s.landedFall - safeFall) * s.landedFallFactor;
        // For example, landedFall 5.3 with safeFall 3 and factor 1 gives over = 2.3, which rounds
        // to 3 if up and to 2 if down.
        double fall = Rules.FALL_DAMAGE_ROUNDS_UP ? Math.ceil(over - 1e-9) : Math.floor(over + 1e-9);
        if (fall > 0) {
            dmg += fall;
            kinds |= FALL;
        }
        if ((s.touched & BlockInfo.HAZARD) != 0) {
            // A fluid that is not water is lava.
            boolean lava = (s.touched & (BlockInfo.FLUID | BlockInfo.WATER)) == BlockInfo.FLUID;
            dmg += lava ? LAVA_DAMAGE : HAZARD_DAMAGE;
            kinds |= HAZARD;
        }
        // No block exists below minY, so being at or under it means falling into the void, whether
        // the grid reads that space as air or as unknown.
        if (s.y <= minY) {
            dmg += VOID_DAMAGE;
            kinds |= VOID;
        }
        // The boost is applied after the damage, so it changes the velocity of the next tick and
        // not the damage scored for this one.
        if (boost && s.fallFlying) {
            v[0] = s.vx;
            v[1] = s.vy;
            v[2] = s.vz;
            TakeoffModel.boost(yaw, pitch, v);
            s.vx = v[0];
            s.vy = v[1];
            s.vz = v[2];
        }
        // lastKinds is overwritten on every step, so it describes only the latest tick.
        lastKinds = kinds;
        return dmg;
    }
}
