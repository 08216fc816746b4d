/*
 * Makes the fight a model for the receding search: the search calls step for each tick of a plan,
 * adding its cost, and estimate once at the horizon. step fixes a heading from headingFor at the
 * start of each held segment and gives FightWorld.tick a function from the sent yaw to the keys.
 * estimate charges the threats still pending and, with a bias, credits the hits the aura could
 * still land, both discounted by how soon they come. The weights set in the constructor are shared
 * by both, and explain replays one draw for a diagnostic line.
 */
package ai.rrw.kine.fight;

import ai.rrw.kine.combat.SwingPlan;
import ai.rrw.kine.move.GroundPhysics;
import ai.rrw.kine.search.Model;
import ai.rrw.kine.search.RecedingSearch;

import java.util.Locale;
import java.util.SplittableRandom;

/**
 * The fight as a search model: an action is a {@link Moves} direction and gait held for a tick,
 * and the cost weighs the damage taken against the damage the aura deals by the bias slider.
 * At slider 0 only the damage taken counts; at 1 each point dealt is worth two taken. A rollout
 * in which the player dies scores at least {@link #DEATH}, whatever it dealt.
 */
public final class FightModel implements Model<FightWorld> {
    /** The cost of dying; a best score this high means no safe plan. */
    static final double DEATH = 1000;
    /** The cost of a blast beyond its damage: the blocks it breaks and the throw. */
    static final double BLAST = 2;
    /** Ticks past the horizon a threat is looked for, and in which a mob's hit or a swing
        counts half. */
    static final double LOOK = 20;
    /** The speed at which the player closes on a mob to hit it, blocks per tick. */
    static final double CLOSE = 0.2;

    /**
     * Grid, rules and body physics used for each world tick and the blast and arrow tests.
     */
    private final GroundPhysics phys;
    /**
     * Weights from the slider: 0.5 gives taken 0.75 and dealt 0.5, and 1 gives 0.5 and 1, so a
     * point dealt is worth two taken.
     */
    private final double taken, dealt;

    public FightModel(GroundPhysics phys, double slider) {
        this.phys = phys;
        // Sliders outside 0 to 1 are clamped to the ends.
        double s = Math.max(0, Math.min(1, slider));
        taken = 1 - s / 2;
        dealt = s;
    }

    @Override public FightWorld copy(FightWorld w) { return w.copy(); }

    @Override public int actionCount() { return Moves.COUNT; }

    /**
     * One tick of the action. The heading is taken at the start of each held segment and kept
     * through it, as the real keys keep the heading of the snapshot the plan came from.
     */
    @Override
    public double step(FightWorld w, int action, int hold, SplittableRandom rnd) {
        // The heading is stored on the world, so later ticks of a segment and the copies made from
        // it keep the same one.
        if (hold == 0) w.segmentYaw = headingFor(w, Moves.direction(action));
        float heading = w.segmentYaw;
        int gait = Moves.gait(action);
        w.planHeading = heading;
        // The key function gets each tick's sent yaw and reads the heading against it; a NaN
        // heading always gives keys 0.
        double[] r = w.tick(phys, yaw -> Float.isNaN(heading) ? 0 : Moves.keys(heading, yaw, gait), rnd);
        // Only the first death sets unsafe, so a later tick cannot change it.
        if (w.health <= 0 && w.unsafe == 0) w.unsafe = DEATH;
        // The tick's result holds the damage dealt at 0 and taken at 1; extras and broken-block
        // blasts count as taken.
        return taken * (r[1] + w.extraNow + w.blastsNow * BLAST) - dealt * r[0];
    }

    /**
     * The horizon's end: a death (with what the rollout dealt taken back, so the score stays at
     * least {@link #DEATH}); each creeper still swelling, by the blast where the player stands;
     * each arrow that would still hit a player standing there; each walking mob's hit, and with
     * a bias each full swing of the aura, by how soon they could land.
     */
    @Override
    public double estimate(FightWorld w) {
        // The dealt credit already taken off in step is added back, so a rollout that died scores
        // at least unsafe.
        if (w.unsafe > 0) return w.unsafe + dealt * w.dealt;
        double c = 0;
        double[] pb = w.playerBox(phys);
        // Each arrow is flown on a copy so the world's arrows stay where they are.
        for (ArrowSim a : w.arrows) if (a.alive) c += taken * incoming(w, a.copy(), pb);
        SwingPlan.Weapon weapon = w.aura.weapon;
        for (MobSim m : w.mobs) {
            if (!m.alive) continue;
            double h = Math.hypot(m.x - w.player.x, m.z - w.player.z);
            if (m.kind == MobSim.Kind.CREEPER) {
                // A creeper that is not swelling, or has not started, adds nothing.
                if (m.swellDir <= 0 || m.swell == 0) continue;
                // Returns null when the player is out of the blast's reach, which adds nothing.
                double[] b = Blast.onPlayer(m.x, m.y, m.z, m.blastRadius, pb, w.player.y + 1.62, phys.grid());
                if (b != null) c += taken * (SwingPlan.afterArmour(w.scale(b[0]), w.armour, w.toughness) + BLAST);
            } else if (m.kind == MobSim.Kind.MELEE || m.kind == MobSim.Kind.LEAPER || m.kind == MobSim.Kind.VEX
                    || m.kind == MobSim.Kind.SLIME && m.touchDamage) {
                double gap = h - m.width / 2 - 0.3 - m.reach;
                // A gap of 4 blocks at speed 0.2 is 20 ticks off, so the hit counts half.
                c += taken * m.attackDamage * soon(gap / Math.max(1e-3, m.speed));
            }
            if (dealt > 0 && weapon != null) {
                double hit = SwingPlan.afterArmour(SwingPlan.hitDamage(weapon, m.bonus, 1f, false), m.armour, m.toughness);
                // The credit is capped at the mob's health and timed by how long closing at CLOSE
                // takes to bring it within the aura's reach; a mob already there counts in full.
                c -= dealt * Math.min(m.health, hit) * soon((h - m.width / 2 - w.aura.reach) / CLOSE);
            }
        }
        return c;
    }

