package ai.rrw.kine.autoflight;

/**
 * Takeoff simulation: a jump, a vertical rocket launch, an optional lean toward {@link #CLIMB_PITCH}, and
 * repeated rocket firings until the coasting flight can hold cruise.
 */
public final class TakeoffModel {
    /** Lean pitch, per-tick pitch rate, terrain clearance and cruise hold band. */
    public static final double CLIMB_PITCH = -70, PITCH_RATE = 6, CLEARANCE = 6, HOLD_BAND = 5;
    /** Ticks a look angle is rendered behind its command. */
    public static final int LATENCY = 2;
    /** Most rockets a plan may fire. */
    public static final int MAX_ROCKETS = 40;
    static final int HOLD_TICKS = 1500, SETTLE_TICKS = 60, CLIMB_TICKS = 600;
    static final double JUMP_V = 0.42, G = 0.08, DRAG_V = 0.9800000190734863;
    /** Seconds of flight that must remain after the climb. */
    public static final double MIN_CRUISE_ENDURANCE = 60.0;

    private TakeoffModel() {}

    /** One tick of rocket thrust along the look direction. */
    public static void boost(double yaw, double pitch, double[] v) {
        double pr = Math.toRadians(pitch);
        // Pitch -90 is straight up (ly = 1), and yaw 0 looks along +z.
        double yr = -Math.toRadians(yaw);
        double cp = Math.cos(pr);
        double lx = Math.sin(yr) * cp;
        double ly = -Math.sin(pr);
        double lz = Math.cos(yr) * cp;
        // Thrust adds 0.1 × look and pulls velocity halfway toward 1.5 × look, so on its own it
        // settles at 1.7 per tick along the look. Looking straight up from rest, vy becomes 0 +
        // 0.1 + 0.75 = 0.85.
        v[0] += lx * 0.1 + (lx * 1.5 - v[0]) * 0.5;
        v[1] += ly * 0.1 + (ly * 1.5 - v[1]) * 0.5;
        v[2] += lz * 0.1 + (lz * 1.5 - v[2]) * 0.5;
    }

    /** Whether the pitch is within the tolerance (at least 0.5°) of looking straight up. */
    public static boolean lookedUp(double pitch, double tolDeg) {
        // The 0.5° floor keeps a zero tolerance reachable: tolDeg 0 accepts any pitch up to -89.5.
        // The 0.001 absorbs rounding at the exact limit.
        return pitch <= -90.0 + Math.max(0.5, tolDeg + 0.001);
    }

    /** One look-animation tick toward {@code target}, limited to {@code step} degrees. */
    public static double toward(double pitch, double target, double step) {
        return pitch + Math.max(-step, Math.min(step, target - pitch));
    }

    /** Whether a hold cycle started from this state stays within {@link #HOLD_BAND} of the target after
     *  settling, over {@link #HOLD_TICKS} ticks, and ends not climbing. */
    public static boolean holdsCruise(double y, double vx, double vy, double vz, double pitch, double yaw, double target) {
        // Only height is checked, so the horizontal start position does not matter.
        FlightModel3D.State s = new FlightModel3D.State(0, y, 0, vx, vy, vz, target, pitch, false);
        s.restartHold();
        double low = Double.MAX_VALUE;
        for (int k = 0; k < HOLD_TICKS; k++) {
            FlightModel3D.stepLook(s, yaw);
            // The first SETTLE_TICKS ticks are ignored so that the dive right after the start does
            // not count as a sag.
            if (k >= SETTLE_TICKS) low = Math.min(low, s.y);
        }
        return low >= target - HOLD_BAND && !s.climbing;
    }

    /** Whether leaning toward {@link #CLIMB_PITCH} under thrust climbs past {@code top} without coming
     *  closer than {@link #CLEARANCE} to the terrain. Unknown terrain counts as a failure. */
    public static boolean leanClear(double x, double y, double z, double vx, double vy, double vz, double pitch, double yaw,
                                    Terrain2D terrain, double top) {
        double[] v = {vx, vy, vz};
        for (int k = 0; k < CLIMB_TICKS; k++) {
            if (y > top + CLEARANCE) return true;
            pitch = toward(pitch, CLIMB_PITCH, PITCH_RATE);
            FlightModel3D.physicsStep(yaw, pitch, v);
            x += v[0]; y += v[1]; z += v[2];
            boost(yaw, pitch, v);
            double h = terrain.heightAt(x, z);
            // This is checked after moving, so the first tick that enters the clearance band fails
            // the lean.
            if (Double.isNaN(h) || y < h + CLEARANCE) return false;
        }
        return false;
    }

    public record Plan(double[] xs, double[] ys, double[] zs, int count, int rockets, boolean reachesCruise, int ticks) {}

    /** Whether the remaining endurance after a climb of {@code climbTicks} still covers {@link #MIN_CRUISE_ENDURANCE}. */
    public static boolean elytraLasts(double endurance, int climbTicks) {
        // At 20 ticks per second, a 600-tick climb costs 30 s, so an endurance of 90 just passes.
        return endurance - climbTicks / 20.0 >= MIN_CRUISE_ENDURANCE;
    }

