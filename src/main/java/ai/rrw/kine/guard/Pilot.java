package ai.rrw.kine.guard;

import ai.rrw.kine.move.MoveState;

/**
 * What holds the controls, as an object. A pilot may carry state (how far its maneuver has got),
 * so a {@link #look} is not a function of the movement state alone.
 */
public interface Pilot {

    /** What the player looks at from {@code s}. Writes yaw and pitch into {@code out}. */
    void look(MoveState s, float yaw, float pitch, float[] out);

    /** Whether this tick boosts. None by default. */
    default boolean boost() {
        return false;
    }

    /** Called after each simulated tick. */
    default void after(MoveState s) {
    }

    /**
     * An independent copy, carrying where the pilot has got to. Searches fly the same pilot many
     * times and must not disturb it.
     */
    Pilot copy();

    /** The hands-off pilot: keeps yaw and pitch as they are. */
    Pilot HOLD = new Pilot() {
        @Override
        public void look(MoveState s, float yaw, float pitch, float[] out) {
            out[0] = yaw;
            out[1] = pitch;
        }

        @Override
        public Pilot copy() {
            // HOLD keeps no state, so every copy can be the same instance.
            return this;
        }

        @Override
        public String toString() {
            return "hold";
        }
    };

    /**
     * Moves the look toward the target by at most {@code maxTurn} degrees in total, with the
     * target pitch clamped to [-90, 90].
     */
    static void toward(float yaw, float pitch, double toYaw, double toPitch, double maxTurn, float[] out) {
        double dy = wrap(toYaw - yaw);
        // Only the target pitch is clamped; the current pitch is taken as it is.
        double dp = Math.max(-90, Math.min(90, toPitch)) - pitch;
        double len = Math.hypot(dy, dp);
        // The step is shared along the diagonal: dy 30 and dp 40 with maxTurn 28 move 16.8 in yaw
        // and 22.4 in pitch.
        double f = len <= maxTurn ? 1 : maxTurn / len;
        out[0] = (float) (yaw + dy * f);
        out[1] = (float) (pitch + dp * f);
    }

    /** Wraps an angle into [-180, 180). */
    static double wrap(double a) {
        // % keeps the sign of a: -190 stays -190 here and becomes 170 below, while 540 becomes
        // 180, then -180.
        a %= 360;
        if (a >= 180) a -= 360;
        if (a < -180) a += 360;
        return a;
    }

    /** Yaw of a horizontal velocity, in degrees; 0 is along +Z. */
    static double trackYaw(double vx, double vz) {
        // Moving along -X gives 90, matching the heading Guard.openAhead walks for that yaw.
        return Math.toDegrees(Math.atan2(-vx, vz));
    }
}
