/*
 * Formats the HUD's numbers as short text.
 */
package ai.rrw.kine.util;

import java.util.Locale;

/** Text of the HUD's numeric readouts. */
public final class Readouts {
    private Readouts() {}

    /** A heading in whole degrees as three digits, wrapped into 000..359 (360 reads "000"). */
    public static String heading(long degrees) {
        // floorMod keeps negative input in range, so -10 reads "350".
        return String.format("%03d", Math.floorMod(degrees, 360));
    }

    /** Blocks: whole below 1000, else thousands with one decimal ("12.5k"). */
    public static String distance(double blocks) {
        // The threshold uses the rounded value, so 999.6 rounds to 1000 and shows "1.0k".
        // Locale.ROOT always gives a '.' as the decimal mark.
        return Math.round(blocks) < 1000 ? Long.toString(Math.round(blocks)) : String.format(Locale.ROOT, "%.1fk", blocks / 1000);
    }

    /** A time to go, or "--:--" when it is unknown (NaN) or never (infinite or negative). */
    public static String eta(double seconds) {
        // NaN and both infinities fail isFinite.
        return Double.isFinite(seconds) && seconds >= 0 ? KineTime.format(seconds) : "--:--";
    }

    /** Blocks per second with one decimal. */
    public static String speed(double blocksPerSecond) {
        // Locale.ROOT keeps a '.' decimal mark whatever the user's locale is.
        return String.format(Locale.ROOT, "%.1f", blocksPerSecond);
    }
}
