package ai.rrw.kine.autoflight;

import ai.rrw.kine.guard.Pilot;
import ai.rrw.kine.move.MoveState;

/**
 * The takeoff pilot: looks up (or leans toward the climb pitch), fires rockets, and once a burn leaves a
 * state that holds cruise, hands control to an autopilot in hold mode.
 */
public final class TakeoffPilot implements Pilot {
    static final double LOOK_RATE = 12, LEAN_RATE = 6;     // per-tick look rate limits
    final double yaw, cruise;
    final boolean lean, canFire;
    final int burn;                                // boost ticks per fired rocket
    int burnLeft, wait, rocketsLeft;
    boolean fire = false, burntOut = false;
    double lastPitch = -90;
    ApModel handed = null;                  // the autopilot that took over once cruise holds

    TakeoffPilot(double yaw, boolean lean, int burnLeft, int untilPush, int burn,
                 double cruise, int rocketsLeft, boolean canFire) {
        this.yaw = yaw; this.lean = lean; this.burnLeft = burnLeft; this.wait = untilPush;
        this.burn = burn; this.cruise = cruise; this.rocketsLeft = rocketsLeft; this.canFire = canFire;
        // nothing burning or pending: fire on the first tick
        if (burnLeft <= 0 && untilPush < 0 && canFire && rocketsLeft > 0) fire = true;
    }

    @Override public TakeoffPilot copy() {
        TakeoffPilot t = new TakeoffPilot(yaw, lean, burnLeft, wait, burn, cruise, rocketsLeft, canFire);
        t.fire = fire; t.burntOut = burntOut; t.lastPitch = lastPitch;
        t.handed = handed == null ? null : handed.copy();
        return t;
    }

    @Override public void look(MoveState s, float curYaw, float curPitch, float[] out) {
        // Once control is handed over, every call goes to the autopilot.
        if (handed != null) { handed.look(s, curYaw, curPitch, out); return; }
        // Firing spends a rocket here; wait = 1 delays the push by one tick, matching
        // TakeoffModel.fly.
        if (fire) { fire = false; rocketsLeft--; wait = 1; }
        double target = lean ? TakeoffModel.CLIMB_PITCH : -90;
        double rate = lean ? LEAN_RATE : LOOK_RATE;
        double np = curPitch + Math.max(-rate, Math.min(rate, target - curPitch));
        // The yaw difference is wrapped so the turn goes the short way, at most LOOK_RATE per
        // tick.
        double yd = FlightModel3D.wrap180(yaw - curYaw);
        out[1] = (float) np;
        out[0] = (float) (curYaw + Math.max(-LOOK_RATE, Math.min(LOOK_RATE, yd)));
        // The commanded pitch, not the current one, seeds the cruise test in after().
        lastPitch = out[1];
    }

    @Override public boolean boost() {
        if (handed != null) return false;
        if (wait > 0) wait--; else if (wait == 0) { wait = -1; burnLeft = burn; } // a fired rocket starts pushing one tick later
        burntOut = false;
        if (burnLeft <= 0) return false;
        burntOut = --burnLeft == 0;
        return true;
    }

    @Override public void after(MoveState s) {
        if (handed != null) { handed.after(s); return; }
        // Cruise is tested only on the tick a burn ends with no rocket pending, as in
        // TakeoffModel.fly.
        if (burntOut && wait < 0) {     // a burn ended this tick
            if (TakeoffModel.holdsCruise(s.y, s.vx, s.vy, s.vz, lastPitch, yaw, cruise)) {
                ApModel m = new ApModel();
                m.mode = ApModel.HOLD;
                m.law.restartHold();
                m.floor = cruise;
                handed = m;
            } else if (canFire && rocketsLeft > 0) fire = true;
            return;
        }
    }

    @Override public String toString() {
        return "takeoff" + (canFire ? "" : " (no rockets: a screen is open)");
    }
}
