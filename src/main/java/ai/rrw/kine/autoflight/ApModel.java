/*
 * A pilot model of the autopilot that is stepped one MoveState at a time to give each tick's yaw
 * and pitch. Autopilot keeps the live instance and calls look on it at the start of every tick.
 * ApModel.of hands out deep copies for projections, and copy duplicates the porpoise law and
 * landing law, so stepping a copy never moves the live one. The mode field chooses how the yaw is
 * set. The PorpoiseLaw turns height, horizontal speed and floor into the pitch command, except in
 * LAND, where LandingModel.Law supplies both.
 */
package ai.rrw.kine.autoflight;

import ai.rrw.kine.guard.Pilot;
import ai.rrw.kine.move.MoveState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * The autopilot as a pilot: the porpoise law flown over a floor height, its pitch eased as
 * {@link FlightModel3D#stepLook} eases it, so a projection flies what the live autopilot flies.
 * The mode picks the yaw: kept as it is (hold), turned onto the nav course, or circling a fix;
 * a landing flies {@link LandingModel}'s law instead, and a rescue leaves the look to the guardian.
 */
public final class ApModel implements Pilot {
    /**
     * Values of mode; look, toString, Autopilot and FlightDirector switch on them, and any value
     * not matched as NAV, CIRCLE, LAND or RESCUE is flown and printed as HOLD.
     */
    public static final int HOLD = 0, NAV = 1, CIRCLE = 2, LAND = 3, RESCUE = 4;
    /** Largest yaw change per tick while turning onto the course. */
    static final double TURN_RATE = 5;

    /**
     * Carries the porpoise cycle between calls (phase, trough, cmd, climbing), so a model must be
     * stepped once per tick in order; copy transfers it with copyLaw.
     */
    public final PorpoiseLaw law = new PorpoiseLaw();
    /** 0 = hold: keep above the floor on the current heading. */
    public int mode;
    /** The height the law keeps the glide above. */
    public double floor;
    /** NAV: the yaw flown when there is no fix (a selected heading). */
    double course;
    /** NAV, CIRCLE and LAND: the column flown to, circled or landed on (block centre), NaN for none;
     *  LAND: top is the spot's height. */
    double fixX = Double.NaN, fixZ = Double.NaN, top;
    /**
     * Used only in LAND mode, where look calls update on it, so a LAND model must be given a Law;
     * null otherwise.
     */
    LandingModel.Law landing;

    /** The engaged autopilot as a pilot, or null when it is not engaged. A copy: flying it leaves the
     *  live one alone. */
    public static ApModel of(Minecraft mc, LocalPlayer p) {
        // Reads the static live model; a missing player also gives null, and a copy is returned so
        // callers may step it freely.
        ApModel m = Autopilot.model;
        return m == null || p == null ? null : m.copy();
    }

    @Override public void look(MoveState s, float yaw, float pitch, float[] out) {
        if (mode == RESCUE) {
            out[0] = yaw;
            out[1] = pitch;
            return;
        }
        if (mode == LAND) {
            // As LandingModel.simulate flies it, so a landing it accepted is the one flown.
            landing.update(s.x, s.y, s.z, s.vy, fixX, top, fixZ);
            // The yaw moves toward the landing's yaw by at most YAW_RATE a tick; wrap180 takes the
            // short way, so a look at 170 with a target of -170 turns by +20, not -340.
            out[0] = (float) (yaw + Math.max(-LandingModel.YAW_RATE,
                    Math.min(LandingModel.YAW_RATE, FlightModel3D.wrap180(landing.yaw - yaw))));
            out[1] = (float) FlightModel3D.easeLanding(pitch, landing.pitch);
            return;
        }
        // A program gliding down to the floor with the speed for a pull-up is cut short: a new hold
        // cycle, whose dive pulls up at once.
        if (law.phase == PorpoiseLaw.GLIDE && s.y <= floor + PorpoiseLaw.DESC_MARGIN
                && FlightModel3D.hSpeed(s.vx, s.vz) >= PorpoiseLaw.CLIMB.triggerSpeed()) law.restartHold();
        law.update(s.y, FlightModel3D.hSpeed(s.vx, s.vz), floor);
        // The target yaw before the turn limit: HOLD keeps the current look, NAV flies the heading
        // or toward the fix, and CIRCLE asks HoldModel from the position, the fix, the direction
        // of travel and whether the law is climbing.
        double to = switch (mode) {
            // A NaN fixX means there is no target, so the selected course is flown instead of a
            // bearing to a point.
            case NAV -> Double.isNaN(fixX) ? course : FlightModel3D.velYaw(fixX - s.x, fixZ - s.z);
            case CIRCLE -> HoldModel.lookYaw(s.x, s.z, fixX, fixZ, FlightModel3D.velYaw(s.vx, s.vz), law.climbing);
            default -> yaw;
        };
        // The turn is clamped to TURN_RATE; from yaw 0 toward 30 the look goes 5, 10, 15 and so
        // on, reaching 30 on the sixth tick.
        out[0] = (float) (yaw + Math.max(-TURN_RATE, Math.min(TURN_RATE, FlightModel3D.wrap180(to - yaw))));
        // The pitch is eased toward the law's command at EASE_RATE rather than set, so a jump in
        // cmd becomes a gradual pitch change.
        out[1] = (float) TakeoffModel.toward(pitch, law.cmd, FlightModel3D.EASE_RATE);
    }

    @Override public ApModel copy() {
        ApModel m = new ApModel();
        m.law.copyLaw(law);
        m.mode = mode;
        m.floor = floor;
        m.course = course;
        m.fixX = fixX;
        m.fixZ = fixZ;
        m.top = top;
        // The landing law is copied too, because look updates it in place; a null landing stays
        // null.
        m.landing = landing == null ? null : landing.copy();
        return m;
    }

    /**
     * Coordinates are floored to the block and the heights rounded, so a fix at 10.5, -3.5 prints
     * as "to 10 -4".
     */
    @Override public String toString() {
        return switch (mode) {
            case NAV -> "autopilot (" + (Double.isNaN(fixX) ? "heading" : "to " + (int) Math.floor(fixX) + " "
                    + (int) Math.floor(fixZ)) + ", above " + Math.round(floor) + ")";
            case CIRCLE -> "autopilot (holding at " + (int) Math.floor(fixX) + " " + (int) Math.floor(fixZ)
                    + ", above " + Math.round(floor) + ")";
            case LAND -> "autopilot (landing on " + (int) Math.floor(fixX) + " " + Math.round(top) + " "
                    + (int) Math.floor(fixZ) + ")";
            case RESCUE -> "autopilot (rescue)";
            default -> "autopilot (hold above " + Math.round(floor) + ")";
        };
    }
}
