package ai.rrw.kine.combat;

/**
 * Bow, Crossbow and Trident as data over the shared {@link Ballistics} core.
 */
public final class RangedWeapons {

    private RangedWeapons() {}

    public enum Kind { BOW, CROSSBOW, TRIDENT }

    /** Bow draw, in ticks. */
    public static final int BOW_DRAW = 20;
    public static final int TRIDENT_DRAW = 10;

    static final int SERVER_WORD = 2;

    public static Ballistics.Spec spec(Kind k) {
        return switch (k) {
            case BOW -> new Ballistics.Spec(0.05, 0.99f, 3.0, 0, false, true, true);
            case CROSSBOW -> new Ballistics.Spec(0.05, 0.99f, 3.15, 0, false, true, false);
            case TRIDENT -> new Ballistics.Spec(0.05, 0.99f, 2.5, 0, false, true, true);
        };
    }

    /** Arrow spec at a chosen draw power; launch speed scales with it. */
    public static Ballistics.Spec bowSpec(float power) {
        // A power of 1.0 matches spec(BOW).
        return new Ballistics.Spec(0.05, 0.99f, power * 3.0, 0, false, true, true);
    }

    /** Crossbow reload, in ticks, never below zero. */
    public static int crossbowCharge(int quickCharge) {
        // Quick Charge takes 5 ticks off a 25-tick reload per level (level 1 gives 20, level 5
        // gives 0), and higher levels clamp to 0.
        return Math.max(0, (int) Math.floor((1.25f - 0.25f * quickCharge) * 20f));
    }

    // ── busy time, cycle time and damage per shot ────────────────────────────

    /** Speed after {@code dist}, losing 0.01 per block, floored at 0.5. */
    static double speedAt(double v0, double dist) {
        // For example, speed 3.0 drops to 2.0 after 100 blocks.
        return Math.max(0.5, v0 - 0.01 * dist);
    }

    /** Damage left after armour and toughness reduction. */
    static double afterArmour(double dmg, double armour, double toughness) {
        double tough = 2.0 + toughness / 4.0;
        // The cut is at least armour/5 and at most 20 points, so at least 20% of the damage always
        // gets through. For example, dmg 10, armour 10, toughness 0 gives a cut of 5 and leaves 8.
        double cut = Math.max(0, Math.min(20,
                Math.max(armour / 5.0, armour - dmg / tough)));
        return dmg * (1.0 - cut / 25.0);
    }

    /**
     * What the operator can act on. {@code power}/{@code flame} belong to the bow,
     * {@code quickCharge} to the crossbow, {@code loyalty}/{@code impaling} to the
     * trident; {@code loaded} is the crossbow's staged bolt.
     */
    public record Arms(Kind kind, int power, int flame, int quickCharge, int loyalty,
            int impaling, boolean loaded) {
        public Arms(Kind kind, int power, int flame, int quickCharge, int loyalty, int impaling) {
            this(kind, power, flame, quickCharge, loyalty, impaling, false);
        }

        public static Arms bow(int power, int flame) {
            return new Arms(Kind.BOW, power, flame, 0, 0, 0);
        }

        public static Arms crossbow(int quickCharge, boolean loaded) {
            return new Arms(Kind.CROSSBOW, 0, 0, quickCharge, 0, 0, loaded);
        }

        public static Arms trident(int loyalty, int impaling) {
            return new Arms(Kind.TRIDENT, 0, 0, 0, loyalty, impaling);
        }
    }

    /** Ticks one shot keeps the hand busy. */
    public static double busy(Arms a) {
        return switch (a.kind()) {
            case BOW -> 23.0;
            case CROSSBOW -> a.loaded() ? 2 : crossbowCharge(a.quickCharge()) + 6;
            case TRIDENT -> 13.0;
        };
    }

    /** Full cycle: busy plus whatever waiting the weapon imposes. */
    public static double cycle(Arms a, double dist) {
        return switch (a.kind()) {
            case BOW -> 23.0;
            // This ignores loaded, so a staged bolt shortens busy but not the cycle.
            case CROSSBOW -> crossbowCharge(a.quickCharge()) + 6;
            case TRIDENT -> {
                double out = dist / 2.4;
                // The max keeps Loyalty 0 from dividing by zero; it returns at the same rate as
                // Loyalty 1.
                double back = dist / Math.max(1, a.loyalty()) + 4.0;
                // For example, dist 24 with Loyalty 3 gives 11 + 10 + 4 + 12 + 2 = 39 ticks.
                yield 11.0 + out + 4.0 + back + 2.0;
            }
        };
    }

    /** Player damage on a mob. Only the trident's Impaling slice depends on an impalable target. */
    public static double hit(Arms a, double dist, double armour, double toughness, boolean impalable) {
        return switch (a.kind()) {
            case BOW -> {
                double impact = BowTargets.arrowDamage(speedAt(3.0, dist), a.power(),
                        armour, toughness);
                yield impact + (a.flame() > 0 ? 1 : 0);
            }
            case CROSSBOW -> BowTargets.arrowDamage(speedAt(3.15, dist), 0, armour, toughness);
            case TRIDENT -> {
                double raw = 8 + (impalable ? 2.5 * a.impaling() : 0);
                yield afterArmour(raw, armour, toughness);
            }
        };
    }

    /** Damage per tick of busy time. */
    public static double rate(Arms a, double dist, double armour, double toughness, boolean impalable) {
        // busy is never zero: it is at least 2 for a loaded crossbow and 6 for an unloaded one.
        return hit(a, dist, armour, toughness, impalable) / busy(a);
    }

    /** Damage per tick over a full cycle, including the trident's flight out and back. */
    public static double sustained(Arms a, double dist, double armour, double toughness, boolean impalable) {
        return hit(a, dist, armour, toughness, impalable) / cycle(a, dist);
    }
}
