package ai.rrw.kine.walk;

/**
 * Vanilla-style block breaking arithmetic: the player's mining speed, per-tick break progress,
 * and the resulting tick counts.
 */
public final class Mining {
    private Mining() {}

    /** Delay ticks added after a non-instant break. */
    public static final int DESTROY_DELAY = 5;

    /** Player state that affects mining speed. */
    public record Player(double otherEfficiency, int digSpeedAmp, int fatigueAmp,
                         double breakSpeed, double submerged,
                         boolean eyeInWater, boolean onGround, boolean instabuild) {
        /** Empty hand, no effects, on the ground, eye not in water, not creative. */
        public static final Player PLAIN = new Player(0, -1, -1, 1, 0.2, false, true, false);

        /** Same player with the given on-ground state. */
        public Player onGround(boolean g) { return new Player(otherEfficiency, digSpeedAmp,
            fatigueAmp, breakSpeed, submerged, eyeInWater, g, instabuild); }
        /** Same player with the given eye-in-water state. */
        public Player eyeInWater(boolean w) { return new Player(otherEfficiency, digSpeedAmp,
            fatigueAmp, breakSpeed, submerged, w, onGround, instabuild); }
    }

    /** Effective mining speed of a tool for the given player. */
    public static float speed(float toolSpeed, double toolEfficiency, Player p) {
        // 1. Tool speed, plus efficiency bonuses only when faster than the bare hand.
        float speed = toolSpeed;
        // Efficiency only applies above bare-hand speed, so an empty hand (1.0) never gains it.
        if (speed > 1.0F) speed += (float)(p.otherEfficiency() + toolEfficiency);
        // 2. Haste.
        if (p.digSpeedAmp() >= 0) speed *= 1.0F + (p.digSpeedAmp() + 1) * 0.2F;
        // 3. Mining fatigue.
        if (p.fatigueAmp() >= 0) {
            // Amplifier 0 gives 0.3, 1 gives 0.09, 2 gives 0.0027, and 3 or more gives 8.1E-4.
            float scale = switch (p.fatigueAmp()) {
                case 0 -> 0.3F; case 1 -> 0.09F; case 2 -> 0.0027F; default -> 8.1E-4F;
            };
            speed *= scale;
        }
        // 4. Break speed multiplier, then the underwater multiplier.
        speed *= (float) p.breakSpeed();
        // PLAIN uses 0.2 here, though PLAIN's eye is not in water.
        if (p.eyeInWater()) speed *= (float) p.submerged();
        // 5. Airborne penalty.
        if (!p.onGround()) speed /= 5.0F;
        return speed;
    }

    /** Per-tick break progress: {@code speed / hardness / (correct ? 30 : 100)}; 0 for a
     *  hardness of -1. */
    public static float progress(float hardness, float speed, boolean correct) {
        if (hardness == -1f) return 0;
        int modifier = correct ? 30 : 100;
        // Example: speed 1, hardness 1.5, wrong tool gives 1 / 1.5 / 100, about 0.0067 per tick.
        return speed / hardness / modifier;
    }

    /** Efficiency enchantment bonus: {@code level * level + 1}, or 0 when unenchanted. */
    public static double efficiency(int level) {
        // Example: level 3 gives 3 * 3 + 1 = 10.
        return level <= 0 ? 0.0 : level * level + 1.0;
    }

    /** Whether the progress breaks the block at once. */
    public static boolean instant(float progress) { return progress >= 1f; }

    /** Ticks of accumulated progress needed to reach 1: 0 if instant, -1 if the progress is not
     *  positive or takes more than {@link #MAX_TICKS}. */
    public static int progressTicks(float progress) {
        if (instant(progress)) return 0;
        if (!(progress > 0f)) return -1;             // no progress (also NaN)
        float done = 0f; int n = 0;
        // Summing in float follows tick-by-tick accumulation, which can differ by one from ceil(1
        // / progress). Example: 0.25 takes 4 ticks. Beyond 6000 ticks the result is -1.
        while (done < 1f) { done += progress; if (++n > MAX_TICKS) return -1; }
        return n;
    }

    /** Total ticks of a break: {@code DESTROY_DELAY + 1} in creative, 1 if instant, otherwise
     *  {@code 1 + progressTicks + DESTROY_DELAY}, or -1 when the block cannot be broken. */
    public static int blockTicks(float progress, boolean instabuild) {
        // Creative ignores progress entirely: always 6 ticks.
        if (instabuild) return DESTROY_DELAY + 1;
        if (instant(progress)) return 1;
        int n = progressTicks(progress);
        // Example: 4 progress ticks give 1 + 4 + 5 = 10.
        return n < 0 ? -1 : 1 + n + DESTROY_DELAY;
    }

    /** Ticks until the block breaks: 1 in creative or if instant, otherwise
     *  {@code 1 + progressTicks}, or -1 when the block cannot be broken. */
    public static int ticksToBreak(float progress, boolean instabuild) {
        if (instabuild || instant(progress)) return 1;
        int n = progressTicks(progress);
        return n < 0 ? -1 : 1 + n;
    }

    /** Cap on the progress accumulation loop. */
    static final int MAX_TICKS = 6000;
}
