/*
 * Steers the local player's view toward a bearing that may move, one AimControl step per axis per
 * tick. The last bearing is kept between calls and its change is fed forward. Call reset when the
 * target changes, or the first step feeds forward the jump between targets.
 */
package ai.rrw.kine.combat;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/**
 * Turns the player's view toward a bearing, one {@link AimControl} step a tick on each axis, fed forward with how far
 * the bearing itself moved since the last step.
 */
final class ViewTurn {
    /**
     * NaN in lastYaw marks that no bearing has been seen yet; lastPitch is read only once lastYaw
     * is set.
     */
    private float lastYaw = Float.NaN, lastPitch;

    /** One step toward the yaw and pitch; true when the view is then on them within a tenth of a degree. */
    boolean step(LocalPlayer p, float yaw, float pitch) {
        // The first step after a reset has no earlier bearing, so it feeds nothing forward.
        boolean first = Float.isNaN(lastYaw);
        float feedYaw = first ? 0 : Mth.wrapDegrees(yaw - lastYaw), feedPitch = first ? 0 : pitch - lastPitch;
        lastYaw = yaw;
        lastPitch = pitch;
        float gapYaw = Mth.wrapDegrees(yaw - p.getYRot()), gapPitch = pitch - p.getXRot();
        float sy = AimControl.step(gapYaw, feedYaw, AimControl.DIRECT_COUNTS);
        float sp = AimControl.step(gapPitch, feedPitch, AimControl.DIRECT_COUNTS);
        // The yaw is not wrapped, so it stays continuous with the player's own turning.
        p.setYRot(p.getYRot() + sy);
        p.setXRot(Math.max(-90, Math.min(90, p.getXRot() + sp)));
        // Done when the gap left after this step is under 0.1 degree on both axes; for example, a
        // yaw gap of 5 and a step of 4.95 leaves 0.05.
        return Math.abs(gapYaw - sy) < 0.1f && Math.abs(gapPitch - sp) < 0.1f;
    }

    /** Forgets the last bearing, for a new target. */
    void reset() {
        lastYaw = Float.NaN;
    }
}
