/*
 * Models one mob for a combat simulation, tick by tick, with no block collisions. Each tick the
 * caller runs tickWindow for the timers, then the think method that matches the mob's Kind, then
 * move. A think method only sets the wanted velocity and the attack timers, and reports whether
 * the mob attacks this tick; the caller applies the damage. Most think methods pass through chase
 * or inRange for steering and through strike or fired for attacks. Every attack goes through
 * fired, which restarts attackCooldown at delay, so delay sets the attack rhythm for every kind.
 */
package ai.rrw.kine.fight;

import ai.rrw.kine.compat.Rules;

import java.util.SplittableRandom;

/**
 * One modelled mob in the combat simulation: where it is, how it moves toward the player, and
 * when it attacks. {@link FightWorld} calls the think of the mob's {@link Kind} each tick, then
 * {@link #move()}; the damage itself is dealt by the world.
 *
 * <p>Movement is a pull toward a wanted velocity (the ground friction of 0.546 per tick), so a
 * knockback decays the way it does on the ground. Mobs do not collide with blocks: the model is
 * meant for open ground near the player.</p>
 */
public final class MobSim {
    /** The behaviours the model knows. */
    public enum Kind { MELEE, LEAPER, BOW, CROSSBOW, WITCH, TRIDENT, SLIME, PHANTOM, EVOKER, VEX, BREEZE, BLAZE, CREEPER }

    /** The ticks a bow draws, and a crossbow charges, before it can shoot. */
    static final int DRAW = 20, CHARGE = 25;
    /** Ground friction times drag: the share of velocity kept each tick. */
    static final double KEEP = 0.546;

    /** The entity's id. */
    public int id;
    /**
     * Fixed at construction, because the constructor sets delay and range from it.
     */
    public final Kind kind;
    public boolean alive = true;
    public double x, y, z, vx, vy, vz;
    public double width = 0.6, height = 1.95, eyeHeight = 1.74;
    public double health = 20, armour, toughness;
    /** Extra damage the player's weapon deals this mob (the aura's charge-scaled bonus). */
    public double bonus;
    /** Chase speed, blocks per tick. */
    public double speed = 0.115;
    /** Melee reach: how far the mob's box is widened, sideways, for its hit test. */
    public double reach = 0.83;
    /** Ranged kinds shoot within this distance and walk closer beyond it. */
    public double range = 10;
    public double attackDamage = 3, hitExtra, throwPower;
    public double arrowBase = 2, arrowExtra;
    public double blastRadius = 3;
    /** Creeper swell at which it blows. */
    public int fuse = 30;
    /** Slimes big enough to hurt on contact. */
    public boolean touchDamage;

    /** Ticks until the mob may attack, shoot or cast again. */
    public int attackCooldown;
    /** Ticks until a hit on this mob counts in full again, and the damage of the hit that started
        the window. */
    public int freshIn;
    /**
     * Read only by the caller, which uses it together with freshIn.
     */
    public double lastHurt;
    /** The kind's interval: ticks between melee hits, ranged shots or casts; slimes' next hop. */
    public int delay;
    /** Bow draw and crossbow charge ticks; a blaze's volley step. */
    public int drawTicks;
    /** Ticks since this mob last attacked. */
    public int attackTime;
    /** Crossbow state: 0 empty, 1 charging, 2 charged. */
    public int xbow;
    /**
     * swell counts up to fuse while swellDir is +1 and back down to 0 while it is −1; swellDir is
     * set each tick by thinkCreeper.
     */
    public int swell, swellDir;

    /** Wanted velocity (vertical only for flyers), and the ground y of a mob in a leap or hop
        (NaN on the ground). */
    private double wx, wy, wz, floor = Double.NaN;
    /**
     * Null until the client reports a position, and then seen() falls back to the model's own x,
     * y, z.
     */
    private double[] seen;

    /** A mob with the kind's intervals and ranges; the rest are zombie-like until set. */
    public MobSim(Kind kind) {
        this.kind = kind;
        // Only the ranged and special kinds change delay or range; MELEE, LEAPER, VEX and CREEPER
        // keep delay 20 and the field defaults.
        switch (kind) {
            case BOW -> { delay = 40; range = 15; }
            case CROSSBOW -> { delay = 20; range = 8; }
            case WITCH -> delay = 60;
            case TRIDENT -> delay = 40;
            case EVOKER -> delay = 100;
            case BREEZE -> { delay = 40; range = 16; }
            case BLAZE -> { delay = 100; range = 16; }
            case SLIME -> delay = 10;
            case PHANTOM -> delay = 60;
            default -> delay = 20;
        }
    }

