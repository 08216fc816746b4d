package ai.rrw.kine.autoflight;

import ai.rrw.kine.guard.Pilot;
import ai.rrw.kine.move.MoveState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * The autopilot as a pilot: the porpoise law flown over a floor height, its pitch eased as
 * {@link FlightModel3D#stepLook} eases it, so a projection flies what the live autopilot flies.
 */
public final class ApModel implements Pilot {
    public final PorpoiseLaw law = new PorpoiseLaw();
    /** 0 = hold: keep above the floor on the current heading. */
    public int mode;
    /** The height the law keeps the glide above. */
    public double floor;

    /** The engaged autopilot as a pilot, or null when it is not engaged. A copy: flying it leaves the
     *  live one alone. */
    public static ApModel of(Minecraft mc, LocalPlayer p) {
        ApModel m = Autopilot.model;
        return m == null || p == null ? null : m.copy();
    }

    @Override public void look(MoveState s, float yaw, float pitch, float[] out) {
        law.update(s.y, FlightModel3D.hSpeed(s.vx, s.vz), floor);
        out[0] = yaw;
        out[1] = (float) TakeoffModel.toward(pitch, law.cmd, FlightModel3D.EASE_RATE);
    }

    @Override public ApModel copy() {
        ApModel m = new ApModel();
        m.law.copyLaw(law);
        m.mode = mode;
        m.floor = floor;
        return m;
    }

    @Override public String toString() {
        return "autopilot (hold above " + Math.round(floor) + ")";
    }
}
