package ai.rrw.kine.combat;

import java.util.Arrays;
import java.util.List;

/**
 * The attack planner: what to hit, and <em>when</em>.
 *
 * <p>A swing's charge is {@code clamp((ticks+0.5)/delay, 0, 1)} and it scales the base damage by
 * {@code 0.2 + charge^2*0.8}.
 *
 * <p>The governing quantities:
 * <ul>
 *   <li><b>The rate</b> {@link #rate(Weapon, List, boolean)}: the best damage per tick a cycle of swings (or a full sweep) can remove
 *       from this mob set.</li>
 *   <li><b>The value of a swing</b> {@link #value(Weapon, int, boolean, boolean, List, int)}: the damage one landed swing removes,
 *       net of hurt-time and armour, including any sweep.</li>
 * </ul>
 */
public final class SwingPlan {

    /** The charge at which a swing counts as fully charged. */
    static final float FULL = 0.9999f;
    /** Mob count and cycle length a pack is planned against. */
    public static final int WINDOW = 10;
    /** A reachable, fresh mob this many ticks or fewer from contact is hit before anything else. */
    public static final double THREAT_TICKS = 3;
    /** A fresh mob closer to contact than this is faced while waiting. */
    static final double AIM_THREAT_TICKS = 8;

    private SwingPlan() {
    }

    /** A held weapon, reduced to what moves damage: its base damage, the ticks its charge takes, whether it is a sword, and the
     *  sweep fraction. */
    public record Weapon(double damage, float delay, boolean sword, double sweepRatio) {

        /** The ticks until a swing is fully charged ({@code charge >= FULL}), capped at 1000. */
        public int fullTicks() {
            // Starts at one tick, since charge(0) is already positive. For example, delay 10 gives
            // charge(9)=0.95 and charge(10)=1, so this returns 10.
            int k = 1;
            while (SwingPlan.charge(k, delay) < FULL && k < 1000) k++;
            return k;
        }
    }

    /** The planner's view of one mob. */
    public static final class Mob {
        public double health;
        public double armour;
        /** Armour toughness enters the same damage formula as armour. */
        public double toughness;
        /** Extra damage on top of the hit, scaled by the charge. */
        public double bonus;
        /** Ticks until a hit on this mob is fresh again. */
        public int freshIn;
        /** The damage of the hit that caused the current hurt-time; a hit while hurt only deals what exceeds it. */
        public double lastHurt;
        /** Indices of the mobs this one catches in a sword sweep. */
        public int[] swept = new int[0];
        /** Ticks until contact, {@link Double#POSITIVE_INFINITY} if it is not closing. */
        public double contact = Double.POSITIVE_INFINITY;
        public boolean inPlay = true;
        public boolean reachable = true;
        /** The bearing offset to this mob, its half angular width, and the ticks needed to turn toward it. */
        public double yaw, halfWidth;
        public int turnTicks;

        /** Whether a hit would count as a fresh hit rather than a top-up. */
        boolean fresh() {
            return freshIn <= 0;
        }

        public Mob(double health, double armour) {
            this.health = health;
            this.armour = armour;
        }
    }

    /** A decided attack: which mob to swing at this tick ({@code -1} for none), and which to turn toward. */
    public record Swing(int hit, int aim) {
        public static final Swing NONE = new Swing(-1, -1);
    }

    /** A repeating pattern of {@code swings} swings: all but the last at the quick gap, the last after {@code chargeTicks} of charge,
     *  removing {@code rate} damage per tick. */
    public record Cycle(int swings, int chargeTicks, double rate) {
    }

    /** The charge after {@code ticks} ticks, clamped to {@code [0, 1]}. */
    public static float charge(int ticks, float delay) {
        float c = (ticks + 0.5f) / delay;
        return c < 0 ? 0 : Math.min(c, 1f);
    }

    /** The damage left of {@code damage} after armour and toughness. */
    public static double afterArmour(double damage, double armour, double toughness) {
        if (armour <= 0) return damage;
        double t = 2 + toughness / 4;                                     // effective defense, per the toughness curve
        // Effective armour lies between a fifth of the armour and 20. For example, armour 10,
        // toughness 0 and damage 8 give t=2 and real=max(2, 6)=6, leaving 8*(1-6/25)=6.08.
        double real = Math.min(20, Math.max(armour * 0.2, armour - damage / t)); // honor the cap and the floor
        return damage * (1 - real / 25);
    }

