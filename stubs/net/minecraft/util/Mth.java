// Stand-in for Minecraft's Mth math helpers (those Kine calls).
package net.minecraft.util;

public final class Mth {
    /** The angle in [-180, 180). */
    public static float wrapDegrees(float a) {
        float w = a % 360f;
        if (w >= 180f) w -= 360f;
        if (w < -180f) w += 360f;
        return w;
    }

    public static double wrapDegrees(double a) {
        double w = a % 360.0;
        if (w >= 180.0) w -= 360.0;
        if (w < -180.0) w += 360.0;
        return w;
    }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
}
