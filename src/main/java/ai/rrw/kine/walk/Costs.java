/*
 * Prices moves for the path search in ticks: per-block time terms, fixed ticks for turns, jumps
 * and doors, and penalties that turn risk and harm into ticks. BARITONE holds the defaults,
 * walking derives per-walk limits from the options and current health, and timeOnly strips the
 * penalties from either.
 */
package ai.rrw.kine.walk;

/**
 * What moves cost, in ticks, and what the walk may risk. Time terms come from the player's
 * speeds; penalty terms price risk and harm in ticks so the search can weigh them against time.
 */
public final class Costs {
    /** Ticks per block: sprinting, walking, wading (water at the feet), swimming, climbing up and
     *  down, and in an elytra hop. */
    public double sprint = 20 / 5.612, noSprint = 20 / 4.317, wade = 7.5, swim = 9.0, climbUp = 20 / 2.35,
        climbDown = 20 / 3.0, glide = 2.0;
    /** How much slower walking is than sprinting. */
    public double noSprintFactor = noSprint / sprint;
    /** Ticks per 90° of heading change, per jump, and to open a door. */
    public double turn = 1.0, jump = 2.0, door = 8.0;
    /** Penalties: per block of a parkour jump, per point of health lost, and per step on a harmful
     *  floor (infinite: never). */
    public double gap = 2.5, hurt = 20.0, harmful = Double.POSITIVE_INFINITY;
    /** Blocks a drop may fall (more than 3 hurts), and the clearance margin of a straight walk. */
    public double maxFall = 3, margin = 0.2;

    /** Plain time-based costs with no harm allowed: the preset for probes and the base of the rest. */
    public static final Costs BARITONE = new Costs();

    /**
     * The costs the WALK options give: {@code marginPct} in hundredths of a block, the fall damage
     * a drop may cost, the harmful-block level (0 keeps off harmful floors; higher makes them
     * cheaper), and the health to keep above, for a player with {@code health}.
     */
    public static Costs walking(int marginPct, int fallDamage, int harmfulBlocks, int minHealth, float health) {
        Costs c = BARITONE.copy();
        c.margin = marginPct / 100.0;
        // Whole health points above the floor to keep, never negative; health 20 with minHealth 6
        // leaves 14 spare.
        double spare = Math.max(0, Math.floor(health - minHealth));
        // The extra fall is capped by both the allowed damage and the spare health; fallDamage 4
        // with 14 spare gives maxFall 7.
        c.maxFall = 3 + Math.min(Math.max(0, fallDamage), spare);
        // Harmful floors get a finite price only with a positive level and at least one spare
        // point; with the default hurt of 20, level 2 gives 20 * 20 / 2 = 200 ticks per step.
        c.harmful = harmfulBlocks > 0 && spare >= 1 ? c.hurt * 20.0 / harmfulBlocks : Double.POSITIVE_INFINITY;
        return c;
    }

    /** A copy that keeps the time terms and zeroes the penalties, allowing the same moves. */
    public Costs timeOnly() {
        Costs c = copy();
        c.gap = 0;
        c.hurt = 0;
        // An infinite harmful price stays infinite, so the graph still refuses those floors and
        // the edges match the source's.
        if (Double.isFinite(c.harmful)) c.harmful = 0;
        return c;
    }

    private Costs copy() {
        Costs c = new Costs();
        c.sprint = sprint; c.noSprint = noSprint; c.wade = wade; c.swim = swim; c.climbUp = climbUp;
        c.climbDown = climbDown; c.glide = glide; c.noSprintFactor = noSprintFactor; c.turn = turn;
        // noSprintFactor is copied, not recomputed from the copied speeds.
        c.jump = jump; c.door = door; c.gap = gap; c.hurt = hurt; c.harmful = harmful; c.maxFall = maxFall;
        c.margin = margin;
        return c;
    }
}
