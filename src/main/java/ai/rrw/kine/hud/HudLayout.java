package ai.rrw.kine.hud;

/**
 * Screen-row geometry for the HUD elements: pure functions of the GUI-scaled height (or of the
 * screen center and a half-width where a row must clear a centered element). No rendering types.
 */
public final class HudLayout {
    private HudLayout() {}

    /** Minimum horizontal distance of the side boxes from screen center. */
    private static final int SIDE_GAP = 100;

    /** Half the width of the vanilla hotbar. */
    public static final int HOTBAR_HALF = 91;

    /** Director-mode travel: a quarter of the screen height. */
    public static int directorTravel(int h) { return (int) (h * 0.25f); }

    /** The warning row: one line plus a small gap above the upper director-travel boundary
     *  (h/2 − directorTravel). */
    public static int warningRow(int h, int lineHeight) {
        // Example: h = 240, lineHeight = 9 gives 120 − 60 − 9 − 6 = 45. From there, noticeRow is
        // 56, annunciatorLower is 34 and annunciatorUpper is 23.
        return h / 2 - directorTravel(h) - lineHeight - 6;
    }

    /** The notices row: one line below the warning row. */
    public static int noticeRow(int h, int lineHeight) { return warningRow(h, lineHeight) + lineHeight + 2; }

    /** The situation-annunciator row pair, stacked upward directly above the warning row. */
    public static int annunciatorLower(int h, int lineHeight) { return warningRow(h, lineHeight) - lineHeight - 2; }
    /**
     * Every row in this stack sits lineHeight + 2 from its neighbour, so changing that gap in one
     * method misaligns the others.
     */
    public static int annunciatorUpper(int h, int lineHeight) { return annunciatorLower(h, lineHeight) - lineHeight - 2; }

    /** The mode row's right edge: at least {@link #SIDE_GAP} left of center and clear of a centered
     *  element of half-width {@code halfNav}. */
    public static int modeRightEdge(int cx, int halfNav) { return Math.min(cx - SIDE_GAP, cx - halfNav - 12); }

    /** The AP box's left edge: at least {@link #SIDE_GAP} right of center and clear of a centered
     *  element of half-width {@code halfNav}. */
    public static int apLeftEdge(int cx, int halfNav) { return Math.max(cx + SIDE_GAP, cx + halfNav + 12); }

    /** Top of the big centered warning: the upper third of the screen. */
    public static int bigWarningTop(int h) { return h / 3; }

    /** Mine-target name row: just under screen center. */
    public static int miningRow(int h) { return h / 2 + 12; }

    /** The top of the health bar stack, just above the hotbar. */
    public static int healthBarsTop(int h) {
        return h - 39;
    }

    /** Radio altimeter row, and the range/endurance row one step above it, near the screen bottom. */
    public static int radioAltimeterRow(int h) { return h - 50; }
    /**
     * Example: h = 240 puts the altimeter at 190 and range/endurance at 180, ten pixels apart at
     * any height.
     */
    public static int rangeEnduranceRow(int h) { return h - 60; }
}