    /** What a hit actually removes: the damage beyond the current hurt-time's hit, after armour, capped at the mob's health. */
    static double through(Mob m, double damage) {
        // A top-up only counts the excess over the hit that started the hurt-time; for example,
        // lastHurt 5 and damage 7 leave 2, before armour.
        double raw = m.fresh() ? damage : damage - m.lastHurt;
        return raw <= 0 ? 0 : Math.min(m.health, afterArmour(raw, m.armour, m.toughness));
    }

    /** The damage of a direct hit at the given charge, with the critical multiplier and the charge-scaled bonus. */
    public static double hitDamage(Weapon w, double bonus, float charge, boolean crit) {
        double base = w.damage * scale(charge);
        if (crit) base *= 1.5;
        return base + charge * bonus;
    }

    /** The damage a sword sweep deals a neighbour: {@code (1 + sweepRatio*damage*scale + bonus)*charge}. */
    public static double sweepDamage(Weapon w, double neighbourBonus, float charge) {
        return (1 + w.sweepRatio * w.damage * scale(charge) + neighbourBonus) * charge;
    }

    /** The damage multiplier {@code 0.2 + c²·0.8} for a charge {@code c}. */
    static float scale(float c) {
        return 0.2f + c * c * 0.8f;
    }

    /** What one landed swing on {@code mobs[i]} after {@code k} ticks of charge is worth: the damage it removes from the target, plus,
     *  for a full non-critical sword swing, what the sweep removes from each swept neighbour. */
    public static double value(Weapon w, int k, boolean canSweep, boolean canCrit, List<Mob> mobs, int i) {
        Mob m = mobs.get(i);
        float c = charge(k, w.delay);
        // The crit and sweep threshold is 0.9, looser than FULL, which fullTicks waits for.
        boolean full = c > 0.9f;
        boolean crit = canCrit && full;
        double v = through(m, hitDamage(w, m.bonus, c, crit));
        if (v <= 0) return 0;                                             // a dry hit is a wasted swing, whatever its target
        // A sweep only happens on a full, non-critical sword swing.
        if (w.sword && canSweep && full && !crit) {
            for (int j : m.swept) {
                Mob o = mobs.get(j);
                v += through(o, sweepDamage(w, o.bonus, c));
            }
        }
        return v;
    }

    /** A non-critical hit of this weapon on this mob at {@code k} ticks of charge, after armour. */
    static double typicalHit(Weapon w, Mob m, int k) {
        float c = charge(k, w.delay);
        return afterArmour(hitDamage(w, m.bonus, c, false), m.armour, m.toughness);
    }

    /** The best cycle against {@code n} mobs with no minimum gap between swings. */
    public static Cycle bestCycle(Weapon w, Mob m, int n) {
        return bestCycle(w, m, n, 1);
    }

    /** The cycle with the highest damage rate, where swings come at least {@code gap} ticks apart and a cycle of {@code s} swings
     *  must be long enough that {@code n} mobs can cover the window. Falls back to single fully charged swings. */
    public static Cycle bestCycle(Weapon w, Mob m, int n, int gap) {
        int full = w.fullTicks();
        // Clamping to [1, full] makes the inner loop run at least once per swing count.
        gap = Math.max(1, Math.min(gap, full));
        double hq = typicalHit(w, m, gap);
        // The single full swing is kept even when it misses the window condition, so a cycle is
        // always returned.
        Cycle best = new Cycle(1, full, typicalHit(w, m, full) / full);
        for (int s = 1; s <= Math.max(1, n); s++) {
            for (int g = gap; g <= full; g++) {
                int len = (s - 1) * gap + g;
                // Each of the n mobs may be swung at no more often than once per WINDOW ticks on
                // average, so len*n/s must reach WINDOW; for example, n=2 and s=1 need len >= 5.
                // The long casts keep the products from overflowing.
                if ((long) len * n >= (long) WINDOW * s) {
                    double r = ((s - 1) * hq + typicalHit(w, m, g)) / len;
                    // The tolerance keeps the first cycle found on near ties, which is the one
                    // with fewer swings and a shorter charge.
                    if (r > best.rate + 1e-12) best = new Cycle(s, g, r);
                }
            }
        }
        return best;
    }

