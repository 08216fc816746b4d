/*
 * Simulates the kill aura for the search, one swing decision per tick. tick gathers the live mobs
 * within reach plus PLAY that the flee mask does not exclude, and builds a SwingPlan.Mob for each
 * with its yaw from sentYaw, turn ticks, contact time and sweep partners. SwingPlan.decide then
 * either turns sentYaw by at most turn degrees toward an aim or the flee heading, or snaps onto a
 * target and applies the hit and any sweep through hurt, which changes the MobSim objects it is
 * given. The caller sets fleeing (from the static fleeing) and fleeYaw before tick, and calls
 * endTick after each tick to add a charge tick.
 */
package ai.rrw.kine.fight;

import ai.rrw.kine.combat.SwingPlan;
import ai.rrw.kine.compat.Rules;
import ai.rrw.kine.move.GameMath;
import ai.rrw.kine.move.MoveState;

import java.util.ArrayList;
import java.util.List;

/**
 * The kill aura as the fight model sees it: each tick it decides with {@link SwingPlan} what to
 * hit and what to face, turns its sent yaw at most {@link #turn} degrees toward that, and swings.
 * The keys the plan chooses are read against the sent yaw, so the aura also steers the sprint.
 * Mobs the plan flees from are neither hit nor faced; with nothing to face, the aura turns to
 * the flee heading.
 */
public final class AuraSim {
    /** Mobs this far behind a flee heading (degrees off it) and this near count as fled. */
    static final double FLED_ANGLE = 90, FLED_RANGE = 8;
    /** A mob this far past the reach is still planned against. */
    static final double PLAY = 3;

    /** The held weapon; null when the aura is off. */
    public SwingPlan.Weapon weapon;
    /** Ticks of charge since the last swing. */
    public int k;
    /** The yaw sent with the player's movement, and the camera's. */
    public float sentYaw, viewYaw;
    /** Per mob: fled by the plan's heading; null for none. */
    public boolean[] fleeing;
    /**
     * The heading tick turns toward when the plan neither hits nor aims; NaN leaves sentYaw where
     * it is.
     */
    public float fleeYaw = Float.NaN;
    /** Attack reach from the eyes to the mob's box, and the sent yaw's turn per tick. */
    public double reach = 3, turn = 45;

    /**
     * Each field is copied on its own, and fleeing is cloned so a branch can change its mask
     * without changing the source; weapon is the same reference in both.
     */
    public AuraSim copy() {
        AuraSim a = new AuraSim();
        a.weapon = weapon; a.k = k; a.sentYaw = sentYaw; a.viewYaw = viewYaw;
        a.fleeing = fleeing == null ? null : fleeing.clone();
        a.fleeYaw = fleeYaw; a.reach = reach; a.turn = turn;
        return a;
    }

    /** Which mobs (by index) a move along {@code heading} flees from: live ones within
        {@link #FLED_RANGE} that it leaves behind. Null for a NaN heading. */
    public static boolean[] fleeing(MobSim[] mobs, double x, double y, double z, float heading) {
        // With no heading to flee along, no mob counts as fled, and tick reads the null mask as
        // fleeing none.
        if (Float.isNaN(heading)) return null;
        boolean[] f = new boolean[mobs.length];
        for (int i = 0; i < mobs.length; i++) {
            MobSim m = mobs[i];
            double dx = m.x - x, dz = m.z - z;
            // Heading 0 with a live mob at dx 0, dz -5 gives yawTo about 180, which is more than
            // 90 off, and it is 5 blocks away, so it is fled; the same mob at dz +5 gives 0 and is
            // not fled. Dead mobs are never fled.
            f[i] = m.alive && dx * dx + dz * dz <= FLED_RANGE * FLED_RANGE
                    && Math.abs(GameMath.wrapDegrees(yawTo(dx, dz) - heading)) > FLED_ANGLE;
        }
        return f;
    }

