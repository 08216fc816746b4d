/*
 * Predicts the glide ahead and draws it two ways: as quads in the world after translucent terrain,
 * and as a height-over-distance graph in a HUD box. predict steps a MoveState tick by tick under a
 * Pilot and keeps a sparse list of positions. The ribbon turns each pair of neighbouring points
 * into one quad. The profile takes its points from LandingModel.simulate when a spot is marked, or
 * from predict while a takeoff or the autopilot flies, then scales distance and height into the
 * box.
 */
package ai.rrw.kine.hud;

import ai.rrw.kine.Settings;
import ai.rrw.kine.autoflight.ApModel;
import ai.rrw.kine.autoflight.FlightDirector;
import ai.rrw.kine.autoflight.FlightModel3D;
import ai.rrw.kine.autoflight.Landing;
import ai.rrw.kine.autoflight.LandingModel;
import ai.rrw.kine.autoflight.Takeoff;
import ai.rrw.kine.autoflight.TakeoffModel;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Gui2D;
import ai.rrw.kine.compat.WorldDraw;
import ai.rrw.kine.guard.Pilot;
import ai.rrw.kine.move.MoveState;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The flight ahead, drawn two ways. The prediction flies whoever holds the controls (a takeoff's climb,
 * the autopilot, else the look held as it is) through the glide model, from the player to where it
 * meets the ground. The flight ribbon lays it in the world as a flat strip a block wide. The flight
 * profile is the planned vertical path, height over the distance flown, in a box at the left edge:
 * the landing onto the marked spot as {@link LandingModel#simulate} flies it, or the prediction while
 * a takeoff or the autopilot flies, with the director's target altitude (or the spot's top) as a line.
 */
public final class FlightPath {
    private FlightPath() {}

    /** Ticks predicted, and a point kept every STEP of them. */
    private static final int TICKS = 400, STEP = 4, POINTS_AHEAD = TICKS / STEP + 1;
    /** Ticks a landing is simulated at most, as Landing does. */
    private static final int LAND_TICKS = 4000;
    /** Size and left margin of the profile box; points drawn in it at most. */
    private static final int PW = 100, PH = 50, MARGIN = 8, POINTS = 50;
    private static final double RIBBON_HALF_W = 0.5;
    private static final int RIBBON = 0x6040C0FF, LINE = 0xFF44FF44, REF = 0xFF808080;

    /**
     * The profile is a HUD layer drawn each frame; the ribbon is drawn in the world pass, once
     * translucent terrain is done.
     */
    public static void register() {
        Compat.hud("profile", FlightPath::profile);
        Compat.world().afterTranslucentTerrain(FlightPath::ribbon);
    }

    /** Predicted positions, one every {@link #STEP} ticks from the player's own; returns how many. */
    static int predict(Minecraft mc, LocalPlayer p, Pilot pilot, double[] xs, double[] ys, double[] zs) {
        // A scratch state, so the prediction never moves the player; look is overwritten by the
        // pilot each tick.
        MoveState s = new MoveState();
        Vec3 v0 = p.getDeltaMovement();
        s.x = p.getX(); s.y = p.getY(); s.z = p.getZ();
        s.vx = v0.x; s.vy = v0.y; s.vz = v0.z;
        float[] look = {p.getYRot(), p.getXRot()};
        double[] v = new double[3];
        int n = 0;
        xs[n] = s.x; ys[n] = s.y; zs[n++] = s.z;
        // Stops after TICKS ticks, once the arrays are full, or at the first tick below ground.
        for (int k = 1; k <= TICKS && n < xs.length; k++) {
            // As the game flies it: the look before the move, the glide, then a rocket's push.
            pilot.look(s, look[0], look[1], look);
            v[0] = s.vx; v[1] = s.vy; v[2] = s.vz;
            FlightModel3D.physicsStep(look[0], look[1], v);
            s.x += v[0]; s.y += v[1]; s.z += v[2];
            if (pilot.boost()) TakeoffModel.boost(look[0], look[1], v);
            s.vx = v[0]; s.vy = v[1]; s.vz = v[2];
            pilot.after(s);
            // A comparison with NaN is false, so over unloaded chunks the prediction never stops
            // for ground and may run all TICKS.
            boolean ground = s.y < ground(mc.level, s.x, s.z);
            // The ground point is kept even off the STEP grid, so the path ends where it meets the
            // ground.
            if (ground || k % STEP == 0) {
                xs[n] = s.x; ys[n] = s.y; zs[n++] = s.z;
            }
            if (ground) break;
        }
        return n;
    }

    /** Top of the column; NaN (never under it) where the chunk is not loaded. */
    private static double ground(ClientLevel level, double x, double z) {
        // Floor rather than a cast, so negative coordinates land in the right block; shifting by 4
        // gives the chunk coordinate.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        return level.hasChunk(bx >> 4, bz >> 4) ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz) : Double.NaN;
    }

    /** The pilot flying now: a takeoff's, the autopilot's, or null when flown by hand. */
    private static Pilot flying(Minecraft mc, LocalPlayer p) {
        // A takeoff in progress takes priority over the autopilot.
        Pilot t = Takeoff.pilot(mc, p);
        return t != null ? t : ApModel.of(mc, p);
    }

