/*
 * Models the elytra glide one tick at a time and flies a simulated glide with it. physicsStep
 * changes a velocity array in place from a look, and leaves the position to the caller. State
 * carries a position, a velocity, a target height and a held pitch on top of PorpoiseLaw. stepLook
 * asks that law for a pitch command, eases the held pitch toward it, runs physicsStep at a fixed
 * yaw and then moves by the new velocity. wrap180 and velYaw convert between angles and the game's
 * yaw convention.
 */
package ai.rrw.kine.autoflight;

/**
 * The game's elytra glide as a model: one tick of the velocity update, and a state that flies the
 * {@link PorpoiseLaw} with it. Yaw and pitch are the game's: yaw 0 looks along +z, pitch -90 straight up.
 */
public final class FlightModel3D {
    /** Horizontal drag per tick, the float 0.99 as the game keeps it. */
    static final double DRAG_H = 0.9900000095367432;
    /** Largest pitch change per tick of the autopilot's look. */
    static final double EASE_RATE = 15;

    private FlightModel3D() {}

    /**
     * One tick of gliding velocity, in place; the position is not moved. The look at (yaw, pitch) has
     * lift cos²(pitch); gravity less 0.75 of it per tick pulls vy down. Sinking with lift turns part
     * of vy into speed along the heading, pitching up turns horizontal speed into climb, and the
     * horizontal velocity swings a tenth of the way onto the heading. Then the drags.
     */
    public static void physicsStep(double yaw, double pitch, double[] v) {
        // The yaw is negated so that sin and cos give the heading in the game's frame. At yaw 90,
        // yr is -π/2, so hx is -1 and hz is 0: the heading is -x, as velYaw states.
        double pr = Math.toRadians(pitch), yr = -Math.toRadians(yaw);
        double hx = Math.sin(yr), hz = Math.cos(yr);   // unit heading of the look
        double cp = Math.cos(pr);
        double lift = cp * cp;
        // The horizontal speed is taken before anything changes, so the climb trade and the final
        // swing both use the speed the tick began with.
        double h = Math.hypot(v[0], v[2]);
        // At pitch 0 the lift is 1 and vy changes by -0.25·G. At pitch ±90 the lift is 0 and vy
        // changes by the full -G.
        v[1] += TakeoffModel.G * (-1 + lift * 0.75);
        if (v[1] < 0) {
            // A 10% share of the sink, scaled by lift, goes forward: diving speeds the glide up.
            double d = v[1] * -0.1 * lift;
            v[1] += d;
            v[0] += hx * d;
            v[2] += hz * d;
        }
        if (pitch < 0) {
            // Nose up: speed along the heading is traded for climb at 3.2 to 1.
            double d = h * -Math.sin(pr) * 0.04;
            v[1] += d * 3.2;
            v[0] -= hx * d;
            v[2] -= hz * d;
        }
        // A velocity already along the heading at speed h is left unchanged. A sideways one keeps
        // 90% of its off-heading part each tick.
        v[0] += (hx * h - v[0]) * 0.1;
        v[2] += (hz * h - v[2]) * 0.1;
        // The drags come last, after every transfer, so the climb and the swing act on the
        // undragged velocity.
        v[0] *= DRAG_H;
        v[1] *= TakeoffModel.DRAG_V;
        v[2] *= DRAG_H;
    }

    /** Wraps an angle into [-180, 180). */
    public static double wrap180(double a) {
        // Java's % keeps the sign of the dividend, so a lands in (-360, 360) and one correction is
        // enough. For example, -190 becomes 170, and 540 becomes 180 and then -180.
        a %= 360;
        if (a >= 180) a -= 360;
        if (a < -180) a += 360;
        return a;
    }

    /** Yaw of a horizontal direction, in degrees; 0 is along +z and 90 along -x. */
    public static double velYaw(double dx, double dz) {
        // This is the inverse of physicsStep's heading: (hx, hz) for yaw 90 is (-1, 0), and
        // atan2(1, 0) gives back 90.
        return Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** One tick of the landing autopilot's pitch: toward the target by at most {@link #EASE_RATE}. */
    public static double easeLanding(double pitch, double target) {
        return TakeoffModel.toward(pitch, target, EASE_RATE);
    }

    /** A glide flown by the porpoise law toward a target height. */
    public static final class State extends PorpoiseLaw {
        /**
         * These fields are public and are rewritten by stepLook on every tick. climbing is
         * inherited from PorpoiseLaw and set by the constructor.
         */
        public double x, y, z, vx, vy, vz, target, pitch;

        public State(double x, double y, double z, double vx, double vy, double vz,
                     double target, double pitch, boolean climbing) {
            this.x = x; this.y = y; this.z = z;
            this.vx = vx; this.vy = vy; this.vz = vz;
            this.target = target; this.pitch = pitch; this.climbing = climbing;
        }
    }

    /** Horizontal speed in blocks per second, as the porpoise law reads it. */
    static double hSpeed(double vx, double vz) {
        // Velocity is in blocks per tick, and the game runs 20 ticks a second. A per-tick speed of
        // 0.5 therefore reads as 10.
        return Math.hypot(vx, vz) * 20;
    }

    /** One tick of the porpoise law flown at a fixed yaw: the pitch eases toward the law's command, then
     *  the glide and the move. */
    public static void stepLook(State s, double yaw) {
        // update sees the height before this tick's move, and the speed before this tick's drag.
        // The pitch it asks for is read from cmd on the next line.
        s.update(s.y, hSpeed(s.vx, s.vz), s.target);
        s.pitch = TakeoffModel.toward(s.pitch, s.cmd, EASE_RATE);
        // The fields are copied into an array because physicsStep works in place on one, and then
        // copied back.
        double[] v = {s.vx, s.vy, s.vz};
        physicsStep(yaw, s.pitch, v);
        s.vx = v[0]; s.vy = v[1]; s.vz = v[2];
        // The move uses the velocity after this tick's drags, so a tick's displacement already
        // includes them.
        s.x += v[0]; s.y += v[1]; s.z += v[2];
    }
}
