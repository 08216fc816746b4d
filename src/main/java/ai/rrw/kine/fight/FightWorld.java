package ai.rrw.kine.fight;

import ai.rrw.kine.combat.HitChance;
import ai.rrw.kine.combat.SwingPlan;
import ai.rrw.kine.compat.Rules;
import ai.rrw.kine.move.GroundPhysics;
import ai.rrw.kine.move.MoveState;

/**
 * The combat simulation: player + mobs + projectiles + damage bookkeeping, advanced one tick
 * at a time by a key chooser. {@code copy()} gives an independent state to roll forward.
 *
 * <p>Armour damage via {@link SwingPlan#afterArmour}, absorption taken first, an invulnerability
 * window softened by {@code lastHurt}, and a difficulty scalar applied to incoming mob damage.</p>
 */
public final class FightWorld {
    public MoveState player;
    public double health = 20, absorption = 0, maxHealth = 20;
    public double armour = 0, toughness = 0, resistance = 1;
    public int difficulty = 2;
    public int invulnerable = 0;
    public double lastHurt = 0;
    // pending knockback: replaces the player's velocity when kbIn counts down to zero
    public double kbx, kby, kbz; public int kbIn = 0;
    // pending blast impulse: added to the player's velocity when pushIn counts down to zero
    public double pushX, pushY, pushZ; public int pushIn = 0;
    // last tick's actual player displacement
    public double pdx, pdz;

    public MobSim[] mobs;
    public ArrowSim[] arrows = new ArrowSim[0];
    /** Evoker fangs: {@code [x, groundY, z, ticksUntilStrike]}. */
    public double[][] fangs = new double[0][];

    public AuraSim aura;

    // damage bookkeeping
    public double dealt, taken;
    public int ticks;

    /** Creeper blasts this tick. */
    public int blastsNow;

    public int lull;

    /** The heading handed to the aura's flee check (degrees; NaN = none). */
    public float planHeading = Float.NaN;

    public int fuseMargin;
    /** Passed to the creepers' swell logic. */
    public double swellBack = 7.15;

    /** Extra cost picked up this tick (hit extras, splash costs). */
    public double extraNow;

    public double lag;

    public float segmentYaw;

    public double unsafe;

    static final double FIRE_EXTRA = 4.0;

    /**
     * Each fang array is cloned, not shared, because tick counts fang timers down inside the
     * arrays; a shared array would let a rollout change this world.
     */
    public FightWorld copy() {
        FightWorld w = new FightWorld();
        w.player = player.copy();
        w.health = health; w.maxHealth = maxHealth; w.absorption = absorption;
        w.armour = armour; w.toughness = toughness; w.resistance = resistance; w.difficulty = difficulty;
        // The one-shot witch gates travel with the copy, so a rollout cannot throw a potion its
        // parent already used up.
        w.slowed = slowed; w.poisoned = poisoned;
        w.invulnerable = invulnerable; w.lastHurt = lastHurt;
        w.kbx = kbx; w.kby = kby; w.kbz = kbz; w.kbIn = kbIn;
        w.pdx = pdx; w.pdz = pdz;
        w.pushX = pushX; w.pushY = pushY; w.pushZ = pushZ; w.pushIn = pushIn;
        w.mobs = new MobSim[mobs.length];
        for (int i = 0; i < mobs.length; i++) w.mobs[i] = mobs[i].copy();
        w.arrows = new ArrowSim[arrows.length];
        for (int i = 0; i < arrows.length; i++) w.arrows[i] = arrows[i].copy();
        w.fangs = new double[fangs.length][];
        for (int i = 0; i < fangs.length; i++) w.fangs[i] = fangs[i].clone();
        w.aura = aura.copy();
        w.dealt = dealt; w.taken = taken; w.ticks = ticks;
        w.lull = lull; w.lag = lag; w.fuseMargin = fuseMargin; w.swellBack = swellBack;
        w.segmentYaw = segmentYaw; w.planHeading = planHeading; w.unsafe = unsafe;
        return w;
    }