    /** One for now, one half {@link #LOOK} ticks away. */
    private static double soon(double ticks) {
        // 0 ticks gives 1, 20 gives 0.5, and 60 gives 0.25; negative waits count as 0.
        return LOOK / (LOOK + Math.max(0, ticks));
    }

    /** The damage, and extra cost, of a projectile flying on at a player who stays put. */
    private double incoming(FightWorld w, ArrowSim a, double[] pb) {
        // At most LOOK ticks are flown; a tick returns a damage of 0 or more when it hits the box.
        for (int i = 0; i < LOOK && a.alive; i++) {
            double d = a.tick(pb, phys.grid());
            // A splash that ends its flight on the player counts in full, and one that lands
            // elsewhere by the share its splashOn gives.
            if (a.splash && !a.alive) return (d >= 0 ? 1 : a.splashOn(pb)) * (a.splashDamage + a.splashCost);
            // Only shots that scale take the difficulty's scale; the extra is added in either
            // case.
            if (d >= 0) return (a.scales ? w.scale(d) : d) + a.extra;
        }
        return 0;
    }

    /**
     * The yaw of a direction: a world heading, away from the nearest live mob, or away from the
     * crowd (each mob pushing by one over its distance); NaN for HOLD or no mob to leave. Reads
     * the world only.
     */
    public static float headingFor(FightWorld w, int direction) {
        // A negative direction is HOLD.
        if (direction < 0) return Float.NaN;
        if (direction < Moves.HEADINGS) return Moves.headingYaw(direction);
        double sx = 0, sz = 0, near = Double.POSITIVE_INFINITY;
        for (MobSim m : w.mobs) {
            if (!m.alive) continue;
            double dx = w.player.x - m.x, dz = w.player.z - m.z, d2 = dx * dx + dz * dz;
            // A mob on the player's own column gives no direction and is passed over.
            if (d2 < 1e-9) continue;
            // Each mob pushes by dx / d², one over its distance: a mob 2 blocks east and one 4
            // west push 0.5 west and 0.25 east, leaving 0.25 away from the nearer one.
            if (direction == Moves.AWAY_CROWD) { sx += dx / d2; sz += dz / d2; }
            else if (d2 < near) { near = d2; sx = dx; sz = dz; }
        }
        // Pushes that cancel out, or no live mob, give no heading.
        if (sx * sx + sz * sz < 1e-12) return Float.NaN;
        return AuraSim.yawTo(sx, sz);
    }

    /** The first draw of a plan scored as the search scores it, broken into its parts. */
    public String explain(FightWorld w, int[] plan, int hold, long seed) {
        var e = new RecedingSearch.Effort();
        // A single draw, with a hold of at least one tick.
        e.hold = Math.max(1, hold);
        e.draws = 1;
        double[] sum = new double[2];
        FightWorld[] last = {w};
        // The callback sees each ticked world, adding up the extras and blasts and keeping the
        // last world for the final figures.
        double score = new RecedingSearch<>(this).score(w, plan, e, seed, x -> {
            sum[0] += x.extraNow;
            sum[1] += x.blastsNow;
            last[0] = x;
        });
        FightWorld x = last[0];
        // Taken and dealt are shown as changes from the starting world, and end is the horizon
        // estimate of the last world.
        return String.format(Locale.ROOT,
                "score %.2f taken %.1f dealt %.1f extra %.1f blasts %d hp %.1f mobs %d unsafe %.0f end %.2f",
                score, x.taken - w.taken, x.dealt - w.dealt, sum[0], (int) sum[1], x.health, x.alive(),
                x.unsafe, estimate(x));
    }
}
