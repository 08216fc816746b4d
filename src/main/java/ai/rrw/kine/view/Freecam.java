/*
 * Flies a detached camera from the movement keys. adjustInput runs once per movement-input step:
 * while freecam is off it drops the camera, and while on it moves the camera from the held keys
 * and hands the player an input with nothing pressed. cameraPos is read when drawing and eases
 * between the last two camera positions that adjustInput left in the shared fields. Turning
 * freecam off and on again restarts the camera at the player's eyes.
 */
package ai.rrw.kine.view;

import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Input;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Freecam: the camera leaves the player's eyes and the movement keys fly it, while the player gets
 * no keys and stands still. Forward and back fly along the look, left and right across it, jump and
 * sneak straight up and down.
 */
public final class Freecam {
    private Freecam() {}

    /** Blocks per tick for each key held. */
    private static final double SPEED = 0.5;

    /** The camera this tick and last tick; null while freecam is off. */
    private static Vec3 pos, prev;

    /**
     * Follows the settings flag directly, so it changes the moment the setting does.
     */
    public static boolean active() { return Settings.freecam; }

    /** The movement-input step: while active the keys move the camera and the player gets none. */
    public static Input adjustInput(LocalPlayer p, Input keys) {
        // Dropping both positions makes the next activation start again at the eyes.
        if (!active()) {
            pos = prev = null;
            return keys;
        }
        // Turning on starts the camera at the eyes, so the first frame shows no jump.
        if (pos == null) pos = p.getEyePosition();
        // The old position becomes prev before the move, so cameraPos can ease across this tick.
        prev = pos;
        // Each axis is -1, 0 or 1, and opposite keys cancel out.
        double f = (keys.forward() ? 1 : 0) - (keys.backward() ? 1 : 0);
        double s = (keys.left() ? 1 : 0) - (keys.right() ? 1 : 0);
        double u = (keys.jump() ? 1 : 0) - (keys.shift() ? 1 : 0);
        // Left of the look is the yaw turned 90 degrees toward -yaw (at yaw 0, +x).
        Vec3 look = Compat.viewVector(p.getXRot(), p.getYRot());
        // The look vector carries the pitch, so forward flies up or down along the view; the
        // sideways vector uses pitch 0, so strafing stays level.
        Vec3 left = Compat.viewVector(0, p.getYRot() - 90);
        // Holding forward and jump together adds 0.5 along the look and 0.5 straight up each tick.
        pos = pos.add(look.scale(f * SPEED)).add(left.scale(s * SPEED)).add(0, u * SPEED, 0);
        // Every key is reported as released, so the player stands still while the camera moves.
        return new Input(false, false, false, false, false, false, false);
    }

    /** Where the camera is drawn, eased between ticks; null to leave it at the player's eyes. */
    public static Vec3 cameraPos(float partialTick) {
        // Null also covers the frames between activation and the first adjustInput.
        if (!active() || pos == null) return null;
        // A linear blend: with partialTick 0.5 the camera is drawn halfway from prev to pos.
        return prev.add(pos.subtract(prev).scale(partialTick));
    }
}