    public int alive() {
        int n = 0;
        for (MobSim m : mobs) if (m.alive) n++;
        return n;
    }

    /** Per-tick key chooser, given the aura's sent yaw. {@link #moveYaw} gives the yaw the
        physics moves by (by default the sent yaw). */
    public interface Keys {
        int at(float yaw);
        default float moveYaw(float sentYaw) { return sentYaw; }
    }

    /** Fixed-key convenience: the same keys whatever the yaw. */
    public double[] tick(GroundPhysics phys, int heldKeys, java.util.SplittableRandom rnd) {
        return tick(phys, yaw -> heldKeys, rnd);
    }

    /**
     * Advance one tick. Returns {@code [damageDealtThisTick, playerDamagedThisTick]} and updates
     * the running totals. Order per tick: pending impulses → aura → keys → mob push → physics →
     * mob actions → fangs → projectiles.
     */
    public double[] tick(GroundPhysics phys, Keys chooser, java.util.SplittableRandom rnd) {
        // a pending knockback replaces the player's velocity
        if (kbIn > 0 && --kbIn == 0) { player.vx = kbx; player.vy = kby; player.vz = kbz; }
        // a pending blast impulse is added to it
        if (pushIn > 0 && --pushIn == 0) { player.vx += pushX; player.vy += pushY; player.vz += pushZ; }
        // refresh the aura's flee state from the current mobs
        aura.fleeing = AuraSim.fleeing(mobs, player.x, player.y, player.z, planHeading);
        aura.fleeYaw = planHeading;
        // the aura acts before the keys are chosen, so the chooser sees its sent yaw
        double dealtNow = aura.tick(player, pdx, pdz, phys.body().walkSpeed, mobs);
        int keys = chooser.at(aura.sentYaw);
        // a mob whose box overlaps the player's pushes the player away from it
        for (MobSim m : mobs) {
            if (!m.alive) continue;
            double hw = m.width / 2, pw = phys.body().width / 2f;
            if (Math.abs(m.x - player.x) < hw + pw && Math.abs(m.z - player.z) < hw + pw
                    && m.y < player.y + phys.body().height && m.y + m.height > player.y) {
                double xa = player.x - m.x, za = player.z - m.z;
                double dd = Math.max(Math.abs(xa), Math.abs(za));
                // Pairs nearer than about 0.01 on both axes get no push, which also keeps the
                // divisions below away from zero. Example: the player 0.25 east of the mob gives
                // dd = 0.5 after the root, xa = 0.5, pow = 1 and vx += 0.025.
                if (dd >= 0.009999999776482582) {
                    dd = Math.sqrt(dd); xa /= dd; za /= dd;
                    double pow = Math.min(1.0, 1.0 / dd);
                    player.vx += xa * pow * 0.05000000074505806;
                    player.vz += za * pow * 0.05000000074505806;
                }
            }
        }
        // pdx/pdz hold only the physics step's movement, which the aura reads on the next tick.
        double x0 = player.x, z0 = player.z;
        phys.step(player, keys, chooser.moveYaw(aura.sentYaw));
        pdx = player.x - x0; pdz = player.z - z0;
        // Counted down before mob damage, so a mob hit ten ticks after a full hit already lands in
        // full (20 counted down to 10).
        if (invulnerable > 0) invulnerable--;

        double[] pb = playerBox(phys);
        double lost = 0;
        // Per-tick outputs, reset before any mob or projectile can add to them.
        extraNow = 0;
        blastsNow = 0;
        for (MobSim m : mobs) {
            if (!m.alive) continue;
            m.tickWindow();
            switch (m.kind) {
                case MELEE, LEAPER -> {
                    if (m.think(player.x, player.y, player.z, pb, rnd)) lost += hurtByMob(m, phys);
                }
                case BOW -> { if (m.thinkBow(player.x, player.y, player.z, rnd)) shoot(m, rnd); }
                case CROSSBOW -> { if (m.thinkCrossbow(player.x, player.y, player.z, rnd)) shoot(m, rnd); }
                case WITCH -> { if (m.thinkWitch(player.x, player.y, player.z)) throwPotion(m, rnd); }
                case TRIDENT -> { if (m.thinkWitch(player.x, player.y, player.z)) shoot(m, rnd); }
                case SLIME -> m.thinkSlime(player.x, player.z, rnd);
                case PHANTOM -> {
                    if (m.thinkPhantom(player.x, player.y, player.z, pb)) lost += hurtByMob(m, phys);
                }
                case EVOKER -> { if (m.thinkEvoker()) castFangs(m); }
                case VEX -> { if (m.thinkVex(player.x, player.y, player.z, pb)) lost += hurtByMob(m, phys); }
                case BREEZE -> { if (m.thinkBreeze(player.x, player.y, player.z)) windCharge(m, rnd); }
                case BLAZE -> {
                    int act = m.thinkBlaze(player.x, player.y, player.z);
                    if (act == 1) fireball(m);
                    else if (act == 2) lost += hurtByMob(m, phys); // melee touch
                }
                case CREEPER -> {
                    // A creeper that blows this tick skips its think, its move and the contact
                    // check.
                    if (m.swellTick()) { lost += blast(m, phys); blastsNow++; continue; }
                    m.thinkCreeper(player.x, player.y, player.z, pb, rnd, swellBack);
                }
            }
            m.move();
            // only slimes with touchDamage deal contact damage
            if (m.kind == MobSim.Kind.SLIME && m.touchDamage) {
                if (m.alive && m.touches(pb)) lost += hurtByMob(m, phys);
            }
        }
        // evoker fangs: each counts down and strikes once, hurting the player if inside its box
        for (double[] f : fangs) {
            if (f[3] < 0) continue;                       // -1 = already struck
            // The post-decrement tests the old value: a delay of 8 passes eight ticks, the cast
            // tick included, and strikes on the ninth.
            if (f[3]-- > 0.5) continue;                   // strikes once the timer has reached 0
            f[3] = -1;
            // Fang box is 0.9 wide and 0.8 tall from its ground y, tested against the player box
            // [minX, minY, minZ, maxX, maxY, maxZ].
            if (f[0] - 0.45 < pb[3] && f[0] + 0.45 > pb[0]
                    && f[1] < pb[4] && f[1] + 0.8 > pb[1]
                    && f[2] - 0.45 < pb[5] && f[2] + 0.45 > pb[2])
                lost += hurt(scale(6), Double.NaN, Double.NaN, phys, false); // armour does not apply
        }

        // Projectiles spawned in this tick's mob phase are still fresh here. Dead ones stay in the
        // array and are skipped.
        for (ArrowSim a : arrows) {
            if (!a.alive) continue;
            if (a.fresh) { a.fresh = false; continue; } // spawn tick: no motion
            double dmg = a.tick(pb, phys.grid());
            // A NaN endX means no stop point was recorded, so there is no burst.
            if (a.burst > 0 && !a.alive && !Double.isNaN(a.endX)) {
                // a bursting projectile that stopped blasts where it ended; its push on the
                // player is queued for the next tick like a creeper's
                double[] b = Blast.onPlayer(a.endX, a.endY, a.endZ, a.burst, pb,
                        player.y + 1.62, phys.grid());
                if (b != null) {
                    // With no push pending the old components are stale and cleared. With one
                    // pending, such as a creeper blast earlier this tick, the burst adds to it.
                    if (pushIn == 0) { pushX = 0; pushY = 0; pushZ = 0; }
                    pushX += b[1]; pushY += b[2]; pushZ += b[3]; pushIn = 1;
                }
            }
            if (a.splash) {
                // A direct hit counts as full cover. A potion still flying gives nothing, and one
                // that has landed gives its coverage from splashOn.
                double in = dmg >= 0 ? 1.0 : (a.alive ? 0.0 : a.splashOn(pb));
                if (in > 0) {
                    // Rounded half up: coverage 0.6 of harming 6 gives (int) 4.1 = 4.
                    if (a.splashDamage > 0) lost += hurt((int) (in * a.splashDamage + 0.5), Double.NaN, Double.NaN, phys, false);
                    extraNow += in * a.splashCost;
                }
            } else if (dmg >= 0) {
                // Knockback follows the projectile's horizontal velocity. A near-vertical one
                // gives a zero direction, which still queues the vertical part of the knockback.
                double hx = a.vx, hz = a.vz, h = Math.sqrt(hx * hx + hz * hz);
                // only scaling projectiles take the difficulty scale
                double scaled = a.scales ? scale(dmg) : dmg;
                double got = hurt(scaled, h < 1e-9 ? 0 : hx / h, h < 1e-9 ? 0 : hz / h, phys);
                lost += got;
                // the extra counts only when damage landed
                if (got > 0) extraNow += a.extra;
            }
        }
        aura.endTick();
        ticks++;
        dealt += dealtNow;
        // taken counts the after-armour damage, absorbed part included, not just health lost.
        taken += lost;
        return new double[]{dealtNow, lost};
    }