    /** The fewest ticks between swings when turning from mob to mob at {@code maxTurn} degrees per tick; 1 when turning is free
     *  or there is only one mob in play. */
    static int quickGap(List<Mob> mobs, double maxTurn) {
        if (Double.isInfinite(maxTurn)) return 1;
        double[] ys = mobs.stream().filter(m -> m.inPlay).mapToDouble(m -> m.yaw).sorted().toArray();
        if (ys.length < 2) return 1;
        double hw = mobs.stream().filter(m -> m.inPlay).mapToDouble(m -> m.halfWidth).average().orElse(0);
        // Cyclic gaps between neighbouring bearings, the last one wrapping around 360.
        double[] gaps = new double[ys.length];
        for (int i = 0; i + 1 < ys.length; i++) gaps[i] = ys[i + 1] - ys[i];
        // For example, yaws -30, 10 and 50 give gaps 40, 40 and 280.
        gaps[ys.length - 1] = ys[0] + 360 - ys[ys.length - 1];
        Arrays.sort(gaps);
        // A typical separation from the lower half of the sorted gaps.
        double sep = gaps.length > 2 ? gaps[gaps.length / 2 - 1] : gaps[0];
        // The epsilon stops an exact multiple from rounding up; for example, sep 40, hw 10 and
        // maxTurn 10 give 3 ticks.
        return Math.max(1, (int) Math.ceil((sep - hw) / maxTurn - 1e-9));
    }

    /** How much of the ring the mobs in play straddle, in degrees: 360 minus the widest empty arc between them. */
    static double spread(List<Mob> mobs) {
        double[] ys = mobs.stream().filter(m -> m.inPlay).mapToDouble(m -> m.yaw).sorted().toArray();
        if (ys.length < 2) return 0;
        // The wrap-around arc seeds the search. With yaws -30, 10 and 50 it is 280, so the spread
        // is 80.
        double widest = ys[0] + 360 - ys[ys.length - 1];
        for (int i = 0; i + 1 < ys.length; i++) widest = Math.max(widest, ys[i + 1] - ys[i]);
        return 360 - widest;
    }

    /** The damage rate of fully charged sweeps on {@code mobs[i]}: its hit plus each swept neighbour's, per charge time. */
    public static double sweepRate(Weapon w, List<Mob> mobs, int i) {
        Mob hub = mobs.get(i);
        double v = typicalHit(w, hub, w.fullTicks());
        for (int j : hub.swept) {
            Mob o = mobs.get(j);
            v += afterArmour(sweepDamage(w, o.bonus, 1f), o.armour, o.toughness);
        }
        return v / w.fullTicks();
    }

    /** The best damage per tick against this mob set: the best cycle, or for a sword that may sweep, the best sweep hub if higher. */
    public static double rate(Weapon w, List<Mob> mobs, boolean canSweep) {
        int n = inPlay(mobs);
        if (n == 0) return 0;
        double r = bestCycle(w, typical(mobs), n).rate;
        if (w.sword && canSweep) for (int i = 0; i < mobs.size(); i++)
            if (mobs.get(i).inPlay) r = Math.max(r, sweepRate(w, mobs, i));
        return r;
    }

    /** The in-play mob with the highest bonus, or the first mob if none is in play. */
    static Mob typical(List<Mob> mobs) {
        Mob t = null;
        for (Mob m : mobs) if (m.inPlay && (t == null || m.bonus > t.bonus)) t = m;
        // Both callers return early when nothing is in play; with an empty list, get(0) throws.
        return t != null ? t : mobs.get(0);
    }

    /** How many mobs are in play. */
    static int inPlay(List<Mob> mobs) {
        int n = 0;
        for (Mob m : mobs) if (m.inPlay) n++;
        return n;
    }

