package ai.rrw.kine.fight;

import ai.rrw.kine.move.GameMath;
import ai.rrw.kine.move.MoveState;

/**
 * Motion actions. The action space is DIRECTIONS × GAITS plus HOLD, where a direction is a world
 * heading (0..15, 22.5° apart) or one of two AWAY directions (from the nearest / from the crowd).
 * {@link #keys(float, float, int)} turns a wanted heading into key bits.
 */
public final class Moves {
    private Moves() {}

    /** Heading count. */
    public static final int HEADINGS = 16;
    /** Flee-the-nearest direction. */
    public static final int AWAY_NEAREST = 16;
    /** Flee-the-crowd direction. */
    public static final int AWAY_CROWD = 17;
    /** Direction count: 16 headings + 2 away directions. */
    public static final int DIRECTIONS = 18;
    /** Gaits. */
    public static final int WALK = 0, SPRINT = 1;
    /** Gait count. */
    public static final int GAITS = 2;
    /** Hold action. */
    public static final int HOLD = DIRECTIONS * GAITS;
    /** Action count. */
    public static final int COUNT = HOLD + 1;

    /** Direction of an action (0..15 heading, or {@link #AWAY_NEAREST}/{@link #AWAY_CROWD}), or -1 for HOLD. */
    public static int direction(int a) { return a == HOLD ? -1 : a / GAITS; }

    /** Gait of an action (WALK/SPRINT), or -1 for HOLD. */
    public static int gait(int a) { return a == HOLD ? -1 : a % GAITS; }

    /** Build an action from a direction + gait. */
    public static int action(int dir, int gait) { return dir * GAITS + gait; }

    /** Heading yaw for a heading index. */
    public static float headingYaw(int h) { return h * (360f / HEADINGS); }

    // ---------- heading → key combos ----------

    /** 8 candidate key combos in direction order (1 forward, 2 back, 4 and 8 the strafes). */
    private static final int[] COMBO = {1, 9, 8, 10, 2, 6, 4, 5};

    /** Direction of each candidate, degrees relative to the view (0 = ahead). */
    private static final float[] COMBO_YAW = {0f, 45f, 90f, 135f, 180f, -135f, -90f, -45f};

    /**
     * Key bits holding {@code gait} in absolute direction {@code wantYaw}, given the view is at
     * {@code yaw}: the combo nearest that direction, plus sprint (0x40) when asked and moving forward.
     */
    public static int keys(float wantYaw, float yaw, int gait) {
        // rel is the wanted direction relative to the view, wrapped to ±180. Want 100 with view 0
        // picks the 90° combo, key 8.
        float rel = GameMath.wrapDegrees(wantYaw - yaw);
        int best = 0;
        float bestErr = Float.MAX_VALUE;
        for (int i = 0; i < COMBO.length; i++) {
            float d = rel - COMBO_YAW[i];
            float err = Math.abs(GameMath.wrapDegrees(d));
            // Strict comparison: on an exact tie between two combos the earlier one in COMBO wins.
            if (err < bestErr) {
                bestErr = err;
                best = i;
            }
        }
        int k = COMBO[best];
        // Sprint is added only with the forward bit, so asking to sprint backward or sideways
        // yields plain walk keys.
        if (gait == SPRINT && (k & MoveState.FORWARD) != 0) k |= MoveState.SPRINT;
        return k;
    }

    /**
     * The absolute direction {@code keys} walk under camera {@code yaw}, or NaN when they cancel
     * out. The inverse of {@link #keys(float, float, int)}.
     */
    public static float walkYaw(int keys, float yaw) {
        // Opposite keys cancel: 1 with 2, 4 with 8.
        double fwd = ((keys & MoveState.FORWARD) != 0 ? 1 : 0)
                - ((keys & MoveState.BACKWARD) != 0 ? 1 : 0);
        double strafe = ((keys & MoveState.LEFT) != 0 ? 1 : 0)
                - ((keys & MoveState.RIGHT) != 0 ? 1 : 0);
        if (fwd == 0 && strafe == 0) return Float.NaN;
        // Key 4 is the -90° strafe, hence the negation. Keys 9 give atan2(1, 1) = 45°, matching
        // COMBO_YAW.
        double rel = Math.toDegrees(Math.atan2(-strafe, fwd));
        return GameMath.wrapDegrees((float) (yaw + rel));
    }

    /** Compact direction label, e.g. {@code h90-sprint}, {@code away-nearest-walk}, or {@code hold}. */
    public static String name(int a) {
        if (a == HOLD) return "hold";
        int d = direction(a), g = gait(a);
        String dir;
        if (d == AWAY_NEAREST) dir = "away-nearest";
        else if (d == AWAY_CROWD) dir = "away-crowd";
        else dir = "h" + (int) headingYaw(d);
        // The label truncates to whole degrees, so heading 1 (22.5°) reads h22.
        return dir + (g == WALK ? "-walk" : "-sprint");
    }
}