    /** Incoming mob damage scaled by difficulty. */
    double scale(double d) {
        // For d = 6, difficulty 0 gives 0, 1 gives 4 and 3 gives 9; any other value, 2 included,
        // gives 6. On 1, small hits are never raised: d = 1 stays 1.
        return switch (difficulty) {
            case 0 -> 0;
            case 1 -> Math.min(d / 2 + 1, d);
            case 3 -> d * 1.5;
            default -> d;
        };
    }

    void shoot(MobSim m, java.util.SplittableRandom rnd) {
        ArrowSim a = new ArrowSim();
        a.x = m.x; a.y = m.y + m.eyeHeight - 0.10000000149011612; a.z = m.z; // from just below the eye
        // Aimed at 0.6 above the player's feet, measured from the arrow's spawn height.
        double xd = player.x - m.x, yd = (player.y + 0.5999999841054281) - a.y, zd = player.z - m.z;
        double dist = Math.sqrt(xd * xd + zd * zd);
        // aim raised by a fifth of the horizontal distance to allow for the drop
        yd += dist * 0.20000000298023224;
        double len = Math.sqrt(xd * xd + yd * yd + zd * zd);
        // Difficulty 2 gives 6 × 0.0172275 ≈ 0.103 and difficulty 3 gives ≈ 0.034. Each axis adds
        // dev times a difference of two uniform draws, so the offset lies within ±dev.
        double dev = HitChance.SPREAD * (14 - difficulty * 4); // spread shrinks with difficulty
        double dx = xd / len + dev * (rnd.nextDouble() - rnd.nextDouble());
        double dy = yd / len + dev * (rnd.nextDouble() - rnd.nextDouble());
        double dz = zd / len + dev * (rnd.nextDouble() - rnd.nextDouble());
        a.vx = dx * 1.600000023841858; a.vy = dy * 1.600000023841858; a.vz = dz * 1.600000023841858;
        a.base = m.arrowBase; a.extra = m.arrowExtra;
        if (m.kind == MobSim.Kind.TRIDENT) { a.fixed = 8.0; a.extra = 0.0; } // tridents hit for a fixed 8
        a.fresh = true;
        // The array grows by copying; nothing here ever removes an entry.
        ArrowSim[] n = java.util.Arrays.copyOf(arrows, arrows.length + 1);
        n[arrows.length] = a;
        arrows = n;
    }

