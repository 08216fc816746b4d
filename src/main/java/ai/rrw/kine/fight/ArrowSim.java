/*
 * Simulates one incoming projectile tick by tick, so fight code can predict whether and how hard
 * it hits the player. Each tick applies gravity and acceleration and cuts the move at the first
 * block via Blast.clear. It then tests the cut move against the player's box widened by
 * HIT_MARGIN. A hit or block stop records the end point, which splashOn turns into splash
 * coverage. copy lets a caller run ahead on a duplicate without disturbing the tracked projectile.
 */
package ai.rrw.kine.fight;

import ai.rrw.kine.compat.Rules;
import ai.rrw.kine.move.BlockGrid;

/**
 * A projectile in flight toward the player: arrows and tridents, fireballs, wind charges and
 * thrown potions. The defaults are a plain arrow's: gravity 0.05 after the move, drag 0.99, and
 * damage {@code ceil(speed · base)} on a hit.
 */
public final class ArrowSim {
    /** The player's box is widened by this much for a projectile's hit test. */
    static final double HIT_MARGIN = 0.3;
    /** Splash potions reach this far. */
    static final double SPLASH = 4;

    /**
     * age counts tick calls, including the one in which the projectile stops.
     */
    public int id, age;
    public boolean alive = true;
    /** Spawned this tick: it does not move until the next. */
    public boolean fresh;
    public double x, y, z, vx, vy, vz;
    public double gravity = 0.05, drag = 0.99;
    /** Gravity before the move rather than after it. */
    public boolean gravityFirst;
    /** Speed added each tick along the flight (fireballs). */
    public double accel;
    /** Hit damage when positive; otherwise {@code ceil(speed · base)}. */
    public double fixed, base = 2;
    /** Extra cost of a hit that lands. */
    public double extra;
    /** Mob-shot projectiles take the difficulty scale. */
    public boolean scales = true;
    /** Radius of the burst where it stops (wind charges), and where it stopped (NaN in flight). */
    public double burst;
    /**
     * Stays NaN until stop runs; splashOn reads NaN as not landed.
     */
    public double endX = Double.NaN, endY = Double.NaN, endZ = Double.NaN;
    public boolean splash;
    public double splashDamage, splashCost;

    /**
     * Copies field by field, so a simulation can step the copy while the original keeps its state;
     * a new field must be added here too.
     */
    public ArrowSim copy() {
        ArrowSim a = new ArrowSim();
        a.id = id; a.age = age; a.alive = alive; a.fresh = fresh;
        a.x = x; a.y = y; a.z = z; a.vx = vx; a.vy = vy; a.vz = vz;
        a.gravity = gravity; a.drag = drag; a.gravityFirst = gravityFirst; a.accel = accel;
        a.fixed = fixed; a.base = base; a.extra = extra; a.scales = scales;
        a.burst = burst; a.endX = endX; a.endY = endY; a.endZ = endZ;
        a.splash = splash; a.splashDamage = splashDamage; a.splashCost = splashCost;
        return a;
    }

    /**
     * One tick of flight. Blocks cut the move short; the player is hit if the move, so cut, enters
     * the widened box. Returns the hit damage (the projectile stops), or -1. A stop against the
     * player or a block records the end point.
     */
    public double tick(double[] pb, BlockGrid grid) {
        // Gravity-first projectiles lose gravity before moving; the rest lose it after drag, at
        // the end of the tick.
        age++;
        if (gravityFirst) vy -= gravity;
        if (accel > 0) {
            double s = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // accel lengthens the velocity along its own direction, so speed 1 with accel 0.1
            // becomes 1.1; a projectile at rest gets nothing, avoiding a divide by zero.
            if (s > 0) { vx += vx / s * accel; vy += vy / s * accel; vz += vz / s * accel; }
        }
        // t is taken as the clear fraction of the full move, where a value under 1 means a block
        // was met.
        double t = Blast.clear(grid, x, y, z, x + vx, y + vy, z + vz);
        // Searching only up to t means a player behind the block is not hit through it.
        double h = entry(pb, t);
        if (h >= 0) {
            // Damage uses the speed at impact, after acceleration but before drag: speed 3 with
            // base 2 gives ceil(6) = 6. A splash potion deals 0 on contact.
            double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
            stop(h);
            return fixed > 0 ? fixed : splash ? 0 : Math.ceil(speed * base);
        }
        // A block stop moves the projectile to where the move was cut and reports no damage.
        if (t < 1) { stop(t); return -1; }
        x += vx; y += vy; z += vz;
        vx *= drag; vy *= drag; vz *= drag;
        if (!gravityFirst) vy -= gravity;
        return -1;
    }

    /**
     * The coverage of a landed splash: 1 at the player, falling to 0 at {@link #SPLASH} blocks,
     * and 0 more than 2 blocks above or below. Before 1.21.6 the distance is taken to the feet,
     * since then to the nearest point of the box.
     */
    public double splashOn(double[] pb) {
        // pb holds the box as min x, y, z then max x, y, z. No end point, or an end more than 2
        // below the feet or above the top, gives no coverage.
        if (Double.isNaN(endX) || endY < pb[1] - 2 || endY > pb[4] + 2) return 0;
        double fx = (pb[0] + pb[3]) / 2, fz = (pb[2] + pb[5]) / 2, dx, dy, dz;
        // The feet rule measures from the centre of the feet; the other rule measures to the box,
        // counting 0 on any axis already inside it.
        if (Rules.SPLASH_FROM_FEET) { dx = endX - fx; dy = endY - pb[1]; dz = endZ - fz; }
        else { dx = gap(endX, pb[0], pb[3]); dy = gap(endY, pb[1], pb[4]); dz = gap(endZ, pb[2], pb[5]); }
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Worked: a landing 1 block away covers 1 - 1/4 = 0.75; at 4 blocks or more it covers 0.
        return d < SPLASH ? 1 - d / SPLASH : 0;
    }

    private static double gap(double v, double lo, double hi) {
        return v < lo ? lo - v : v > hi ? v - hi : 0;
    }

    /**
     * Moves the projectile that fraction of its velocity, then freezes it there.
     */
    private void stop(double t) {
        x += vx * t; y += vy * t; z += vz * t;
        endX = x; endY = y; endZ = z;
        alive = false;
    }

    /** Where, as a fraction of this tick's move, the move enters the widened player box; -1 if
        not within the first {@code upTo} of it. */
    private double entry(double[] pb, double upTo) {
        // Slab method: each axis narrows the interval [lo, hi] of move fractions spent inside the
        // widened box, and an empty interval means no hit.
        double lo = 0, hi = upTo;
        double[] p = {x, y, z}, v = {vx, vy, vz};
        for (int a = 0; a < 3; a++) {
            double min = pb[a] - HIT_MARGIN, max = pb[a + 3] + HIT_MARGIN;
            // An axis without motion can neither enter nor leave its slab, so it hits only if it
            // already lies within it.
            if (Math.abs(v[a]) < 1e-12) {
                if (p[a] < min || p[a] > max) return -1;
                continue;
            }
            // t0 and t1 are where the move crosses the slab's two faces; their order flips when
            // the velocity is negative, hence the min and max.
            double t0 = (min - p[a]) / v[a], t1 = (max - p[a]) / v[a];
            lo = Math.max(lo, Math.min(t0, t1));
            hi = Math.min(hi, Math.max(t0, t1));
            if (lo > hi) return -1;
        }
        // lo is the first fraction inside the box, and 0 when the projectile starts inside it.
        return lo;
    }
}