    /**
     * Copies every field, so a search can run one branch on a copy without touching this mob. The
     * seen array is shared by reference, but seen(sx, sy, sz) always stores a new array, so a
     * later update on one copy does not reach the other.
     */
    public MobSim copy() {
        MobSim m = new MobSim(kind);
        m.id = id; m.alive = alive;
        m.x = x; m.y = y; m.z = z; m.vx = vx; m.vy = vy; m.vz = vz;
        m.width = width; m.height = height; m.eyeHeight = eyeHeight;
        m.health = health; m.armour = armour; m.toughness = toughness; m.bonus = bonus;
        m.speed = speed; m.reach = reach; m.range = range;
        m.attackDamage = attackDamage; m.hitExtra = hitExtra; m.throwPower = throwPower;
        m.arrowBase = arrowBase; m.arrowExtra = arrowExtra; m.blastRadius = blastRadius;
        m.fuse = fuse; m.touchDamage = touchDamage;
        m.attackCooldown = attackCooldown; m.freshIn = freshIn; m.lastHurt = lastHurt;
        m.delay = delay; m.drawTicks = drawTicks; m.attackTime = attackTime; m.xbow = xbow;
        m.swell = swell; m.swellDir = swellDir;
        m.wx = wx; m.wy = wy; m.wz = wz; m.floor = floor; m.seen = seen;
        return m;
    }

    /** Where the client last showed the mob; the model's x, y, z may be ahead of it. */
    public double[] seen() {
        // With no recorded sighting this builds a new array each call, so writing into the result
        // changes nothing here.
        return seen != null ? seen : new double[]{x, y, z};
    }

    public void seen(double sx, double sy, double sz) {
        seen = new double[]{sx, sy, sz};
    }

    /** The per-tick timers: attack cooldown, hurt window, time since the last attack. */
    public void tickWindow() {
        // The cooldown and the hurt window stop at 0, while attackTime keeps counting up; fired
        // resets attackTime to 0.
        if (attackCooldown > 0) attackCooldown--;
        if (freshIn > 0) freshIn--;
        attackTime++;
    }

    /** MELEE and LEAPER: chase, a leaper's leap from 2 to 4 blocks out, and a hit once the
        widened box reaches the player and the cooldown is over. */
    public boolean think(double px, double py, double pz, double[] pb, SplittableRandom rnd) {
        double d = chase(px, pz);
        // A leap starts only on the ground (floor is NaN), 2 to 4 blocks out horizontally, with a
        // 1 in 5 chance each tick. For example, at d = 3 with the player straight along +x and vx
        // = 0.1, vx becomes 0.02 + 0.4 = 0.42, and hop sets vy = 0.4.
        if (kind == Kind.LEAPER && Double.isNaN(floor) && d >= 2 && d <= 4 && rnd.nextInt(5) == 0) {
            // the leap keeps a fifth of the walk and adds 0.4 toward the player
            vx = vx * 0.2 + (px - x) / d * 0.4;
            vz = vz * 0.2 + (pz - z) / d * 0.4;
            hop(0.4);
        }
        // The leap does not replace the melee test: the same tick can still hit if the widened box
        // already reaches the player.
        return strike(pb, reach);
    }

    /** BOW: walks closer beyond its range; within it draws for {@link #DRAW} ticks and shoots,
        then rests {@link #delay} ticks. */
    public boolean thinkBow(double px, double py, double pz, SplittableRandom rnd) {
        boolean in = inRange(px, py, pz);
        // Leaving range or cooling down drops the draw, so a shot needs DRAW ticks in a row within
        // range after the cooldown ends.
        if (!in || attackCooldown > 0) { drawTicks = 0; return false; }
        // With DRAW = 20, the 20th such tick fires; fired then sets a 40-tick rest for a bow.
        if (++drawTicks < DRAW) return false;
        return fired();
    }

    /** CROSSBOW: charges for {@link #CHARGE} ticks, holds the charged bow 20 to 39 ticks, then
        shoots within range. */
    public boolean thinkCrossbow(double px, double py, double pz, SplittableRandom rnd) {
        boolean in = inRange(px, py, pz);
        // The states run 0 → 1 on entering range, 1 → 2 after CHARGE ticks of charging (range is
        // not checked while charging), and 2 → 0 on the shot. For example, with delay 20 the
        // charged hold is 20 + nextInt(20), so 20 to 39 ticks, counted down by tickWindow.
        if (xbow == 0 && in) { xbow = 1; drawTicks = 0; }
        else if (xbow == 1 && ++drawTicks >= CHARGE) { xbow = 2; attackCooldown = delay + rnd.nextInt(20); }
        else if (xbow == 2 && in && attackCooldown <= 0) { xbow = 0; drawTicks = 0; return fired(); }
        return false;
    }

