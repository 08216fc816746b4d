/*
 * Formats a duration in seconds as clock text.
 */
package ai.rrw.kine.util;

/** Durations as the HUD shows them. */
public final class KineTime {
    private KineTime() {}

    /** Whole seconds as "m:ss", or "h:mm:ss" from an hour up; e.g. 75 gives "1:15". */
    public static String format(double seconds) {
        // Rounded to whole seconds and clamped at 0. For example, 3725 gives 1, 62 % 60 = 2 and 5,
        // so "1:02:05".
        long s = Math.max(0, Math.round(seconds));
        return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format("%d:%02d", s / 60, s % 60);
    }
}
