package ai.rrw.kine.autoflight;

/**
 * An elytra landing onto a spot: a control law that picks yaw and pitch by phase, and a
 * simulation that flies it with {@link FlightModel3D#physicsStep} and reports whether and
 * where it touches down.
 *
 * <p>Phases: APPROACH heads for the spot until within {@link #ENTRY}; DIVE circles it at
 * {@link #RADIUS} while diving until {@link #BRAKE_HEIGHT} above the top; BRAKE pulls up
 * until the sink rate is above {@link #SLOW_SINK}; then MID circles again while above
 * {@link #FINAL_HEIGHT}, and FINAL heads straight for the spot.
 */
public final class LandingModel {
    private LandingModel() {}

    public static final int APPROACH = 0, DIVE = 1, BRAKE = 2, MID = 3, FINAL = 4;

    // Horizontal distance at which the approach turns into the dive
    public static final double ENTRY = 8;

    // Circling radius and the gain of the radial correction around it
    public static final double RADIUS = 2, RADIAL_GAIN = 20;

    public static final double APPROACH_PITCH = 5;

    // Pitch while diving
    public static final double DIVE_PITCH = 60;

    // Height above the spot at which the dive switches to braking
    public static final double BRAKE_HEIGHT = 60;
    public static final double BRAKE_PITCH = -30;

    // Pitch while circling after the brake
    public static final double MID_PITCH = 25;

    // Height above the spot below which the final phase flies straight at it
    public static final double FINAL_HEIGHT = 10;
    public static final double FINAL_PITCH = -5;

    // Vertical speed above which braking is done
    public static final double SLOW_SINK = -0.35;

    // Maximum yaw change per tick, in degrees
    public static final double YAW_RATE = 15;

    // Maximum distance from the spot at touchdown for a landing to count
    public static final double MAX_OFFSET = 1.5;

    /**
     * Controller state kept from tick to tick. The phase only moves forward, and yaw and pitch are
     * targets rather than the flown attitude. simulate mutates the law; pass copy() to keep one
     * unchanged.
     */
    public static final class Law {
        public int phase = APPROACH;
        public double yaw, pitch;
        public Law copy() {
            Law l = new Law();
            l.phase = phase;
            l.yaw = yaw;
            l.pitch = pitch;
            return l;
        }

        public void update(double x, double y, double z, double vy, double cx, double top, double cz) {
            double dx = cx - x, dz = cz - z;
            double dist = Math.sqrt(dx * dx + dz * dz);
            double h = y - top;
            // Minecraft yaw: 0 faces +Z and 90 faces -X, so a spot due +X gives -90.
            double bearing = Math.toDegrees(Math.atan2(-dx, dz)); // yaw that faces the spot
            // These checks run in order, so one update can pass several phases, e.g. APPROACH
            // straight to BRAKE when already close and low.
            if (phase == APPROACH && dist <= ENTRY) phase = DIVE;
            if (phase == DIVE && h <= BRAKE_HEIGHT) phase = BRAKE;
            // Braking ends once the sink is slower than 0.35 blocks per tick; the height then
            // picks MID or FINAL.
            if (phase == BRAKE && vy > SLOW_SINK) phase = h > FINAL_HEIGHT ? MID : FINAL;
            if (phase == MID && h <= FINAL_HEIGHT) phase = FINAL;
            switch (phase) {
                case APPROACH -> {
                    yaw = bearing;
                    pitch = APPROACH_PITCH;
                }
                case DIVE, MID -> { // circle the spot: sideways to the bearing, corrected toward RADIUS
                    // At RADIUS the correction is 0 and the yaw is tangent. At dist 3 it is 20,
                    // turning 20 degrees inward. From dist 6.5 it saturates at 90 and heads
                    // straight in. Inside RADIUS it turns outward.
                    double corr = Math.max(-90, Math.min(90, (dist - RADIUS) * RADIAL_GAIN));
                    yaw = bearing + 90 - corr;
                    // Positive pitch is nose down, so DIVE and MID descend while BRAKE and FINAL
                    // pitch up.
                    pitch = phase == DIVE ? DIVE_PITCH : MID_PITCH;
                }
                case BRAKE -> {
                    yaw = bearing;
                    pitch = BRAKE_PITCH;
                }
                default -> {
                    yaw = bearing;
                    pitch = FINAL_PITCH;
                } // FINAL
            }
        }
    }

    /** The simulation result. */
    public record Result(boolean touched, double offset, double damage, int ticks,
                         double[] xs, double[] ys, double[] zs, int count) {}

    /**
     * Flies {@code law} from the given state for at most {@code maxTicks} ticks until the
     * height drops to {@code top}. Up to {@code keep} positions are recorded, starting with
     * the initial one; {@code keep <= 0} records nothing. Without a touchdown, offset and
     * damage are NaN.
     */
    public static Result simulate(Law law, double x, double y, double z, double vx, double vy, double vz,
                                  double yaw, double pitch, double cx, double top, double cz,
                                  int maxTicks, int keep) {
        // Every array has at least one slot, so a Result never holds null arrays, even with keep
        // <= 0.
        double[] xs = new double[Math.max(1, keep)], ys = new double[xs.length], zs = new double[xs.length];
        int n = 0;
        if (keep > 0) {
            xs[0] = x; ys[0] = y; zs[0] = z; n = 1;
        }
        double[] v = {vx, vy, vz};
        double fall = 1;
        for (int ticks = 1; ticks <= maxTicks; ticks++) {
            law.update(x, y, z, v[1], cx, top, cz);
            // The turn toward law.yaw is limited to YAW_RATE degrees per tick.
            yaw += Math.max(-YAW_RATE, Math.min(YAW_RATE, FlightModel3D.wrap180(law.yaw - yaw)));
            pitch = FlightModel3D.easeLanding(pitch, law.pitch);
            FlightModel3D.physicsStep(yaw, pitch, v);
            x += v[0]; y += v[1]; z += v[2];
            // Accumulated fall distance; a slow sink resets it
            if (v[1] < 0) fall -= v[1];
            if (v[1] > -0.5 && fall > 1) fall = 1;
            if (n < keep) { xs[n] = x; ys[n] = y; zs[n] = z; n++; }
            // Touchdown is tested after the move, so the final position can lie below top by up to
            // one tick of sink.
            if (y <= top) {
                // Distance to the spot at touchdown; damage is the fall beyond 3 blocks
                double miss = Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz));
                // Example: a fall of 5.2 gives damage 2.2. Landing rejects any damage above 0,
                // i.e. any fall over 3.
                return new Result(true, miss, Math.max(0, fall - 3), ticks, xs, ys, zs, n);
            }
        }
        return new Result(false, Double.NaN, Double.NaN, maxTicks, xs, ys, zs, n);
    }
}
