package ai.rrw.kine.autoflight;

import ai.rrw.kine.compat.Rules;

/** Helpers for holding: where to look while circling a fix, whether it is
 * dark enough to spawn, and how long until dawn. */
public final class HoldModel {
    /** Degrees the look leads the velocity heading. */
    public static final double OFFSET = 7.0;
    /** How much the lead shrinks with the fix ahead and grows with it behind. */
    public static final double CENTRE_GAIN = 2.0;
    /** The largest lead while climbing. */
    public static final double CLIMB_CAP = 5.0;

    private HoldModel() {}

    /** Time of day of dawn in clear weather and in rain, in ticks, adjusted
     * for the sky-darken rules. */
    static final int DAWN_CLEAR =
            (Rules.SKY_DARKEN_FROM_SUN_ANGLE ? 22813 : 22822)
                    + (Rules.SKY_DARKEN_A_TICK_LATE ? 1 : 0);
    static final int DAWN_RAIN =
            (Rules.SKY_DARKEN_FROM_SUN_ANGLE ? 23032 : 23046)
                    + (Rules.SKY_DARKEN_A_TICK_LATE ? 1 : 0);

    /** The yaw to look at while circling the fix at (fixX, fixZ): the
     * velocity heading plus a lead that depends on where the fix lies, capped
     * while climbing. */
    public static double lookYaw(double x, double z, double fixX, double fixZ,
                                 double velYaw, boolean climbing) {
        // The bearing to the fix, compared with the velocity heading.
        double toFix = FlightModel3D.velYaw(fixX - x, fixZ - z);
        // The lead is 5 degrees with the fix straight ahead, 7 with it abeam and 9 with it behind.
        double off = HoldModel.OFFSET
                - CENTRE_GAIN * Math.cos(Math.toRadians(
                FlightModel3D.wrap180(toFix - velYaw)));
        // While climbing, the lead never exceeds 5, which only clips fixes off to the side or
        // behind.
        if (climbing) off = Math.min(off, CLIMB_CAP);
        return velYaw + off;
    }

    /** Whether the sky light, darkened by the time of day or by thunder, is
     * low enough for spawning. */
    public static boolean darkEnoughToSpawn(int skyDarken, boolean thundering,
                                            int maxSpawnLight) {
        // Thunder fixes the sky light at 5 whatever the time of day. Otherwise it is 15 less the
        // darkening: a darkening of 11 leaves 4.
        int skyBlock = 15 - (thundering ? 10 : skyDarken);
        return skyBlock <= maxSpawnLight;
    }

    /** Ticks until dawn, interpolating between the clear and rainy dawns by
     * the rain strength. */
    public static int ticksToDawn(long timeOfDay, float rain) {
        // Rain strength is clamped to 0..1, so the dawn stays between the clear and rainy values.
        float r = Math.max(0f, Math.min(1f, rain));
        int dawn = Math.round(DAWN_CLEAR + (DAWN_RAIN - DAWN_CLEAR) * r);
        // floorMod keeps the result in 0..23999 for any time of day, including times past dawn or
        // past the first day. For example, dawn 22813 at time 23000 gives 23813. The result always
        // fits an int.
        return (int) Math.floorMod(dawn - timeOfDay, 24000L);
    }
}