    /** Evoker fangs: within 3 blocks, a ring of 5 at radius 1.5 (delay 8) and a ring of 8 at
        radius 2.5 (delay 11); otherwise a line of 16 toward the player, 1.25 apart, with
        delays rising from 8. */
    void castFangs(MobSim m) {
        double dx = player.x - m.x, dz = player.z - m.z;
        double angle = Math.atan2(dz, dx);
        // Fangs sit at the lower of the player's and the evoker's y.
        double fy = Math.min(player.y, m.y);
        java.util.List<double[]> add = new java.util.ArrayList<>();
        // Squared 3D distance, so height counts toward the 3-block test.
        if ((player.x - m.x) * (player.x - m.x) + (player.y - m.y) * (player.y - m.y)
                + (player.z - m.z) * (player.z - m.z) < 9) {
            // 0.4π is 72°, so five fangs close the ring.
            for (int i = 0; i < 5; i++) { // inner ring, 0.4π apart
                double a = angle + i * Math.PI * 0.4;
                add.add(new double[]{m.x + Math.cos(a) * 1.5, fy, m.z + Math.sin(a) * 1.5, 8.0});
            }
            for (int i = 0; i < 8; i++) { // outer ring
                // Eight fangs 45° apart, turned 0.4π (72°) from the aim.
                double a = angle + i * Math.PI * 2 / 8 + 1.2566370614359172;
                add.add(new double[]{m.x + Math.cos(a) * 2.5, fy, m.z + Math.sin(a) * 2.5, 11.0});
            }
        } else {
            for (int i = 0; i < 16; i++) {
                double r = 1.25 * (i + 1);
                // Fang i sits 1.25 × (i + 1) out with delay i + 8: the first at 1.25 with 8, the
                // last at 20 with 23.
                add.add(new double[]{m.x + Math.cos(angle) * r, fy, m.z + Math.sin(angle) * r, i + 8});
            }
        }
        double[][] n = java.util.Arrays.copyOf(fangs, fangs.length + add.size());
        for (int i = 0; i < add.size(); i++) n[fangs.length + i] = add.get(i);
        fangs = n;
    }

