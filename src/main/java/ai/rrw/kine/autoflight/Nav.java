package ai.rrw.kine.autoflight;

import ai.rrw.kine.Settings;

/**
 * Navigation state: the nav mode, the selected heading (SELECTED) or target column (MANAGED), and
 * what to do on arrival. Set from the navigation screen; the arrival policy is saved in Settings.
 */
public final class Nav {
    private Nav() {}

    public enum Mode { OFF, SELECTED, MANAGED }

    /** What the autopilot does at the destination; key is the saved form in Settings.navArrival. */
    public enum Arrival {
        HOLD_TILL_DAY("holdTillDay", "HOLD TILL DAY"),
        HOLD("hold", "HOLD"),
        LAND("land", "LAND");

        public final String key, label;

        Arrival(String key, String label) {
            this.key = key;
            this.label = label;
        }
    }

    private static Mode mode = Mode.OFF;
    /** Compass heading, 0 = north, clockwise; NaN until one is set. */
    private static double heading = Double.NaN;
    private static boolean hasTarget;
    private static int targetX, targetZ;

    public static Mode mode() { return mode; }
    public static void setMode(Mode m) { mode = m; }

    public static boolean hasHeading() { return !Double.isNaN(heading); }
    public static double selectedHeading() { return heading; }
    public static void setHeading(double h) { heading = ((h % 360) + 360) % 360; }

    public static boolean hasTarget() { return hasTarget; }
    public static int targetX() { return targetX; }
    public static int targetZ() { return targetZ; }
    public static void setTarget(int x, int z) {
        targetX = x;
        targetZ = z;
        hasTarget = true;
    }

    /** The saved policy; an unknown string reads as the default, HOLD_TILL_DAY. */
    public static Arrival arrival() {
        for (Arrival a : Arrival.values()) if (a.key.equals(Settings.navArrival)) return a;
        return Arrival.HOLD_TILL_DAY;
    }

    public static void setArrival(Arrival a) {
        Settings.navArrival = a.key;
        Settings.save();
    }
}