    /**
     * This tick's aura: plan, turn, and swing. {@code pdx, pdz} is the player's last move, which
     * with {@code walkSpeed} decides a sweep. Returns the health the swing removed from the mobs,
     * and applies it, with its knockback, to them.
     */
    public double tick(MoveState p, double pdx, double pdz, float walkSpeed, MobSim[] mobs) {
        if (weapon == null) return 0;
        // Reach is measured from the eyes, which sit 1.27 above the feet in the crouch pose and
        // 1.62 otherwise.
        double eye = p.y + (p.crouchPose ? 1.27 : 1.62);
        List<SwingPlan.Mob> plan = new ArrayList<>();
        List<MobSim> planned = new ArrayList<>();
        for (int i = 0; i < mobs.length; i++) {
            MobSim m = mobs[i];
            double d = reachTo(m, p.x, eye, p.z);
            // Mobs that are dead, farther than reach plus PLAY, or fled get no entry, so indices
            // into plan match planned and not mobs.
            if (!m.alive || d > reach + PLAY || fleeing != null && fleeing[i]) continue;
            SwingPlan.Mob s = new SwingPlan.Mob(m.health, m.armour);
            s.toughness = m.toughness;
            s.bonus = m.bonus;
            s.freshIn = m.freshIn;
            s.lastHurt = m.lastHurt;
            // Wrapped to within 180 either way of the sent yaw, so 0 means the sent yaw already
            // faces the mob's centre.
            s.yaw = GameMath.wrapDegrees(yawTo(m.x - p.x, m.z - p.z) - sentYaw);
            // The floor of 0.1 keeps the atan below finite when the mob stands on the player's
            // column.
            double h = Math.max(0.1, Math.hypot(m.x - p.x, m.z - p.z));
            // The angle at which the box edge appears: width 0.6 at 3 blocks gives atan(0.1),
            // about 5.7 degrees.
            s.halfWidth = Math.toDegrees(Math.atan(m.width / 2 / h));
            // Only the part of the angle outside the box must be turned: yaw 100 with half-width
            // 5.7 and turn 45 gives ceil(94.3 / 45) = 3 ticks, so that mob is not reachable this
            // tick.
            s.turnTicks = (int) Math.ceil(Math.max(0, Math.abs(s.yaw) - s.halfWidth) / turn);
            s.reachable = d <= reach && s.turnTicks <= 1;
            // Ticks until its widened box reaches the player, for those that walk into reach.
            double gap = h - m.width / 2 - 0.3 - m.reach;
            // A gap of 2 blocks at speed 0.25 gives 8 ticks; an overlapping gap gives 0, and a mob
            // with no attack damage never makes contact.
            s.contact = m.attackDamage > 0 ? Math.max(0, gap) / Math.max(1e-3, m.speed) : Double.POSITIVE_INFINITY;
            plan.add(s);
            planned.add(m);
        }
        // For each planned mob, the plan indices of the other planned mobs its sweep would catch;
        // every pair is tested in both orders.
        for (int i = 0; i < planned.size(); i++) {
            List<Integer> sw = new ArrayList<>();
            for (int j = 0; j < planned.size(); j++) if (j != i && swept(planned.get(i), planned.get(j), p)) sw.add(j);
            plan.get(i).swept = sw.stream().mapToInt(Integer::intValue).toArray();
        }
        // A crit needs the player falling through the air without sprinting.
        boolean canCrit = !p.onGround && p.vy < 0 && !p.sprinting;
        // Rules picks whether the sweep test reads the player's last move or the current
        // horizontal velocity.
        double moved = Rules.SWEEP_BY_WALK_DIST ? Math.hypot(pdx, pdz) : Math.hypot(p.vx, p.vz);
        boolean canSweep = p.onGround && !p.sprinting && moved < walkSpeed;
        SwingPlan.Swing s = SwingPlan.decide(weapon, k, canSweep, canCrit, -1, plan, turn);
        // A negative hit means no swing this tick, so k is not reset and keeps charging.
        if (s.hit() < 0) {
            // The aim's yaw is relative, so adding sentYaw gives the absolute heading; with no aim
            // the flee heading is used.
            float want = s.aim() >= 0 ? (float) (sentYaw + plan.get(s.aim()).yaw) : fleeYaw;
            if (!Float.isNaN(want)) {
                float d = GameMath.wrapDegrees(want - sentYaw);
                // The step is clamped to turn: 70 degrees off with turn 45 moves the sent yaw 45
                // this tick and leaves 25.
                sentYaw = GameMath.wrapDegrees(sentYaw + (float) Math.max(-turn, Math.min(turn, d)));
            }
            return 0;
        }
        MobSim t = planned.get(s.hit());
        // A hit sets the sent yaw straight onto the target's centre, with no turn limit.
        sentYaw = GameMath.wrapDegrees((float) (sentYaw + plan.get(s.hit()).yaw));
        float c = SwingPlan.charge(k, weapon.delay());
        // Both crits and sweeps need the charge above 0.9.
        boolean crit = canCrit && c > 0.9f;
        // A sprinting hit throws the target back at 0.9 instead of 0.4.
        double dealt = hurt(t, SwingPlan.hitDamage(weapon, t.bonus, c, crit), p, p.sprinting ? 0.9 : 0.4);
        // Only a sword sweeps, and not on a crit; each swept mob takes sweep damage and a 0.4
        // knockback through hurt, which can kill it.
        if (weapon.sword() && canSweep && c > 0.9f && !crit) {
            for (int j : plan.get(s.hit()).swept) {
                MobSim o = planned.get(j);
                dealt += hurt(o, SwingPlan.sweepDamage(weapon, o.bonus, c), p, 0.4);
            }
        }
        // a sprinting hit ends the sprint and slows the player
        if (p.sprinting) { p.vx *= 0.6; p.vz *= 0.6; p.sprinting = false; }
        // The charge restarts after a swing, and endTick makes it 1 by the next plan.
        k = 0;
        return dealt;
    }