    /** Breeze wind charge: speed 0.7, no gravity or drag, fixed hit damage 1 and a
        radius-3 burst where it stops. */
    void windCharge(MobSim m, java.util.SplittableRandom rnd) {
        ArrowSim a = new ArrowSim();
        a.x = m.x; a.y = Rules.BREEZE_SHOOTS_FROM_SNOUT
                ? m.y + m.eyeHeight - 0.4 : m.y + m.height / 2 + 0.3;
        a.z = m.z;
        // the aim is taken from the body centre when shooting from the snout, else from the spawn point
        double eyeY = Rules.BREEZE_SHOOTS_FROM_SNOUT
                ? m.y + m.height * 0.5
                : a.y;
        double xd = player.x - m.x, yd = (player.y + 0.54) - eyeY, zd = player.z - m.z;
        double ln = Math.sqrt(xd * xd + yd * yd + zd * zd);
        if (ln < 1e-6) return; // degenerate aim → no spawn
        // Difficulty 0 gives ≈ 0.086 and 1 gives ≈ 0.017. Difficulty 2 and above give 0, an exact
        // aim.
        double dev = HitChance.SPREAD * Math.max(0, 5 - difficulty * 4);
        a.vx = (xd / ln + dev * (rnd.nextDouble() - rnd.nextDouble())) * 0.7;
        a.vy = (yd / ln + dev * (rnd.nextDouble() - rnd.nextDouble())) * 0.7;
        a.vz = (zd / ln + dev * (rnd.nextDouble() - rnd.nextDouble())) * 0.7;
        // Drag 1.0 keeps the speed, so with no gravity the charge flies straight.
        a.gravity = 0.0; a.drag = 1.0;
        a.gravityFirst = true;
        a.fixed = 1.0;
        a.burst = 3.0;
        a.fresh = true;
        ArrowSim[] n = java.util.Arrays.copyOf(arrows, arrows.length + 1);
        n[arrows.length] = a;
        arrows = n;
    }

    /** Blaze fireball aimed straight at the player's body: speed 0.1, no gravity or drag,
        accelerating, fixed hit damage 5 plus an extra cost of 4. */
    void fireball(MobSim m) {
        ArrowSim a = new ArrowSim();
        double cy = m.y + m.height / 2; // mob centre
        // Spawns 0.5 above the mob's centre but aims from the centre itself, toward 0.9 above the
        // player's feet.
        a.x = m.x; a.y = cy + 0.5; a.z = m.z;
        double xd = player.x - m.x, yd = (player.y + 0.9) - cy, zd = player.z - m.z;
        double ln = Math.sqrt(xd * xd + yd * yd + zd * zd);
        if (ln < 1e-6) return; // degenerate aim → no spawn
        a.vx = xd / ln * 0.1; a.vy = yd / ln * 0.1; a.vz = zd / ln * 0.1;
        a.gravity = 0.0; a.drag = 1.0;
        a.accel = 0.1;
        a.fixed = 5.0;
        a.extra = FIRE_EXTRA;
        a.fresh = true;
        ArrowSim[] n = java.util.Arrays.copyOf(arrows, arrows.length + 1);
        n[arrows.length] = a;
        arrows = n;
    }