    /** A flight state from which a plan can be continued. */
    public record Flight(double x, double y, double z, double vx, double vy, double vz, double pitch,
                         boolean lean, double ground, int burnLeft, int untilPush) {}

    /** Plan a takeoff from standing on the ground: two jump ticks, one tick looking straight up, then the flight. */
    public static Plan fromGround(double x, double y, double z, double yaw, double target, int rockets,
                                  Terrain2D terrain, double top, int maxPoints) {
        double[] xs = new double[maxPoints], ys = new double[maxPoints], zs = new double[maxPoints];
        int n = 0;
        xs[n] = x; ys[n] = y; zs[n] = z; n++;
        double ground = y;
        double vy = JUMP_V;
        for (int k = 0; k < 2; k++) {
            y += vy;
            // Two jump ticks from rest raise y by 0.42 and then 0.3332, leaving vy ≈ 0.248 for the
            // look-up tick.
            vy = (vy - G) * DRAG_V;
            if (n < maxPoints) { xs[n] = x; ys[n] = y; zs[n] = z; n++; }
        }
        double[] v = {0, vy, 0};
        FlightModel3D.physicsStep(yaw, -90, v);
        x += v[0]; y += v[1]; z += v[2];
        if (n < maxPoints) { xs[n] = x; ys[n] = y; zs[n] = z; n++; }
        Flight f = new Flight(x, y, z, v[0], v[1], v[2], -90, false, ground, 0, -1);
        // Three ticks (two jump ticks and one look-up tick) have already passed before the flight
        // starts.
        return fly(f, true, yaw, target, rockets, terrain, top, xs, ys, zs, n, 3);
    }

    /** Continue a plan from an existing flight state. */
    public static Plan fly(Flight f, boolean fireNow, double yaw, double target, int rockets,
                           Terrain2D terrain, double top, int maxPoints) {
        double[] xs = new double[maxPoints], ys = new double[maxPoints], zs = new double[maxPoints];
        xs[0] = f.x; ys[0] = f.y; zs[0] = f.z;
        return fly(f, fireNow, yaw, target, rockets, terrain, top, xs, ys, zs, 1, 0);
    }

    private static Plan fly(Flight f, boolean fire, double yaw, double target, int rockets,
                            Terrain2D terrain, double top,
                            double[] xs, double[] ys, double[] zs, int n, int ticksBefore) {
        int maxPoints = xs.length;
        double x = f.x, y = f.y, z = f.z, pitch = f.pitch;
        double[] v = {f.vx, f.vy, f.vz};
        boolean lean = f.lean;
        int burnLeft = f.burnLeft, wait = f.untilPush;
        // fired counts the rockets fired here and becomes Plan.rockets. The loop ends rather
        // than fire past MAX_ROCKETS, and ticks caps it at 4000.
        int fired = 0, ticks = 0, flown = 0;
        boolean cruise = false;
        while ((!fire || fired < MAX_ROCKETS) && ticks++ < 4000) {
            // wait = 1 makes the first push land on the tick after the firing tick.
            if (fire) { fired++; fire = false; wait = 1; }
            if (!lean) {
                // Leaning is only tested once the height is more than 2 above the ground, and once
                // chosen it is kept.
                if (y - f.ground > 2) {
                    if (leanClear(x, y, z, v[0], v[1], v[2], pitch, yaw, terrain, top)) lean = true;
                }
            }
            if (lean) pitch = toward(pitch, CLIMB_PITCH, PITCH_RATE);
            FlightModel3D.physicsStep(yaw, pitch, v);
            x += v[0]; y += v[1]; z += v[2];
            flown++;
            // a fired rocket starts pushing one tick later
            if (wait > 0) wait--;
            else if (wait == 0) { wait = -1; burnLeft = rockets; }
            boolean burntOut = false;
            if (burnLeft > 0) {
                boost(yaw, pitch, v);
                burntOut = --burnLeft == 0;
            }
            if (n < maxPoints) { xs[n] = x; ys[n] = y; zs[n] = z; n++; }
            // The cruise test runs only on the tick a burn ends with no rocket pending. Failing it
            // fires the next rocket, and each rocket burns for `rockets` ticks.
            if (burntOut && wait < 0) {
                if (holdsCruise(y, v[0], v[1], v[2], pitch, yaw, target)) { cruise = true; break; }
                fire = true;
            }
        }
        // once cruise holds, fill the rest of the track with the hold cycle
        if (cruise && n < maxPoints) {
            FlightModel3D.State s = new FlightModel3D.State(x, y, z, v[0], v[1], v[2], target, pitch, false);
            s.restartHold();
            while (n < maxPoints) {
                FlightModel3D.stepLook(s, yaw);
                xs[n] = s.x; ys[n] = s.y; zs[n] = s.z; n++;
            }
        }
        // Only flown ticks count here; the hold fill adds track points, not ticks.
        return new Plan(xs, ys, zs, n, fired, cruise, ticksBefore + flown);
    }
}