    /** Decides with no pending critical and free turning. */
    public static Swing decide(Weapon w, int k, boolean canSweep, boolean canCrit, List<Mob> mobs) {
        return decide(w, k, canSweep, canCrit, -1, mobs, Double.POSITIVE_INFINITY);
    }

    /** Decides what to hit this tick and what to face.
     *
     *  <ol>
     *    <li>A reachable fresh mob within {@link #THREAT_TICKS} of contact is hit first.</li>
     *    <li>Otherwise the most valuable reachable fresh mob is hit when its value keeps up with the rate over {@code k} ticks, or
     *        once {@code k} reaches the charge the cycle asks for; unless waiting {@code critIn} ticks for a critical pays more.</li>
     *    <li>Otherwise nothing is hit and {@link #aim} picks what to face.</li>
     *  </ol>
     *
     *  {@code k} is the ticks of charge so far, {@code critIn} the ticks until a critical is possible (non-positive for none), and
     *  {@code maxTurn} the degrees the view can turn per tick. */
    public static Swing decide(Weapon w, int k, boolean canSweep, boolean canCrit, int critIn, List<Mob> mobs, double maxTurn) {
        int n = mobs.size(), playing = inPlay(mobs);
        if (playing == 0) return Swing.NONE;
        // A zero or negative charge count is treated as one tick, which keeps the rho*k threshold
        // from being met by nothing.
        k = Math.max(1, k);
        // Turning matters, and the pack is small and gathered within a half circle.
        boolean tour = !Double.isInfinite(maxTurn) && playing < WINDOW && spread(mobs) < 180;

        Cycle cycle = bestCycle(w, typical(mobs), playing, quickGap(mobs, maxTurn));
        double rho = cycle.rate;
        int due = cycle.chargeTicks;            // the charge to wait for before swinging anyway
        int hub = -1;                            // the mob to sweep from, when sweeping beats the cycle
        if (w.sword && canSweep) {
            // Prefer fresh hubs whenever any mob in play is fresh.
            boolean anyFresh = false;
            for (Mob m : mobs) anyFresh |= m.inPlay && m.fresh();
            for (int i = 0; i < n; i++) {
                // When any mob in play is fresh, only fresh mobs may be hubs; otherwise every mob
                // in play may be.
                if (!(mobs.get(i).inPlay && (!anyFresh || mobs.get(i).fresh()))) continue;
                double r = sweepRate(w, mobs, i);
                // Strictly better, or as good and quicker to turn to.
                if (r > rho + 1e-9 || hub >= 0 && r > rho - 1e-9 && mobs.get(i).turnTicks < mobs.get(hub).turnTicks) { rho = Math.max(rho, r); hub = i; }
            }
            // A sweep needs a full swing, so the wait becomes the full charge time instead of the
            // cycle's charge.
            if (hub >= 0) due = w.fullTicks();
        }

        // The closest imminent threat, ties broken by lower health.
        int threat = -1;
        for (int i = 0; i < n; i++) {
            Mob m = mobs.get(i);
            if (!m.reachable || !m.fresh() || m.contact > THREAT_TICKS) continue;
            if (threat < 0 || m.contact < mobs.get(threat).contact
                    || (m.contact == mobs.get(threat).contact && m.health < mobs.get(threat).health))
                threat = i;
        }
        // A threat is hit at whatever charge k gives, without weighing its value against the rate.
        if (threat >= 0) return new Swing(threat, threat);

        // The most valuable reachable fresh mob; ties go to the smaller turn (when touring), then lower health.
        int best = -1;
        double bestV = 0;
        for (int i = 0; i < n; i++) {
            Mob m = mobs.get(i);
            if (!m.reachable || !m.fresh()) continue;
            double v = value(w, k, canSweep, canCrit, mobs, i);
            boolean better = best < 0 || v > bestV + 1e-9;
            if (!better && Math.abs(v - bestV) <= 1e-9) {
                Mob b = mobs.get(best);
                double dm = tour ? Math.abs(m.yaw) : 0, db = tour ? Math.abs(b.yaw) : 0;
                better = dm < db - 1e-9 || (Math.abs(dm - db) <= 1e-9 && m.health < b.health);
            }
            if (better) { bestV = v; best = i; }
        }
        // Swinging now keeps pace when the value is at least what the rate removes over the k
        // ticks already charged; for example, rho=0.5 and k=8 need 4. Reaching due forces the
        // swing, and a zero value never swings.
        if (best >= 0 && bestV > 0 && (bestV >= rho * k - 1e-9 || k >= due)) {
            // Hold for a coming critical when its extra damage beats what the rate would remove in the meantime.
            if (!canCrit && critIn > 0) {
                // Sweeping is off here because a critical swing never sweeps.
                double later = value(w, k + critIn, false, true, mobs, best);
                // While holding, the view keeps facing the chosen mob.
                if (later - bestV > rho * critIn + 1e-9) return new Swing(-1, best);
            }
            return new Swing(best, best);
        }
        return new Swing(-1, aim(w, k, due, hub, tour, canSweep, canCrit, mobs));
    }

