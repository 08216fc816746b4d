/*
 * Reproduces the game's floor, degree wrapping and table sine and cosine without touching
 * Minecraft classes, so movement math computed here matches the game's down to float rounding.
 */
package ai.rrw.kine.move;

/** The game's own math functions, free of Minecraft, in the exact form movement depends on. */
public final class GameMath {

    private GameMath() {}

    /** The game's sine table: one turn in 65536 float samples. Written once, then only read. */
    private static final float[] SIN = new float[65536];
    static {
        // Filled once at class load, sample i holding the sine of i/65536 of a turn, rounded to
        // float.
        for (int i = 0; i < SIN.length; i++) SIN[i] = (float) Math.sin(i * Math.PI * 2.0 / 65536.0);
    }

    /** Largest int not above v: -0.5 gives -1, where a plain cast gives 0. */
    public static int floor(double v) {
        int i = (int) v;
        // A cast rounds toward zero, so for negative non-integers it is one too high; v = -1.0 is
        // already whole and stays -1.
        return v < i ? i - 1 : i;
    }

    /** Degrees wrapped to [-180, 180): 190 gives -170, 180 gives -180. */
    public static float wrapDegrees(float deg) {
        // Java's % keeps the sign of deg: -190 % 360 is -190, which the second check raises to
        // 170.
        float f = deg % 360f;
        if (f >= 180f) f -= 360f;
        if (f < -180f) f += 360f;
        return f;
    }

    /** Table sine of an angle in radians; the table index is taken in double precision. */
    static float sin(double rad) {
        // Masking with 65535 wraps any index, negative included, onto one turn of the table.
        return SIN[(int) ((long) (rad * 10430.378350470453) & 65535)];
    }

    /** Table cosine: the sine a quarter turn on. */
    static float cos(double rad) {
        return SIN[(int) ((long) (rad * 10430.378350470453 + 16384.0) & 65535)];
    }
}
