/*
 * Turns the game's yaw into a compass heading.
 */
package ai.rrw.kine.util;

/** Compass headings from the game's yaw. */
public final class Compass {
    private Compass() {}

    /**
     * The heading in [0, 360): north 0, east 90. The game's yaw 0 faces south (+z) and grows toward
     * west, so the heading is the yaw turned half a circle.
     */
    public static double heading(float yRot) {
        // Java's % keeps the sign of its left side, so a yaw of -270 gives -90 here, and the next
        // line wraps that to 270.
        double h = (yRot + 180.0) % 360.0;
        return h < 0 ? h + 360.0 : h;
    }
}