    /** The mob to face while waiting out the charge:
     *
     *  <ol>
     *    <li>the fresh mob in play closest to contact, if within {@link #AIM_THREAT_TICKS};</li>
     *    <li>the sweep hub;</li>
     *    <li>when touring, whichever end of the pack is the smaller turn away, preferring mobs fresh by the time the charge is due;</li>
     *    <li>the fresh mob quickest to turn to, ties broken by value;</li>
     *    <li>otherwise the mob that becomes fresh and faced soonest.</li>
     *  </ol>
     *  Returns {@code -1} when no mob is in play. */
    static int aim(Weapon w, int k, int due, int hub, boolean tour, boolean canSweep, boolean canCrit, List<Mob> mobs) {
        int n = mobs.size();
        int near = -1;
        for (int i = 0; i < n; i++) {
            Mob m = mobs.get(i);
            if (m.inPlay && m.fresh() && m.contact < AIM_THREAT_TICKS
                    && (near < 0 || m.contact < mobs.get(near).contact)) near = i;
        }
        if (near >= 0) return near;
        if (hub >= 0) return hub;
        if (tour) {
            int lo = -1, hi = -1;
            // This is the ticks left until the charge is due, and zero once it has passed.
            int by = Math.max(0, due - k);
            // The second pass runs only when no mob in play becomes fresh in time, and it drops
            // that condition.
            for (int pass = 0; pass < 2 && lo < 0; pass++)
                for (int i = 0; i < n; i++) {
                    Mob m = mobs.get(i);
                    if (!m.inPlay || pass == 0 && m.freshIn > by) continue;   // first pass: only mobs fresh by the time the charge is due
                    if (lo < 0 || m.yaw < mobs.get(lo).yaw) lo = i;
                    if (hi < 0 || m.yaw > mobs.get(hi).yaw) hi = i;
                }
            // When both ends are equally far, the lower bearing wins.
            if (lo >= 0) return Math.abs(mobs.get(lo).yaw) <= Math.abs(mobs.get(hi).yaw) ? lo : hi;
        }
        int best = -1;
        double bestV = -1;
        int kk = Math.max(k, due);                   // the charge the next swing will have
        for (int i = 0; i < n; i++) {
            Mob m = mobs.get(i);
            if (!m.inPlay || !m.fresh()) continue;
            double v = value(w, kk, canSweep, canCrit, mobs, i);
            // Turn time decides first, and value only breaks ties between equal turn times.
            if (best < 0 || m.turnTicks < mobs.get(best).turnTicks
                    || (m.turnTicks == mobs.get(best).turnTicks && v > bestV)) { bestV = v; best = i; }
        }
        if (best >= 0) return best;
        int soon = -1;
        for (int i = 0; i < n; i++) {
            Mob m = mobs.get(i);
            if (!m.inPlay) continue;
            // A mob can be swung at only once it is both fresh and faced, so the later of the two
            // counts.
            int when = Math.max(m.freshIn, m.turnTicks);
            if (soon < 0) { soon = i; continue; }
            Mob s = mobs.get(soon);
            int sw = Math.max(s.freshIn, s.turnTicks);
            if (when < sw || (when == sw && m.turnTicks < s.turnTicks)) soon = i;
        }
        return soon;
    }
}