    /**
     * Runs once after every tick, whether or not tick swung, so k counts the ticks since the last
     * swing.
     */
    public void endTick() {
        k++;
    }

    /** A hit of {@code dmg} on {@code m}: in full when fresh, else only what exceeds the hit that
        opened its hurt window; then the knockback away from the player. Returns the health
        removed. */
    static double hurt(MobSim m, double dmg, MoveState p, double knock) {
        // Within a window a repeat hit pays only its excess: lastHurt 5 and a hit of 7 give raw 2,
        // and lastHurt becomes 7.
        boolean fresh = m.freshIn <= 0;
        double raw = fresh ? dmg : dmg - m.lastHurt;
        if (raw <= 0) return 0;
        // Armour applies after the window's subtraction, and the loss is capped at the health left
        // so overkill does not count.
        double got = Math.min(m.health, SwingPlan.afterArmour(raw, m.armour, m.toughness));
        m.health -= got;
        m.lastHurt = dmg;
        if (fresh) {
            // Only a fresh hit opens a ten-tick window and throws the mob back, halving its
            // horizontal velocity and adding knock along the line from the player.
            m.freshIn = 10;
            double dx = m.x - p.x, dz = m.z - p.z, h = Math.hypot(dx, dz);
            if (h > 1e-4) { m.vx = m.vx / 2 + dx / h * knock; m.vz = m.vz / 2 + dz / h * knock; }
        }
        if (m.health <= 0) m.alive = false;
        return got;
    }

    /** A sweep catches mobs within 1 block sideways and 0.25 up or down of the target's box,
        and within 3 blocks of the player. */
    private static boolean swept(MobSim t, MobSim o, MoveState p) {
        // The side reach covers both half-widths plus one block: two mobs 0.6 wide are caught
        // within 1.6 blocks on each axis.
        double r = t.width / 2 + 1 + o.width / 2;
        // The last test measures from the player's feet to the other mob's position and compares
        // squares, so it holds within 3 blocks.
        return Math.abs(o.x - t.x) < r && Math.abs(o.z - t.z) < r
                && o.y < t.y + t.height + 0.25 && o.y + o.height > t.y - 0.25
                && Math.pow(o.x - p.x, 2) + Math.pow(o.y - p.y, 2) + Math.pow(o.z - p.z, 2) < 9;
    }

    /** From the eyes to the nearest point of the mob's box. */
    private static double reachTo(MobSim m, double x, double eye, double z) {
        // Each axis gap is zero while the eyes are inside the box's span on it, so eyes inside the
        // box give 0.
        double h = m.width / 2;
        double dx = Math.max(0, Math.abs(x - m.x) - h);
        // Eyes below the box measure to its bottom, and eyes above it to its top.
        double dy = eye < m.y ? m.y - eye : Math.max(0, eye - m.y - m.height);
        double dz = Math.max(0, Math.abs(z - m.z) - h);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The yaw facing along (dx, dz): 0 faces +Z, 90 faces -X. */
    static float yawTo(double dx, double dz) {
        // dx -1, dz 0 gives atan2(1, 0) = 90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }
}