    private static void ribbon(Matrix4f pose) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || !p.isFallFlying() || Compat.hudHidden(mc)
                || !Settings.shows(Settings.flightRibbon)) return;
        Pilot pilot = flying(mc, p);
        double[] xs = new double[POINTS_AHEAD], ys = new double[POINTS_AHEAD], zs = new double[POINTS_AHEAD];
        // Flown by hand, the prediction holds the current look (Pilot.HOLD).
        int n = predict(mc, p, pilot == null ? Pilot.HOLD : pilot, xs, ys, zs);
        // Vertices are sent relative to the camera, so float precision holds far from the world
        // origin.
        Vec3 cam = Compat.cameraPos(mc);
        WorldDraw.Quads q = Compat.world().quads(WorldDraw.QuadStyle.TESTED);
        for (int i = 1; i < n; i++) {
            double len = Math.hypot(xs[i] - xs[i - 1], zs[i] - zs[i - 1]);
            // The across direction needs a horizontal heading; a purely vertical step would divide
            // by zero, so it is skipped.
            if (len < 1e-6) continue;
            // Across the track, level.
            double sx = -(zs[i] - zs[i - 1]) / len * RIBBON_HALF_W, sz = (xs[i] - xs[i - 1]) / len * RIBBON_HALF_W;
            // Corners in order: left and right at the previous point, then right and left at this
            // one, so each quad is wound one way.
            vertex(q, pose, cam, xs[i - 1] - sx, ys[i - 1], zs[i - 1] - sz);
            vertex(q, pose, cam, xs[i - 1] + sx, ys[i - 1], zs[i - 1] + sz);
            vertex(q, pose, cam, xs[i] + sx, ys[i], zs[i] + sz);
            vertex(q, pose, cam, xs[i] - sx, ys[i], zs[i] - sz);
        }
        q.end();
    }

    private static void vertex(WorldDraw.Quads q, Matrix4f pose, Vec3 cam, double x, double y, double z) {
        q.vertex(pose, (float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z), RIBBON);
    }

    /**
     * The landing spot wins over the pilot. With neither, there is nothing planned and no box is
     * drawn.
     */
    private static void profile(Gui2D g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || !p.isFallFlying() || !Settings.shows(Settings.displayFlightProfile)) return;
        double[] xs, ys, zs;
        int n;
        double ref;
        int[] spot = Landing.spot();
        Pilot pilot = flying(mc, p);
        if (spot != null) {
            Vec3 v = p.getDeltaMovement();
            // Aims at the middle of the spot's top face and allows LAND_TICKS for both limits.
            LandingModel.Result r = LandingModel.simulate(new LandingModel.Law(), p.getX(), p.getY(), p.getZ(), v.x, v.y, v.z,
                    p.getYRot(), p.getXRot(), spot[0] + 0.5, spot[1], spot[2] + 0.5, LAND_TICKS, LAND_TICKS);
            xs = r.xs(); ys = r.ys(); zs = r.zs(); n = r.count();
            ref = spot[1];
        } else if (pilot != null) {
            xs = new double[POINTS_AHEAD]; ys = new double[POINTS_AHEAD]; zs = new double[POINTS_AHEAD];
            n = predict(mc, p, pilot, xs, ys, zs);
            // Without an active director there is no reference line, and the span comes from the
            // path alone.
            ref = FlightDirector.isActive() ? FlightDirector.targetAltitude() : Double.NaN;
        } else {
            return;
        }
        // Drawing needs at least one segment.
        if (n < 2) return;
        // The box sits MARGIN from the left edge, centred vertically.
        int x0 = MARGIN, y0 = mc.getWindow().getGuiScaledHeight() / 2 - PH / 2;
        // Distance flown along the path, and the heights' span with the reference line in it.
        double[] d = new double[n];
        // Starting lo and hi at the reference keeps its line inside the box.
        double lo = Double.isNaN(ref) ? ys[0] : ref, hi = lo;
        for (int i = 0; i < n; i++) {
            if (i > 0) d[i] = d[i - 1] + Math.hypot(xs[i] - xs[i - 1], zs[i] - zs[i - 1]);
            lo = Math.min(lo, ys[i]);
            hi = Math.max(hi, ys[i]);
        }
        // Floors of 1 block of distance and 10 of height keep the divisions finite and stop a
        // near-level path from filling the box. Heights of 60 to 62 give dy = 10, so the path
        // spans a fifth of the height.
        double dx = Math.max(1, d[n - 1]), dy = Math.max(10, hi - lo);
        g.fill(x0, y0, x0 + PW, y0 + PH, 0x90000000);
        g.outline(x0, y0, PW, PH, 0xFFFFFFFF);
        if (!Double.isNaN(ref)) {
            // lo maps to 2 pixels above the bottom and lo + dy to 2 below the top; ref = lo gives
            // ry = y0 + 48.
            int ry = y0 + PH - 2 - (int) Math.round((ref - lo) / dy * (PH - 4));
            HudDraw.line(g, x0 + 1, ry, x0 + PW - 2, ry, REF);
        }
        // every = ceil(n / POINTS). For n = 101 it is 3, so points 0, 3, …, 99 are drawn and then
        // 100.
        int every = Math.max(1, (n + POINTS - 1) / POINTS), px = -1, py = -1;
        // Clamping to n - 1 always draws the last point before the break. px starts at -1, so the
        // first point only sets the pen.
        for (int i = 0; ; i = Math.min(i + every, n - 1)) {
            int qx = x0 + 2 + (int) Math.round(d[i] / dx * (PW - 4));
            int qy = y0 + PH - 2 - (int) Math.round((ys[i] - lo) / dy * (PH - 4));
            if (px >= 0) HudDraw.line(g, px, py, qx, qy, LINE);
            px = qx;
            py = qy;
            if (i == n - 1) break;
        }
    }
}