    /**
     * Each is set once its potion is thrown and never cleared here.
     */
    public boolean slowed, poisoned; // witch potion-availability gates (one of each)

    /** Witch potion: slowness if 8+ away, else poison while health is 8+ (each only once),
        else a harming splash. */
    void throwPotion(MobSim m, java.util.SplittableRandom rnd) {
        ArrowSim a = new ArrowSim();
        a.x = m.x; a.y = m.y + m.eyeHeight - 0.10000000149011612; a.z = m.z;
        // aim where the player will be next tick, raised by a fifth of the horizontal distance
        double xd = (player.x + player.vx) - m.x, yd = (player.y + 1.62 - 1.100000023841858) - m.y,
               zd = (player.z + player.vz) - m.z;
        // The vertical offset is measured from the witch's feet toward about 0.52 above the
        // player's. The horizontal d also picks the speed and the potion.
        double d = Math.sqrt(xd * xd + zd * zd);
        yd += d * 0.2;
        double len = Math.sqrt(xd * xd + yd * yd + zd * zd);
        // The spread is fixed rather than scaled by difficulty. Under the rule, throws at d ≤ 2
        // use speed 0.45, otherwise 0.75.
        double dev = 0.13782;
        // thrown slower at close range when the rule is on
        a.vx = (xd / len + dev * (rnd.nextDouble() - rnd.nextDouble()))
                * (Rules.WITCH_THROWS_SLOWER_NEAR && d <= 2 ? 0.45f : 0.75f);
        a.vy = (yd / len + dev * (rnd.nextDouble() - rnd.nextDouble()))
                * (Rules.WITCH_THROWS_SLOWER_NEAR && d <= 2 ? 0.45f : 0.75f);
        a.vz = (zd / len + dev * (rnd.nextDouble() - rnd.nextDouble()))
                * (Rules.WITCH_THROWS_SLOWER_NEAR && d <= 2 ? 0.45f : 0.75f);
        a.gravity = 0.05; a.drag = 0.99;
        a.gravityFirst = !Rules.PROJECTILES_MOVE_FIRST;
        a.splash = true;
        // Order matters: slowness at horizontal range 8+ and poison at health 8+ are each thrown
        // once. After both are spent, or when neither holds, every throw is harming 6.
        if (d >= 8 && !slowed) { a.splashCost = 3; slowed = true; }          // slowness
        else if (health >= 8 && !poisoned) { a.splashCost = 8; poisoned = true; } // poison
        else a.splashDamage = 6;                          // harming
        a.fresh = true;
        ArrowSim[] n = java.util.Arrays.copyOf(arrows, arrows.length + 1);
        n[arrows.length] = a;
        arrows = n;
    }

    /** Creeper blast: exposure damage vs the player, plus its push queued as next tick's
        impulse. */
    double blast(MobSim c, GroundPhysics phys) {
        double[] pb = playerBox(phys);
        double[] b = Blast.onPlayer(c.x, c.y, c.z, c.blastRadius, pb, player.y + 1.62, phys.grid());
        if (b == null) return 0;
        // b[0] is difficulty-scaled and armour applies; the NaN direction skips knockback.
        double got = hurt(scale(b[0]), Double.NaN, Double.NaN, phys);
        // A creeper's push replaces any queued push, while a projectile burst adds to one. pushIn
        // 1 is applied at the start of the next tick.
        pushX = b[1]; pushY = b[2]; pushZ = b[3];
        pushIn = 1; // applied on the next tick
        return got;
    }

