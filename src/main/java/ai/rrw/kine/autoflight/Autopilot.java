/*
 * Keeps the flight being flown in static fields: model is the pilot now, and resumed is what a
 * rescue interrupted. Every unpaused start of a client tick does the same steps in order. It
 * counts down the climb and spot timers, engages NAV when navigation becomes set during a glide,
 * and lets go when a release condition holds. It then lets cruise or circle update the model's
 * floor, course and mode. Last, it asks the model for a look and writes the yaw and pitch onto the
 * player before the player moves. Other features drive it through engageForLanding,
 * engageForRescue with setRescueCommand, disengage and releaseQuietly, and ElytraFailsafe also
 * calls landNear.
 */
package ai.rrw.kine.autoflight;

import ai.rrw.kine.Kine;
import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.move.MoveState;

import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The autopilot: while engaged, the start of every client tick sets the player's look from its
 * {@link ApModel}, before the player moves.
 *
 * <p>With navigation on, it engages by itself whenever a nav mode is set during a glide, taking over
 * from the hold that ends a takeoff too. It cruises the course with the porpoise law; terrain
 * avoidance keeps the floor {@link #CLEARANCE} above the highest terrain ahead, and a floor far above
 * the glide asks takeoff for a rocket climb. At a MANAGED target it follows the arrival policy:
 * circling, until the day comes for HOLD_TILL_DAY, then landing. A landing flies LandingModel's law
 * down to the spot. It lets go when the glide ends, when switched off, when the nav mode is cleared,
 * or at a movement key; after a rescue it flies on as before.
 */
public final class Autopilot {
    private Autopilot() {}

    /** Height the floor keeps over the highest terrain ahead, the same as a takeoff's cruise. */
    static final double CLEARANCE = Takeoff.CRUISE_ABOVE;
    /** Terrain avoidance looks this far ahead and this far to either side, one sample every STEP blocks. */
    static final int AHEAD = 256, SIDE = 8, STEP = 8;
    /** Distance from the MANAGED target that counts as arrived. */
    static final double ARRIVE = 32;
    /** With the floor this far above, the autopilot asks for a rocket climb, again after RETRY ticks. */
    static final double NEED_HEIGHT = 24;
    /**
     * After a climb request, no new one is made for this many ticks, whether the request succeeded
     * or not.
     */
    static final int RETRY = 200;
    /** Sky light at or below which monsters may spawn in the overworld. */
    static final int SPAWN_LIGHT = 7;
    /** How far around a point a landing spot is looked for, how many spots are flown in simulation at
     *  most, and the ticks between searches while none is found. */
    static final int SPOT_RADIUS = 8, SPOT_TRIES = 8, SPOT_WAIT = 20;
    /** Ticks a simulated landing may take. */
    static final int LAND_TICKS = 4000;

    /** The model flying now; null while disengaged. */
    static ApModel model;
    /** What flew before a rescue, flown again once the rescue hands back. */
    private static ApModel resumed;
    /**
     * Tick countdowns: climbWait holds off climb requests and spotWait holds off landing-spot
     * searches; both are decremented only on unpaused ticks with a player and a level.
     */
    private static int climbWait, spotWait;

    public static boolean isEngaged() {
        return model != null;
    }

    /** Takes the controls, flying {@code m}. */
    static void engage(ApModel m) {
        // Replaces whatever model was flying and leaves resumed alone; each caller sets resumed
        // itself.
        model = m;
        Kine.LOGGER.info("Kine autopilot: engaged, {}", m);
    }

    /** Flies the landing that Nav holds. */
    public static void engageForLanding(LocalPlayer p) {
        // Does nothing unless Nav holds a landing; the landing clears resumed, so no earlier
        // flight comes back after it.
        if (!Nav.landing()) return;
        ApModel m = new ApModel();
        m.mode = ApModel.LAND;
        m.fixX = Nav.spotX();
        m.fixZ = Nav.spotZ();
        m.top = Nav.spotTop();
        m.landing = new LandingModel.Law();
        resumed = null;
        engage(m);
    }

    /** Takes the controls for the guardian's rescue, whose look comes through {@link #setRescueCommand}. */
    public static void engageForRescue(LocalPlayer p) {
        // Only a flight other than a rescue is saved: a landing is saved as null, a second rescue
        // keeps the first one's resumed, and with nothing engaged resumed is left as it was.
        if (model != null && model.mode != ApModel.RESCUE) resumed = model.mode == ApModel.LAND ? null : model;
        ApModel m = new ApModel();
        m.mode = ApModel.RESCUE;
        engage(m);
    }

    /** The rescue's look for this tick, set on the player before it moves. */
    public static void setRescueCommand(float yaw, float pitch) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Ignored unless a rescue model is engaged; RESCUE's look returns the yaw and pitch
        // unchanged, so these values survive this tick's look step.
        if (model == null || model.mode != ApModel.RESCUE || p == null) return;
        p.setYRot(yaw);
        p.setXRot(pitch);
    }

    /** The rescue hands back: what flew before it flies on, from a fresh cycle; else the controls are free. */
    public static void disengage() {
        // Only a rescue hands back; in any other mode, or with nothing engaged, this does nothing.
        if (model == null || model.mode != ApModel.RESCUE) return;
        ApModel r = resumed;
        resumed = null;
        if (r != null) {
            // The resumed flight starts a fresh porpoise cycle instead of going on from the phase
            // it had before the rescue.
            r.law.restartHold();
            model = r;
            Kine.LOGGER.info("Kine autopilot: back to {}", r);
        } else {
            model = null;
            Kine.LOGGER.info("Kine autopilot: disengaged");
        }
    }

    /** Drops the controls without a word. */
    public static void releaseQuietly() {
        // A landing dropped here is also abandoned in Nav, so Nav does not keep it as in progress.
        if (model != null && model.mode == ApModel.LAND) Nav.abandonLanding();
        model = resumed = null;
    }

    public static void register() {
        ClientTickEvents.START_CLIENT_TICK.register(Autopilot::tick);
    }

    private static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        // Paused or without a world nothing runs, and the timers stand still too.
        if (mc.isPaused() || p == null || mc.level == null) return;
        if (climbWait > 0) climbWait--;
        if (spotWait > 0) spotWait--;
        // Engages only when disengaged or in HOLD, while gliding, not during a takeoff and with no
        // movement key down, so a key that released the autopilot keeps it off while held.
        if ((model == null || model.mode == ApModel.HOLD) && navSet() && Settings.autopilot && p.isFallFlying()
                && !Takeoff.active() && !movementKey(mc.options)) {
            engageNav(p);
        }
        if (model == null) return;
        boolean nav = model.mode == ApModel.NAV || model.mode == ApModel.CIRCLE;
        // The first reason that holds wins, in this order; navigation off releases only NAV and
        // CIRCLE, and movement keys never release a rescue.
        String why = !p.isFallFlying() ? "the glide ended" : !Settings.autopilot ? "switched off"
                : nav && !navSet() ? "navigation off"
                : model.mode != ApModel.RESCUE && movementKey(mc.options) ? "a movement key" : null;
        if (why != null) {
            // A landing released while still gliding is abandoned; one released because the glide
            // ended is reported to Nav as landed, and the log names the touchdown when the feet
            // are under top + 1.
            if (model.mode == ApModel.LAND && p.isFallFlying()) {
                Nav.abandonLanding();
            } else if (model.mode == ApModel.LAND) {
                Nav.landed();
                if (p.getY() < model.top + 1) {
                    why = String.format(Locale.ROOT, "touched down at %.1f %.1f %.1f, health %.1f",
                            p.getX(), p.getY(), p.getZ(), p.getHealth());
                }
            }
            // Both are cleared so that no later rescue hand-back brings back a flight that was
            // released.
            model = resumed = null;
            Kine.LOGGER.info("Kine autopilot: let go ({})", why);
            return;
        }
        // LAND and RESCUE need no update here: LAND's law steps inside look, and a rescue's look
        // comes from setRescueCommand.
        switch (model.mode) {
            case ApModel.HOLD, ApModel.NAV -> cruise(mc, p);
            case ApModel.CIRCLE -> circle(mc.level, p);
            default -> {}
        }
        // cruise clears model when a rocket climb takes over, so it is checked again before the
        // look is written.
        if (model == null) return;
        // The look is computed from the position and velocity as they stand before this tick's
        // movement.
        MoveState s = new MoveState();
        Vec3 v = p.getDeltaMovement();
        s.x = p.getX(); s.y = p.getY(); s.z = p.getZ();
        s.vx = v.x; s.vy = v.y; s.vz = v.z;
        float[] out = new float[2];
        model.look(s, p.getYRot(), p.getXRot(), out);
        p.setYRot(out[0]);
        p.setXRot(out[1]);
    }

    /** A nav mode with its heading or target, and navigation on. */
    private static boolean navSet() {
        // SELECTED counts only with a heading and MANAGED only with a target; any other Nav mode
        // counts as unset.
        return Settings.navigation && (Nav.mode() == Nav.Mode.SELECTED && Nav.hasHeading()
                || Nav.mode() == Nav.Mode.MANAGED && Nav.hasTarget());
    }

    private static boolean movementKey(Options o) {
        return o.keyUp.isDown() || o.keyDown.isDown() || o.keyLeft.isDown() || o.keyRight.isDown();
    }

    /** Onto the nav course; the porpoise cycle and floor of a hold go on, a glide by hand keeps its height. */
    private static void engageNav(LocalPlayer p) {
        // Taking over from HOLD carries over the law and floor, so the cycle goes on; from a glide
        // by hand the floor is the current height, so a glide at y 140 cruises above 140.
        ApModel m = new ApModel();
        if (model != null) {
            m.law.copyLaw(model.law);
            m.floor = model.floor;
        } else {
            m.law.restartHold();
            m.floor = p.getY();
        }
        m.mode = ApModel.NAV;
        course(m);
        engage(m);
    }

    /** The course from Nav: to the MANAGED target, or along the selected heading (0 = north, yaw 180). */
    private static void course(ApModel m) {
        // The +0.5 aims at the block centre; circle compares against the same +0.5 values to
        // notice a changed target.
        if (Nav.mode() == Nav.Mode.MANAGED) {
            m.fixX = Nav.targetX() + 0.5;
            m.fixZ = Nav.targetZ() + 0.5;
        } else {
            m.fixX = m.fixZ = Double.NaN;
            // The heading turned into a yaw: heading 0 (north) gives -180, the same direction as
            // yaw 180, and heading 90 (east) gives -90.
            m.course = Nav.selectedHeading() - 180;
        }
    }

    /** Hold and nav: the floor over the terrain ahead, a climb when it is far above, arrival. */
    private static void cruise(Minecraft mc, LocalPlayer p) {
        ApModel m = model;
        // HOLD looks ahead along the player's own yaw for the full AHEAD distance.
        double reach = AHEAD, yaw = p.getYRot();
        if (m.mode == ApModel.NAV) {
            // The course is read from Nav again every tick, so a changed heading or target is
            // followed at once.
            course(m);
            if (Double.isNaN(m.fixX)) {
                yaw = m.course;
            } else {
                // The look-ahead stops at the target, so terrain beyond it is ignored; 100 blocks
                // out, distances 0 to 96 are read.
                reach = Math.hypot(m.fixX - p.getX(), m.fixZ - p.getZ());
                yaw = FlightModel3D.velYaw(m.fixX - p.getX(), m.fixZ - p.getZ());
                // Closer than ARRIVE (32 blocks), the flight switches to circling in this same
                // tick and skips terrain avoidance.
                if (reach < ARRIVE) {
                    arrive(mc.level, p);
                    return;
                }
            }
        }
        if (Settings.terrainAvoidance) {
            double f = floorAhead(mc.level, p.getX(), p.getZ(), yaw, reach);
            // NaN means no sampled chunk is loaded, and the previous floor is kept.
            if (!Double.isNaN(f)) m.floor = f;
        }
        // With a floor of 200 at y 170 the gap is 30, over 24, so a climb is asked for; when
        // takeoff accepts, it takes the controls and the autopilot lets go entirely.
        if (Settings.takeoff && climbWait == 0 && m.floor - p.getY() > NEED_HEIGHT) {
            climbWait = RETRY;
            if (Takeoff.climbInFlight(mc, p, m.floor)) model = resumed = null;
        }
    }

    /** At the MANAGED target: circle it, or land when the policy says so. */
    private static void arrive(ClientLevel level, LocalPlayer p) {
        // Only the mode is switched; the fix stays, so circle finds the same target and does not
        // send the flight back to NAV.
        model.mode = ApModel.CIRCLE;
        Kine.LOGGER.info("Kine autopilot: arrived at {} {}, {}", Nav.targetX(), Nav.targetZ(), Nav.arrival().label);
        circle(level, p);
    }

    /** Circling: a changed course is flown; HOLD goes on; HOLD_TILL_DAY lands once it is too light for
     *  monsters to spawn (where time stands still, at the overworld's dawn, as the HUD counts down); LAND lands. */
    private static void circle(ClientLevel level, LocalPlayer p) {
        ApModel m = model;
        // Leaving MANAGED or moving the target returns to NAV; the next tick's cruise aims at the
        // new course.
        if (Nav.mode() != Nav.Mode.MANAGED || Nav.targetX() + 0.5 != m.fixX || Nav.targetZ() + 0.5 != m.fixZ) {
            m.mode = ApModel.NAV;
            return;
        }
        Nav.Arrival a = Nav.arrival();
        // HOLD circles for good; any other policy searches at most once every SPOT_WAIT ticks.
        if (a == Nav.Arrival.HOLD || spotWait > 0) return;
        // For HOLD_TILL_DAY: where time stands still it waits through thunder or until overworld
        // dawn, elsewhere while the sky is dark enough for spawning.
        if (a == Nav.Arrival.HOLD_TILL_DAY && (Compat.fixedTime(level)
                ? level.isThundering() || HoldModel.ticksToDawn(Compat.overworldTime(level), level.getRainLevel(1f)) > 0
                : HoldModel.darkEnoughToSpawn(Compat.skyDarken(level), level.isThundering(), SPAWN_LIGHT))) return;
        // The wait is set before the search, so a search that finds nothing is retried SPOT_WAIT
        // ticks later.
        spotWait = SPOT_WAIT;
        landNear(level, p, m.fixX, m.fixZ);
    }

    /**
     * Terrain avoidance: {@link #CLEARANCE} over the highest ground along the yaw, up to {@code reach}
     * (at most {@link #AHEAD}) ahead and {@link #SIDE} to either side; NaN where none of it is loaded.
     */
    static double floorAhead(ClientLevel level, double x, double z, double yaw, double reach) {
        // Minecraft yaw 0 faces +z, so the forward unit vector is (-sin, cos); side offsets run
        // along the perpendicular (-fz, fx).
        double yr = Math.toRadians(yaw), fx = -Math.sin(yr), fz = Math.cos(yr), hi = Double.NaN;
        for (int d = 0; d <= Math.min(AHEAD, reach); d += STEP) {
            for (int side = -SIDE; side <= SIDE; side += SIDE) {
                int bx = (int) Math.floor(x + fx * d - fz * side), bz = (int) Math.floor(z + fz * d + fx * side);
                // Columns in chunks that are not loaded are skipped rather than counted as low
                // ground.
                if (!level.hasChunk(bx >> 4, bz >> 4)) continue;
                double h = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
                // The test is true while hi is NaN, so the first loaded sample sets hi and later
                // ones only raise it; with none loaded, hi stays NaN and NaN + CLEARANCE stays
                // NaN.
                if (!(h <= hi)) hi = h;
            }
        }
        return hi + CLEARANCE;
    }

    /**
     * Starts a landing on the nearest safe spot around (x, z) onto which {@link LandingModel} flies from
     * the glide as it is, touching down close and without fall damage; false when there is none.
     */
    static boolean landNear(ClientLevel level, LocalPlayer p, double x, double z) {
        // Candidates are searched in square rings of growing Chebyshev distance: ring 0 is the
        // column itself, ring 1 its eight neighbours, ring 2 sixteen columns, and so on up to
        // SPOT_RADIUS.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z), tries = 0;
        Vec3 v = p.getDeltaMovement();
        for (int r = 0; r <= SPOT_RADIUS; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the border of each ring is visited; inner cells were covered by smaller
                    // rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int sx = bx + dx, sz = bz + dz, top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, sx, sz);
                    // A spot must lie at least 2 blocks under the feet and pass safeSpot; rejected
                    // spots are skipped without using up a try.
                    if (top > p.getY() - 2 || !safeSpot(level, sx, top, sz)) continue;
                    // Flies a fresh landing law from the current state, the same law that look
                    // flies once the landing is engaged.
                    LandingModel.Result res = LandingModel.simulate(new LandingModel.Law(), p.getX(), p.getY(), p.getZ(),
                            v.x, v.y, v.z, p.getYRot(), p.getXRot(), sx + 0.5, top, sz + 0.5, LAND_TICKS, 0);
                    if (res.touched() && res.offset() <= LandingModel.MAX_OFFSET && res.damage() == 0) {
                        Nav.landAt(sx, top, sz, p);
                        engageForLanding(p);
                        return true;
                    }
                    // After SPOT_TRIES (8) simulated spots fail, the search stops even if rings
                    // remain.
                    if (++tries == SPOT_TRIES) return false;
                }
            }
        }
        return false;
    }

    /** The column and its eight neighbours safe, none of the neighbours dropping over 3 below the top. */
    private static boolean safeSpot(ClientLevel level, int x, int top, int z) {
        // Checks the 3x3 block around the spot: with top 70, a neighbour at 67 passes and one at
        // 66 fails.
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                if (!Nav.safeColumn(level, x + ox, z + oz)
                        || level.getHeight(Heightmap.Types.MOTION_BLOCKING, x + ox, z + oz) < top - 3) return false;
            }
        }
        return true;
    }
}