    /** WITCH and TRIDENT: a throw or shot every {@link #delay} ticks within range. */
    public boolean thinkWitch(double px, double py, double pz) {
        return inRange(px, py, pz) && attackCooldown <= 0 && fired();
    }

    /** SLIME: hops toward the player every {@link #delay} ticks, steering only in the air. */
    public void thinkSlime(double px, double pz, SplittableRandom rnd) {
        double d = chase(px, pz);
        if (!Double.isNaN(floor)) return;
        wx = 0; wz = 0;
        // delay counts down only on the ground between hops; a slime already standing on the
        // player's x and z does not hop.
        if (--delay > 0 || d < 1e-6) return;
        // a chasing slime waits a third of an idle one's 10 to 29 ticks
        delay = (rnd.nextInt(20) + 10) / 3;
        hop(0.42);
    }

    /** PHANTOM: circles 8 out and 8 up while the cooldown runs, then swoops at the player's
        middle and hits on contact. */
    public boolean thinkPhantom(double px, double py, double pz, double[] pb) {
        if (attackCooldown > 0) {
            // The target angle sits 0.35 rad past the phantom's current bearing around the player,
            // so steering toward it each tick carries the phantom round in a circle of radius 8.
            double a = Math.atan2(z - pz, x - px) + 0.35;
            fly(px + Math.cos(a) * 8, py + 8, pz + Math.sin(a) * 8);
            return false;
        }
        // The aim is 0.9 above the player's feet. strike uses no widening, so a hit needs the two
        // boxes to truly overlap.
        fly(px, py + 0.9, pz);
        return strike(pb, 0);
    }

    /** EVOKER: stands and casts every {@link #delay} ticks. */
    public boolean thinkEvoker() {
        // An evoker never walks and has no range check: it casts whenever the cooldown is over, at
        // any distance.
        wx = 0; wz = 0;
        return attackCooldown <= 0 && fired();
    }

    /** VEX: flies straight at the player's middle, through anything, and hits on contact. */
    public boolean thinkVex(double px, double py, double pz, double[] pb) {
        fly(px, py + 0.9, pz);
        return strike(pb, 0);
    }

    /** BREEZE: a wind charge every {@link #delay} ticks within range. */
    public boolean thinkBreeze(double px, double py, double pz) {
        boolean in = inRange(px, py, pz);
        // inRange runs first so the steering is still set on a tick when the rule stops the shot
        // at close range.
        if (Rules.BREEZE_NO_SHOT_WITHIN_2 && dist(px, py, pz) < 2) return false;
        return in && attackCooldown <= 0 && fired();
    }

    /** BLAZE: 0 nothing, 1 a fireball, 2 a melee touch. Within 2 blocks it strikes every 20
        ticks; otherwise within range a volley: 60 ticks of charge, three shots 6 apart, then
        {@link #delay} ticks of rest. */
    public int thinkBlaze(double px, double py, double pz) {
        boolean in = inRange(px, py, pz);
        if (attackCooldown > 0) return 0;
        // The close-range touch is checked before range and volley state, and it sets its own
        // 20-tick cooldown without touching drawTicks, so a volley in progress resumes once the
        // player moves back out.
        if (dist(px, py, pz) < 2) { attackCooldown = 20; attackTime = 0; return 2; }
        if (!in) { drawTicks = 0; return 0; }
        // drawTicks counts the steps of one volley. Step 1 only starts the 60-tick charge. Steps 2
        // and 3 fire and wait 6 ticks. Step 4 fires, waits delay (100 by default) and resets the
        // count to 0, which gives three shots in all.
        if (++drawTicks == 1) { attackCooldown = 60; return 0; }
        attackCooldown = drawTicks < 4 ? 6 : delay;
        attackTime = 0;
        if (drawTicks == 4) drawTicks = 0;
        return 1;
    }

    /** CREEPER: swells (and stands) while the player is within 3 blocks, or within
        {@code swellBack} once swelling; otherwise shrinks back and chases. */
    public void thinkCreeper(double px, double py, double pz, double[] pb, SplittableRandom rnd, double swellBack) {
        double d = dist(px, py, pz);
        // Swelling starts only under 3 blocks, then continues while the distance stays within
        // swellBack. Once the player passes swellBack, swellDir flips to −1 and the creeper chases
        // again.
        swellDir = (swellDir > 0 || d < 3) && d <= swellBack ? 1 : -1;
        if (swellDir > 0) { wx = 0; wz = 0; }
        else chase(px, pz);
    }