    /** A mob's hit, knocking the player away from it; mobs with a throw power add a launch
        to a fresh knockback. */
    double hurtByMob(MobSim m, GroundPhysics phys) {
        double lx = player.x - m.x, lz = player.z - m.z;
        double h = Math.sqrt(lx * lx + lz * lz);
        // A mob standing on the player gets a fixed direction toward -x, so the division by h
        // stays defined.
        if (h < 1e-4) { lx = -0.01; lz = 0; h = 0.01; }
        // Must be read before hurt, which resets invulnerable to 20.
        boolean full = invulnerable <= 10; // hit outside the invulnerability window
        double got = hurt(m.attackDamage, lx / h, lz / h, phys);
        if (got > 0) extraNow += m.hitExtra;
        // the launch, less knockback resistance, adds to the pending knockback
        if (full && m.throwPower > 0 && kbIn > 0) {
            double t = Math.max(0, m.throwPower - phys.body().knockbackResistance);
            // throwPower 1 with no resistance adds 0.7 along the hit direction and 0.5 up.
            kbx += (lx / h) * 0.7 * t; kbz += (lz / h) * 0.7 * t; kby += 0.5 * t;
        }
        return got;
    }

    double hurt(double dmg, double dirX, double dirZ, GroundPhysics phys) {
        return hurt(dmg, dirX, dirZ, phys, true);
    }

    /** Damage through optional armour, resistance and absorption. Returns the damage after
        armour and resistance, absorbed part included. A NaN direction means no knockback. */
    double hurt(double dmg, double dirX, double dirZ, GroundPhysics phys, boolean armourApplies) {
        double through;
        // This covers the first ten ticks of the window, plus further hits in the same tick. Hits
        // of 4 then 6 land 4, then 2, and lastHurt ends at 6.
        if (invulnerable > 10) {
            // inside the invulnerability window only the excess over the last hit lands, no knockback
            if (dmg <= lastHurt) return 0;
            through = dmg - lastHurt; lastHurt = dmg;
        } else {
            lastHurt = dmg; invulnerable = 20; through = dmg;
            if (!Double.isNaN(dirX)) {
                double power = 0.4000000059604645 * (1.0 - phys.body().knockbackResistance);
                // On ground with no resistance, power ≈ 0.4 and ky = min(0.4, 0.3608) = 0.3608, so
                // kby ≈ 0.275. In the air the current vertical speed is kept.
                double ky = player.onGround ? Math.min(0.4, -0.03920000076293945 + power) : player.vy;
                // The horizontal scale is the friction of the block under the feet times 0.91, or
                // 0.91 in the air. Friction 0.6 gives 0.546 and kbx ≈ 0.218 per unit of direction.
                float f = player.onGround ? phys.grid().get(
                        (int) Math.floor(player.x), (int) Math.floor(player.y - 0.5),
                        (int) Math.floor(player.z)).friction * 0.91f : 0.91f;
                kbx = dirX * power * f;
                kbz = dirZ * power * f;
                kby = (ky - 0.08) * 0.9800000190734863;
                kbIn = 2;                 // the knockback lands two ticks later
            }
        }
        double after = armourApplies ? SwingPlan.afterArmour(through, armour, toughness) : through;
        after *= resistance;
        // Absorption drains first and only the rest comes off health, yet the return counts both.
        // After 5 with absorption 2: absorption 0, health down 3, returns 5.
        double fromAbs = Math.min(absorption, after);
        absorption -= fromAbs;
        double lost = after - fromAbs;
        health -= lost;
        return after;
    }

    /** Player box from the current pose and position: {@code [minX, minY, minZ, maxX, maxY, maxZ]}. */
    public double[] playerBox(GroundPhysics phys) {
        float w = phys.body().width / 2;
        // Crouching only lowers the box height; the width stays the same.
        float h = player.crouchPose ? phys.body().crouchHeight : phys.body().height;
        return new double[]{player.x - w, player.y, player.z - w, player.x + w, player.y + h, player.z + w};
    }
}
