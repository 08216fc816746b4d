package ai.rrw.kine.autoflight;

import ai.rrw.kine.Kine;
import ai.rrw.kine.Settings;
import ai.rrw.kine.move.MoveState;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The autopilot: while engaged, the start of every client tick sets the player's look from its
 * {@link ApModel}, before the player moves. It lets go when the glide ends or the autopilot is
 * switched off.
 */
public final class Autopilot {
    private Autopilot() {}

    /** The model flying now; null while disengaged. */
    static ApModel model;

    public static boolean isEngaged() {
        return model != null;
    }

    /** Takes the controls, flying {@code m}. */
    static void engage(ApModel m) {
        model = m;
        Kine.LOGGER.info("Kine autopilot: engaged, {}", m);
    }

    public static void register() {
        ClientTickEvents.START_CLIENT_TICK.register(Autopilot::tick);
    }

    private static void tick(Minecraft mc) {
        if (model == null || mc.isPaused()) return;
        LocalPlayer p = mc.player;
        String why = p == null ? "no player" : !p.isFallFlying() ? "the glide ended"
                : !Settings.autopilot ? "switched off" : null;
        if (why != null) {
            model = null;
            Kine.LOGGER.info("Kine autopilot: let go ({})", why);
            return;
        }
        MoveState s = new MoveState();
        Vec3 v = p.getDeltaMovement();
        s.x = p.getX(); s.y = p.getY(); s.z = p.getZ();
        s.vx = v.x; s.vy = v.y; s.vz = v.z;
        float[] out = new float[2];
        model.look(s, p.getYRot(), p.getXRot(), out);
        p.setYRot(out[0]);
        p.setXRot(out[1]);
    }
}