    /** The creeper's swell step: true on the tick it blows, which also kills it. */
    public boolean swellTick() {
        // The swell never drops below 0. With the default fuse of 30, a creeper swelling every
        // tick blows on its 30th swell tick.
        swell = Math.max(0, swell + swellDir);
        if (swell < fuse) return false;
        alive = false;
        return true;
    }

    /** Velocity pulled toward the wanted one (with the air's 0.91 drag in a leap or hop, and
        gravity), then the step. */
    public void move() {
        // Walkers on the ground and every flyer keep 0.546 of their velocity each tick, while a
        // leaping or hopping mob keeps 0.91. For example, a ground knockback of 1.0 with no wanted
        // velocity decays to 0.546, then about 0.298.
        double keep = Double.isNaN(floor) || flies() ? KEEP : 0.91;
        vx = vx * keep + wx * (1 - keep);
        vz = vz * keep + wz * (1 - keep);
        // Walkers on the ground have their vy left as it is; gravity and drag apply only while
        // floor holds a leap's start height.
        if (flies()) vy = vy * KEEP + wy * (1 - KEEP);
        else if (!Double.isNaN(floor)) vy = (vy - 0.08) * 0.98;
        x += vx; y += vy; z += vz;
        // A leap lands back at the height it started from, because floor is the y recorded by hop,
        // which assumes flat ground.
        if (!Double.isNaN(floor) && y <= floor) { y = floor; vy = 0; floor = Double.NaN; }
    }

    /** Does the mob's box overlap the player's box? */
    public boolean touches(double[] pb) {
        return overlaps(pb, 0);
    }

    /**
     * These three kinds also steer vertically through fly and wy, and they never use gravity.
     */
    boolean flies() {
        return kind == Kind.PHANTOM || kind == Kind.VEX || kind == Kind.BLAZE;
    }

    /** Walks toward the player, stopping at contact; returns the horizontal distance. */
    private double chase(double px, double pz) {
        double dx = px - x, dz = pz - z, d = Math.sqrt(dx * dx + dz * dz);
        // The mob stops once its centre is within half its width plus 0.3 of the player; at the
        // default width that is 0.6 blocks. For example, at d = 5 and speed 0.115, s = 0.023, so
        // the wanted velocity has length 0.115 along the line to the player.
        double s = d > width / 2 + 0.3 ? speed / d : 0;
        wx = dx * s; wz = dz * s;
        return d;
    }

    private void fly(double tx, double ty, double tz) {
        double dx = tx - x, dy = ty - y, dz = tz - z, d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The wanted speed is capped at the remaining distance, so a flyer slows as it nears the
        // target and does not aim past it.
        double s = d > 1e-6 ? Math.min(speed, d) / d : 0;
        wx = dx * s; wy = dy * s; wz = dz * s;
    }

    private void hop(double up) {
        // Recording the take-off height in floor switches move to air drag and gravity until the
        // mob comes back down to it.
        vy = up;
        floor = y;
    }

    /** Ranged kinds: walk closer when out of range, stand within it. */
    private boolean inRange(double px, double py, double pz) {
        boolean in = dist(px, py, pz) <= range;
        // A ranged mob in range stands still. Distance here is 3D, while chase steers only
        // horizontally.
        if (in) { wx = 0; wz = 0; }
        else chase(px, pz);
        return in;
    }

    private boolean strike(double[] pb, double widen) {
        // The cooldown is tested first, so an attack that has not fired leaves the timers
        // unchanged.
        return attackCooldown <= 0 && overlaps(pb, widen) && fired();
    }

    private boolean fired() {
        // Every successful attack goes through here, so delay sets the time between attacks for
        // every kind except the blaze's volley steps, which overwrite the cooldown afterwards.
        attackCooldown = delay;
        attackTime = 0;
        return true;
    }

    private boolean overlaps(double[] pb, double widen) {
        double h = width / 2 + widen;
        // pb is {minX, minY, minZ, maxX, maxY, maxZ}. The widening applies only sideways, and the
        // strict comparisons mean boxes that only touch at an edge do not count as overlapping.
        return x - h < pb[3] && x + h > pb[0] && z - h < pb[5] && z + h > pb[2]
                && y < pb[4] && y + height > pb[1];
    }

    private double dist(double px, double py, double pz) {
        double dx = px - x, dy = py - y, dz = pz - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
