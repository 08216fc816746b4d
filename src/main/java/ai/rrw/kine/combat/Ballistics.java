package ai.rrw.kine.combat;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;
import static net.minecraft.util.Mth.wrapDegrees;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class Ballistics {

    private Ballistics() {}

    // Default number of ticks a flight is simulated for.
    public static final int MAX_TICKS = 120;

    static final int    LEAD_ITERS  = 12;    // passes of the lead-time iteration
    static final double LEAD_OK     = 0.02;  // blocks — lead movement below this counts as settled
    static final double YAW_OK      = 1e-3;  // deg — a yaw change this small has settled
    static final int    PITCH_ITERS = 6;     // secant iterations on the vertical-miss function for the pitch
    static final int    RANGE_TICKS = 2000;  // tick cap for the range integrations
    static final double MISS_OK     = 0.02;  // blocks — a miss this small counts as on-target
    static final double MAX_PITCH   = 89.99; // deg — pitch limit, just shy of vertical
    // Per-tick vertical speed retention of a falling target.
    static final double FALL_KEEP = 0.98F;

    public record Spec(double gravity, double drag, double speed, double yOffsetDeg,
                       boolean gravityFirst, boolean weapon, boolean inherits) {
        // Shooter motion is inherited unless stated otherwise.
        public Spec(double gravity, double drag, double speed, double yOffsetDeg,
                    boolean gravityFirst, boolean weapon) {
            this(gravity, drag, speed, yOffsetDeg, gravityFirst, weapon, true);
        }
    }

    /** A sampled hit. {@code normal} is the struck surface's normal; null keeps the default up normal. */
    public record Hit<E>(Vec3 point, Vec3 normal, E entity) {}

    /** Collision test, called as {@code collider.test(prev, next, tick)} for each tick's segment
     *  (tick 1-indexed). A non-null result ends the flight there. */
    public interface Collider<E> {
        Hit<E> test(Vec3 prev, Vec3 next, int tick);
    }

    /** Result of a simulated flight. {@code impact} is null when nothing was hit; {@code ticks} is
     *  then the tick cap. */
    public record Flight<E>(Vec3 impact, Vec3 normal, E entity, List<Vec3> path, int ticks) {}

    /**
     * Launch velocity: the launch direction times the speed plus the shooter's motion, for a spec that
     * inherits it. A shooter on the ground passes on no vertical motion.
     */
    public static Vec3 launchVel(double yaw, double pitch, Spec spec,
                                  Vec3 shooterMotion, boolean shooterOnGround) {
        Vec3 dir = launchDir(yaw, pitch, spec).scale(spec.speed());
        if (!spec.inherits()) return dir;
        return dir.add(shooterMotion.x,
                       shooterOnGround ? 0.0 : shooterMotion.y,
                       shooterMotion.z);
    }

    /** Ticks from the shot until the projectile is spawned. */
    public static int ticksToShot(boolean speedMultiplied) { return speedMultiplied ? 2 : 1; }

    // Drop of the spawn point below the shooter's eye.
    private static final double Y_OFFSET = 0.1F;

    /** Spawn point: just below the eye, moved on by the shooter's motion when {@code speedMultiplied}. */
    public static Vec3 spawnPoint(Vec3 shooterEye, Vec3 shooterMotion, boolean speedMultiplied) {
        Vec3 spawn = new Vec3(shooterEye.x, shooterEye.y - Y_OFFSET, shooterEye.z);
        // With speedMultiplied the spawn point moves on by one tick of shooter motion.
        return speedMultiplied ? spawn.add(shooterMotion) : spawn;
    }

    /** Unit launch direction; the spec's pitch offset only affects the vertical component. */
    public static Vec3 launchDir(double yaw, double pitch, Spec spec) {
        double yr = toRadians(yaw), pr = toRadians(pitch),
               pro = toRadians(pitch + spec.yOffsetDeg());
        double xd = -sin(yr) * cos(pr);
        // Only the vertical component uses the pitch offset. After normalizing, the offset also
        // shortens the horizontal part.
        double yd = -sin(pro);
        double zd = cos(yr) * cos(pr);
        return new Vec3(xd, yd, zd).normalize();
    }

    /** Simulates a flight for {@link #MAX_TICKS} ticks. */
    public static <E> Flight<E> simulate(Vec3 origin, Vec3 launchVel, Spec spec,
                                                  Collider<E> collider) {
        return simulate(origin, launchVel, spec, collider, MAX_TICKS);
    }

    /** Simulates a flight tick by tick, stopping at the first collider hit or after {@code maxTicks}. */
    public static <E> Flight<E> simulate(Vec3 origin, Vec3 launchVel, Spec spec,
                                                  Collider<E> collider, int maxTicks) {
        Vec3 pos = origin;
        Vec3 v = launchVel;
        Vec3 contactNormal = new Vec3(0, 1, 0);
        Vec3 impact = null;
        E entity = null;
        // Without a hit the cap is reported.
        int contactTick = maxTicks;
        List<Vec3> samples = new ArrayList<>();
        samples.add(pos);
        for (int t = 0; t < maxTicks; t++) {
            // The spec's order matters. Applying gravity and drag before the move shifts the whole
            // path by one tick's acceleration compared with applying them after.
            if (spec.gravityFirst()) { v = v.add(0, -spec.gravity(), 0); v = v.scale(spec.drag()); }

            Vec3 next = pos.add(v);
            if (collider != null) {
                // The collider is tested before the position advances, so a hit replaces this
                // tick's endpoint in the path.
                Hit<E> hit = collider.test(pos, next, t + 1);
                if (hit != null) {
                    impact = hit.point();
                    entity = hit.entity();
                    // A null normal keeps the up default.
                    if (hit.normal() != null) {
                        contactNormal = hit.normal();
                    }
                    samples.add(impact);
                    contactTick = t + 1;
                    break;
                }
            }
            pos = next;
            samples.add(pos);

            if (!spec.gravityFirst()) { v = v.scale(spec.drag()); v = v.add(0, -spec.gravity(), 0); }
        }
        return new Flight<>(impact, contactNormal, entity, samples, contactTick);
    }

    // ---- launch solve ----------------------------------------------------------------------------

    // Plain look direction for a yaw and pitch.
    static Vec3 dirOf(double yaw, double pitch) {
        double yr = toRadians(yaw), pr = toRadians(pitch);
        return new Vec3(-sin(yr) * cos(pr), -sin(pr), cos(yr) * cos(pr));
    }

    // Signed height of the shot above the target level where it reaches the horizontal range
    // {@code horiz}; if it never gets there, the height where the integration stopped.
    static double vMissAtRange(Vec3 eye, double yaw, double pitch, Spec spec, double horiz, double dy,
                               Vec3 shooterMotion, boolean shooterOnGround) {
        Vec3 v0 = launchVel((float) yaw, (float) pitch, spec, shooterMotion, shooterOnGround);
        double vx = v0.x, vy = v0.y, vz = v0.z;
        double px = eye.x, py = eye.y, pz = eye.z;
        double h0 = 0;
        double g = spec.gravity(), drag = spec.drag();
        for (int i = 0; i < RANGE_TICKS; i++) {
            if (spec.gravityFirst()) { vy -= g; vx *= drag; vy *= drag; vz *= drag; }
            double nx = px + vx, ny = py + vy, nz = pz + vz;
            double h1 = Math.hypot(nx - eye.x, nz - eye.z);
            // `h1 != h0` guards the division below. Example: h0 = 10, h1 = 12, horiz = 11 gives t
            // = 0.5, halfway through the tick.
            if (h1 >= horiz && h1 != h0) {
                double t = (horiz - h0) / (h1 - h0);
                // A positive result passes above the target level, a negative one below.
                return py + t * (ny - py) - eye.y - dy;
            }
            px = nx; py = ny; pz = nz;
            h0 = h1;
            if (!spec.gravityFirst()) { vx *= drag; vy *= drag; vz *= drag; vy -= g; }
            // Falling far below the target: give up.
            if (vy < 0 && py - eye.y < dy - 1000) break;
        }
        return py - eye.y - dy;
    }

    // Point and fractional tick where a shot reaches a horizontal range.
    private record Crossing(Vec3 point, double tick) {}

    // Where the shot reaches the horizontal range {@code horiz}, or null if it never does.
    private static Crossing crossAtRange(Vec3 eye, double yaw, double pitch, Spec spec, double horiz, double dy,
                                         Vec3 shooterMotion, boolean shooterOnGround) {
        Vec3 v0 = launchVel((float) yaw, (float) pitch, spec, shooterMotion, shooterOnGround);
        double vx = v0.x, vy = v0.y, vz = v0.z;
        double px = eye.x, py = eye.y, pz = eye.z;
        double h0 = 0;
        double g = spec.gravity(), drag = spec.drag();
        for (int i = 0; i < RANGE_TICKS; i++) {
            if (spec.gravityFirst()) { vy -= g; vx *= drag; vy *= drag; vz *= drag; }
            double nx = px + vx, ny = py + vy, nz = pz + vz;
            double h1 = Math.hypot(nx - eye.x, nz - eye.z);
            if (h1 >= horiz && h1 != h0) {
                double t = (horiz - h0) / (h1 - h0);
                return new Crossing(new Vec3(px + t * (nx - px), py + t * (ny - py), pz + t * (nz - pz)), i + t);
            }
            px = nx; py = ny; pz = nz;
            h0 = h1;
            if (!spec.gravityFirst()) { vx *= drag; vy *= drag; vz *= drag; vy -= g; }
            if (vy < 0 && py - eye.y < dy - 1000) break;
        }
        return null;
    }

    // Distance from the crossing to the lead point, signed by whether the shot passes above or below.
    private static double missAt(Crossing crossing, Vec3 eye, double yaw, double pitch, Spec spec, Vec3 lead,
                                 Vec3 shooterMotion, boolean shooterOnGround) {
        // Without a crossing point, the signed vertical miss at the lead's horizontal distance
        // stands in.
        if (crossing == null) {
            Vec3 d = lead.subtract(eye);
            return vMissAtRange(eye, yaw, pitch, spec, Math.sqrt(d.x * d.x + d.z * d.z), d.y,
                    shooterMotion, shooterOnGround);
        }
        Vec3 p = crossing.point();
        double up = p.y - lead.y;
        double m = Math.sqrt(up * up + (p.x - lead.x) * (p.x - lead.x) + (p.z - lead.z) * (p.z - lead.z));
        return up >= 0 ? m : -m;
    }

    // Pitch with the longest range at the target height: coarse scan, then a fine one around the best.
    private static double longestPitch(Vec3 eye, double yaw, Spec spec, double dy,
                                       Vec3 shooterMotion, boolean shooterOnGround) {
        double best = -45, bestRange = Double.NEGATIVE_INFINITY;
        // The coarse scan covers 0 to -80 degrees in 2-degree steps (41 samples). The fine one
        // covers ±2 degrees around the best in quarter-degree steps.
        for (double p = 0; p >= -80; p -= 2) {
            double r = rangeAtHeight(eye, yaw, p, spec, dy, shooterMotion, shooterOnGround);
            if (r > bestRange) { bestRange = r; best = p; }
        }
        double centre = best;
        for (double p = centre - 2; p <= centre + 2; p += 0.25) {
            double r = rangeAtHeight(eye, yaw, p, spec, dy, shooterMotion, shooterOnGround);
            if (r > bestRange) { bestRange = r; best = p; }
        }
        return best;
    }

    // Horizontal range where the shot comes down through the target height. A shot that never
    // reaches it scores a large negative value, less so the closer its apex got.
    private static double rangeAtHeight(Vec3 eye, double yaw, double pitch, Spec spec, double dy,
                                        Vec3 shooterMotion, boolean shooterOnGround) {
        Vec3 v0 = launchVel((float) yaw, (float) pitch, spec, shooterMotion, shooterOnGround);
        double vx = v0.x, vy = v0.y, vz = v0.z;
        double px = eye.x, py = eye.y, pz = eye.z;
        double top = py;
        double g = spec.gravity(), drag = spec.drag();
        double level = eye.y + dy;
        for (int i = 0; i < RANGE_TICKS; i++) {
            if (spec.gravityFirst()) { vy -= g; vx *= drag; vy *= drag; vz *= drag; }
            double nx = px + vx, ny = py + vy, nz = pz + vz;
            // Only a descending pass through the target level counts, so a rising shot that
            // crosses it on the way up does not end the search.
            if (vy < 0 && py >= level && ny < level) {
                double t = (py - level) / (py - ny);
                return Math.hypot(px + t * (nx - px) - eye.x, pz + t * (nz - pz) - eye.z);
            }
            px = nx; py = ny; pz = nz;
            top = Math.max(top, py);
            if (!spec.gravityFirst()) { vx *= drag; vy *= drag; vz *= drag; vy -= g; }
            if (vy < 0 && py < level) break;
        }
        // Every shot that reaches the level beats every shot that doesn't. Among those that don't,
        // a higher apex scores better, so the scan still climbs toward reachable pitches.
        return -1E06 - (level - top);
    }

    // Drag-free low-arc pitch (degrees, negative = up), or NaN when out of reach.
    static double seedPitch(Spec spec, double horiz, double dy) {
        double v2 = spec.speed() * spec.speed();
        // This is the drag-free low-arc solution with target height dy above the eye. Example:
        // speed 3, gravity 0.05, horiz 30, dy 0 gives disc 78.75 and tan ≈ 0.084, a pitch of about
        // -4.8 degrees.
        double disc = v2 * v2 - spec.gravity() * (spec.gravity() * horiz * horiz + 2 * dy * v2);
        if (disc < 0) return Double.NaN;
        double tan = (v2 - Math.sqrt(disc)) / (spec.gravity() * horiz);
        return -Math.toDegrees(Math.atan(tan));
    }

    // Pitch that zeroes the vertical miss: secant from the drag-free seed, bracketing as fallback.
    static double solvePitch(Vec3 eye, double yaw, Spec spec, double horiz, double dy,
                             Vec3 shooterMotion, boolean shooterOnGround) {
        double seed = seedPitch(spec, horiz, dy);
        double p0 = Double.isNaN(seed) ? -45 : seed;
        // The second secant point is one degree more upward, or one degree lower when that would
        // pass the pitch limit.
        double p1 = p0 - 1 >= -MAX_PITCH ? p0 - 1 : p0 + 1;
        double f0 = vMissAtRange(eye, yaw, p0, spec, horiz, dy, shooterMotion, shooterOnGround);
        double f1 = vMissAtRange(eye, yaw, p1, spec, horiz, dy, shooterMotion, shooterOnGround);
        // The loop keeps iterating while the miss is NaN as well as when it is too large.
        for (int i = 0; i < PITCH_ITERS && !(Math.abs(f1) < MISS_OK); i++) {
            double den = f1 - f0;
            if (Math.abs(den) < 1e-9) break;
            double p2 = Mth.clamp(p1 - f1 * (p1 - p0) / den, -MAX_PITCH, MAX_PITCH);
            p0 = p1;
            f0 = f1;
            p1 = p2;
            f1 = vMissAtRange(eye, yaw, p1, spec, horiz, dy, shooterMotion, shooterOnGround);
        }
        // Accept only a root on the low-arc side (a flatter shot falls shorter).
        if (Math.abs(f1) < MISS_OK
                && vMissAtRange(eye, yaw, Math.min(MAX_PITCH, p1 + 0.5), spec, horiz, dy,
                        shooterMotion, shooterOnGround) < f1) {
            return p1;
        }
        return bracketPitch(eye, yaw, spec, horiz, dy, shooterMotion, shooterOnGround);
    }

    // Brackets the miss root upward from below the line of sight and refines it by regula falsi
    // (Illinois variant). Falls back to the longest-range pitch when no root is found.
    private static double bracketPitch(Vec3 eye, double yaw, Spec spec, double horiz, double dy,
                                       Vec3 shooterMotion, boolean shooterOnGround) {
        // The search starts 10 degrees below the line of sight, where the shot should fall short,
        // and steps down by 2 until the miss turns negative.
        double los = -Math.toDegrees(Math.atan2(dy, horiz));
        double a = Math.min(MAX_PITCH, los + 10);
        double fa = vMissAtRange(eye, yaw, a, spec, horiz, dy, shooterMotion, shooterOnGround);
        while (fa >= 0 && a < MAX_PITCH) {
            a = Math.min(MAX_PITCH, a + 2);
            fa = vMissAtRange(eye, yaw, a, spec, horiz, dy, shooterMotion, shooterOnGround);
        }
        // Even the lowest pitch still passes above the target, so the limit pitch is returned.
        if (fa >= 0) return a;
        double b = Double.NaN, fb = Double.NaN;
        // This walks upward in 2-degree steps, keeping `a` as the last short shot. It stops when
        // the miss first turns non-negative, or when it starts shrinking, because past the
        // longest-range pitch no root lies further up.
        for (double p = a - 2; p >= -MAX_PITCH; p -= 2) {
            double f = vMissAtRange(eye, yaw, p, spec, horiz, dy, shooterMotion, shooterOnGround);
            if (f >= 0) { b = p; fb = f; break; }
            if (f < fa) break;
            a = p;
            fa = f;
        }
        if (Double.isNaN(b)) return longestPitch(eye, yaw, spec, dy, shooterMotion, shooterOnGround);
        int side = 0;
        double c = b;
        for (int i = 0; i < 30; i++) {
            c = (a * fb - b * fa) / (fb - fa);
            double fc = vMissAtRange(eye, yaw, c, spec, horiz, dy, shooterMotion, shooterOnGround);
            if (Math.abs(fc) < MISS_OK) return c;
            if (fc < 0) {
                a = c;
                fa = fc;
                // This is the Illinois step: when the same end is kept twice, the other end's
                // value is halved so the bracket keeps shrinking from both sides.
                if (side == -1) fb /= 2;
                side = -1;
            } else {
                b = c;
                fb = fc;
                if (side == 1) fa /= 2;
                side = 1;
            }
        }
        // After 30 iterations without a miss under MISS_OK, the last estimate is returned.
        return c;
    }

    // Yaw whose horizontal launch velocity plus the shooter's horizontal motion points at the lead;
    // the plain bearing when that can't be met.
    static double solveYaw(Vec3 eye, Vec3 lead, double pitch, Spec spec, Vec3 shooterMotion) {
        // Yaw 0 faces +z, and the horizontal look direction is (-sin yaw, cos yaw).
        double bearing = toDegrees(atan2(-(lead.x - eye.x), lead.z - eye.z));
        double ux = lead.x - eye.x, uz = lead.z - eye.z;
        double un = Math.sqrt(ux * ux + uz * uz);
        if (un < 1e-9) return bearing;
        ux /= un;
        uz /= un;
        double pr = toRadians(pitch), pro = toRadians(pitch + spec.yOffsetDeg());
        double hu = cos(pr);
        // The launch direction is normalized after the pitch offset, so its horizontal length is
        // cos(pitch) divided by |(cos pitch, sin(pitch + offset))|. This is that horizontal launch
        // speed.
        double a = spec.speed() * hu / Math.hypot(hu, sin(pro));
        double kmx = shooterMotion.x, kmz = shooterMotion.z;
        double ukm = ux * kmx + uz * kmz;
        double c = kmx * kmx + kmz * kmz - a * a;
        double disc = ukm * ukm - c;
        if (!(disc < 0) && !(a < 1e-9)) {
            // This solves |s·u − km| = a for the larger s. The launch heading is then s·u − km, so
            // adding the shooter's motion lands on the bearing u.
            double s = ukm + Math.sqrt(disc);
            return toDegrees(atan2(-(s * ux - kmx), s * uz - kmz));
        }
        return bearing;
    }

    public static record Solution(double yaw, double pitch, double miss) {}

    // A target's movement: per-tick horizontal `motion`, optionally turning by `turn` radians a
    // tick, and either linear vertical motion or a fall down to `floor`.
    public record Course(Vec3 motion, boolean falls, double gravity, boolean slowFalling, double floor, double turn) {
        public Course(Vec3 motion, boolean falls, double gravity, boolean slowFalling, double floor) {
            this(motion, falls, gravity, slowFalling, floor, 0);
        }
        public static Course straight(Vec3 motion) { return new Course(motion, false, 0, false, Double.NEGATIVE_INFINITY); }
        public static Course turning(Vec3 motion, double turn) {
            return new Course(motion, false, 0, false, Double.NEGATIVE_INFINITY, turn);
        }

        // Displacement after t ticks. Straight courses scale exactly; turning ones interpolate
        // between whole ticks.
        public Vec3 at(double t) {
            if (turn == 0 || t <= 0) return new Vec3(motion.x * t, dy(t), motion.z * t);
            int k = (int) Math.floor(t);
            double frac = t - k;
            double[] a = across(k), b = across(k + 1);
            return new Vec3(a[0] + frac * (b[0] - a[0]), dy(t), a[1] + frac * (b[1] - a[1]));
        }
        // Horizontal displacement after n ticks: the sum of the motion rotated by each tick's
        // heading, in closed form.
        private double[] across(int n) {
            double s = sin(turn / 2);
            // This is the sum of the motion rotated by turn, 2·turn, …, n·turn, which is
            // sin(n·turn/2)/sin(turn/2) at angle (n+1)·turn/2. For n = 1 the scale is 1 and the
            // angle is turn, so even the first tick's step is already turned once. Near-zero turns
            // fall back to the straight sum n.
            double scale = Math.abs(s) < 1e-12 ? n : sin(n * turn / 2) / s;
            double ang = (n + 1) * turn / 2;
            double re = cos(ang) * scale, im = sin(ang) * scale;
            return new double[] { motion.x * re - motion.z * im, motion.x * im + motion.z * re };
        }

        public double dy(double t) {
            if (!falls) return motion.y * t;
            int k = (int) Math.floor(t);
            double y = 0, v = motion.y;
            for (int age = 0;; age++) {
                // When slow falling is set, gravity is capped at 0.01 a tick unless the target is
                // moving upward.
                double grav = slowFalling && v <= 0 ? Math.min(gravity, 0.01) : gravity;
                v = (v - grav) * FALL_KEEP;
                // Tiny vertical speeds snap to zero.
                if (Math.abs(v) < 0.003) v = 0;
                double next = Math.max(floor, y + v);
                // Fractional times interpolate between the heights at whole ticks k and k+1.
                if (age == k) return y + (t - k) * (next - y);
                // Once the target is resting on the floor and still falling, every later time is
                // the floor.
                if (next == floor && v < 0) return floor;
                y = next;
            }
        }

        // Vertical offsets at whole ticks after `start`, relative to dy(start).
        public double[] dyTable(double start, int count) {
            double base = dy(start);
            double[] out = new double[count + 1];
            // The table has count + 1 entries, and entry 0 is always 0.
            for (int age = 0; age <= count; age++) out[age] = dy(start + age) - base;
            return out;
        }
    }

    public static Solution solve(Vec3 eye, Vec3 center, Course course, double start,
                                 Spec spec, Vec3 shooterMotion, boolean shooterOnGround) {
        // Every lead point is the target centre plus the course displacement from `start` to
        // `start + t`. Measuring from this anchor keeps the centre itself at lead time 0.
        Vec3 base = course.at(start);                 // the course anchor; leads are offsets from it
        double yaw = toDegrees(atan2(-(center.x - eye.x), center.z - eye.z));
        double goalPitch = 0, miss = 0, leadT = 0, prevLeadT = Double.NaN, prevGap = Double.NaN;
        double feasLo = 0, feasHi = Double.NaN;       // bracket on the lead time
        boolean converged = false;
        for (int pass = 0; pass < LEAD_ITERS; pass++) {
            Vec3 hold = center.add(course.at(start + leadT).subtract(base));
            Vec3 d = hold.subtract(eye);
            double horiz = Math.sqrt(d.x * d.x + d.z * d.z);
            // A target straight above or below leaves no bearing. The previous pass's values are
            // returned, and on the first pass both pitch and miss are 0.
            if (horiz < YAW_OK) return new Solution(yaw, goalPitch, miss);

            double fitYaw = yaw;
            goalPitch = solvePitch(eye, yaw, spec, horiz, d.y, shooterMotion, shooterOnGround);
            yaw = solveYaw(eye, hold, goalPitch, spec, shooterMotion);

            Crossing crossing = crossAtRange(eye, yaw, goalPitch, spec, horiz, d.y, shooterMotion, shooterOnGround);
            miss = missAt(crossing, eye, yaw, goalPitch, spec, hold, shooterMotion, shooterOnGround);
            // A shot that never reaches the range is treated as flying for the whole tick cap.
            double landTick = crossing != null ? crossing.tick() : RANGE_TICKS;
            Vec3 proj = course.at(start + landTick);
            // Settled once the target barely moves between the assumed lead time and the flight time.
            converged = proj.subtract(course.at(start + leadT)).length() < LEAD_OK;
            if (converged && Math.abs(wrapDegrees(yaw - fitYaw)) < YAW_OK) break;
            if (!converged) {
                // Secant step on gap(t) = flight time - t, kept inside the bracket once one exists.
                double gap = landTick - leadT;
                // A positive gap means the shot lands after the assumed lead time, so the true
                // lead lies later. A negative gap means it lies earlier. `!(leadT >= feasHi)`
                // also holds while `feasHi` is still NaN.
                if (gap > 0 && leadT >= feasLo && !(leadT >= feasHi)) feasLo = leadT;
                if (gap < 0 && leadT > feasLo && !(leadT >= feasHi)) feasHi = leadT;
                // The first pass has no previous gap, so it falls back to fixed-point iteration:
                // the next lead time is the flight time just measured.
                double nextT = !Double.isNaN(prevGap) && gap != prevGap && leadT != prevLeadT
                        ? leadT - gap * (leadT - prevLeadT) / (gap - prevGap)
                        : landTick;
                // Once both bounds exist, a secant step that leaves the open bracket is replaced
                // by bisection. This stops the step from oscillating past a root.
                if (!Double.isNaN(feasHi) && (!(nextT > feasLo) || !(nextT < feasHi))) nextT = (feasLo + feasHi) / 2;
                prevLeadT = leadT;
                prevGap = gap;
                leadT = Mth.clamp(nextT, 0, RANGE_TICKS);
            }
        }
        // An unsettled lead is reported with an infinite miss, so callers can reject it.
        if (!converged) return new Solution(yaw, goalPitch, Double.POSITIVE_INFINITY);
        // Prefer a solution snapped to the next whole tick if it misses no worse.
        int j = (int) Math.ceil(leadT);
        Solution snapped = onWholeTick(eye, center.add(course.at(start + j).subtract(base)), j, yaw, spec,
                shooterMotion, shooterOnGround);
        return snapped != null && Math.abs(snapped.miss()) <= Math.max(Math.abs(miss), MISS_OK)
                ? snapped : new Solution(yaw, goalPitch, miss);
    }

    // Solves for the lead at whole tick j; null unless the shot reaches the range within tick j.
    private static Solution onWholeTick(Vec3 eye, Vec3 hold, int j, double yaw, Spec spec,
                                        Vec3 shooterMotion, boolean shooterOnGround) {
        Vec3 d = hold.subtract(eye);
        double horiz = Math.sqrt(d.x * d.x + d.z * d.z);
        if (j < 1 || horiz < YAW_OK) return null;
        double goalPitch = 0;
        // Pitch depends on yaw and yaw on pitch, so the two are solved alternately until the yaw
        // settles.
        for (int pass = 0; pass < LEAD_ITERS; pass++) {
            double fitYaw = yaw;
            goalPitch = solvePitch(eye, yaw, spec, horiz, d.y, shooterMotion, shooterOnGround);
            yaw = solveYaw(eye, hold, goalPitch, spec, shooterMotion);
            if (Math.abs(wrapDegrees(yaw - fitYaw)) < YAW_OK) break;
        }
        Crossing crossing = crossAtRange(eye, yaw, goalPitch, spec, horiz, d.y, shooterMotion, shooterOnGround);
        // The crossing must fall within tick j, in the half-open interval (j-1, j]. Otherwise the
        // lead for tick j would not match the flight.
        if (crossing == null || crossing.tick() <= j - 1 || crossing.tick() > j) return null;
        return new Solution(yaw, goalPitch, missAt(crossing, eye, yaw, goalPitch, spec, hold,
                shooterMotion, shooterOnGround));
    }

    public static Solution solve(Vec3 eye, Vec3 center, Vec3 targetMotion, Spec spec,
                                  Vec3 shooterMotion, boolean shooterOnGround) {
        return solve(eye, center, Course.straight(targetMotion), 0, spec, shooterMotion, shooterOnGround);
    }

    /** A point one block from the eye along the solved aim. */
    public static Vec3 solveAim(Vec3 eye, Vec3 center, Course course, double start,
                                Spec spec, Vec3 shooterMotion, boolean shooterOnGround) {
        Solution sol = solve(eye, center, course, start, spec, shooterMotion, shooterOnGround);
        // This is the plain look direction without the spec's pitch offset. The offset only enters
        // through launchVel during the solve.
        return eye.add(dirOf(sol.yaw(), sol.pitch()));
    }

    public static Vec3 solveAim(Vec3 eye, Vec3 center, Vec3 targetMotion, Spec spec,
                                Vec3 shooterMotion, boolean shooterOnGround) {
        return solveAim(eye, center, Course.straight(targetMotion), 0, spec, shooterMotion, shooterOnGround);
    }
}
