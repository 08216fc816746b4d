package ai.rrw.kine.hud;

import ai.rrw.kine.Settings;
import ai.rrw.kine.autoflight.Nav;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.WorldDraw;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Navigation beam: a vertical green strip rising from the managed-nav target column, with an
 * outline around the top face of the ground block under it.
 *
 * <p>The strip is turned perpendicular to the camera→target direction and its width grows with
 * distance so it keeps a visible on-screen size. Beyond the render distance the whole beam is
 * pulled in toward the camera and the ground outline is left out.
 *
 * <p>The faint pass draws translucent see-through quads. The normal pass draws the depth-tested
 * coloured quads, then a depth-only pass over the core strip and the outline.
 *
 * <p>If the target column's ground is unknown (chunk not loaded), the beam starts at the level's
 * minimum height and no outline is drawn.
 */
public final class NavBeam {
    private static final int BODY = 0x5044FF44, CORE = 0xB044FF44, FACE = 0xFF44FF44, GHOST_BODY = 0x1444FF44,
            GHOST_CORE = 0x3044FF44, GHOST_FACE = 0x5044FF44;
    private static final double HALF_W = 0.5, CORE_HALF_W = 0.06, EDGE_HALF_W = 0.04, FACE_LIFT = 0.01, TOP_DEG = 45;
    private static final double TOP_TAN = Math.tan(Math.toRadians(TOP_DEG));

    private NavBeam() {}

    /** Bind the faint or the normal draw to the after-translucent-terrain stage. */
    public static void registerFaint() { Compat.world().afterTranslucentTerrain(pose -> draw(pose, true)); }
    public static void register() { Compat.world().afterTranslucentTerrain(pose -> draw(pose, false)); }

    private static void draw(Matrix4f mat, boolean faint) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null || Compat.hudHidden(mc)) return;
        // same Nav-readouts setting as the other nav displays
        if (!Settings.shows(Settings.displayNavReadouts)) return;
        if (Nav.mode() != Nav.Mode.MANAGED || !Nav.hasTarget()) return;

        boolean spot = Nav.hasSpot();
        // A spot is floored to its block column. A target is used as already given in block
        // coordinates.
        double bx = spot ? Mth.floor(Nav.spotX()) : Nav.targetX();
        double bz = spot ? Mth.floor(Nav.spotZ()) : Nav.targetZ();
        double ground = spot ? Nav.spotTop() : columnTop(level, (int) bx, (int) bz);
        // A NaN ground means the chunk isn't loaded. The beam then starts at the level floor and
        // the outline is skipped further down.
        double yBottom = Double.isNaN(ground) ? Compat.minY(level) : ground;

        double cx = bx + 0.5, cz = bz + 0.5;
        Vec3 cam = Compat.cameraPos(mc);
        double dx = cx - cam.x, dz = cz - cam.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // With TOP_TAN = 1 the top stays at least 45° above the camera. Example: from y 70 at 500
        // blocks away, it reaches at least 570.
        double yTopLine = Math.max(Compat.maxY(level) + 1, cam.y + dist * TOP_TAN);
        // When the camera is within 1e-3 of the column centre, the x axis is used instead, to
        // avoid dividing by zero.
        double ax = dist > 1e-3 ? -dz / dist : 1, az = dist > 1e-3 ? dx / dist : 0;  // axis ⟂ cam→target
        // world size of one GUI pixel per block of distance, from the vertical field of view
        double gpx = 2 * Math.tan(Math.toRadians(mc.options.fov().get()) / 2) / mc.getWindow().getGuiScaledHeight();
        // body width in pixels: wider up close, between 2 and 16
        double bodyPx = Math.max(2.0, Math.min(16.0, 600.0 / Math.max(1.0, dist)));
        // Example: fov 70 at GUI height 240 gives gpx ≈ 0.00584. At 100 blocks bodyPx = 6, so hw ≈
        // 1.75 and coreHW ≈ 0.58, about six and two GUI pixels wide.
        double hw = Math.max(HALF_W, dist * gpx * bodyPx / 2);
        double coreHW = Math.max(CORE_HALF_W, dist * gpx);
        // The outline uses the true 3D distance to ground level, since it lies on the ground
        // rather than at eye height.
        double edgeHW = Math.max(EDGE_HALF_W, Math.hypot(dist, ground - cam.y) * gpx);
        // past the render distance, pull the beam in toward the camera and shrink it to match
        double R = mc.options.getEffectiveRenderDistance() * 32.0;
        boolean clamped = dist > R;
        if (clamped) {
            double t = R / dist;
            cx = cam.x + (cx - cam.x) * t; cz = cam.z + (cz - cam.z) * t;
            // Scaling every point toward the camera by the same t keeps its screen direction.
            // Widths scale by t too, so the beam looks the same size.
            yBottom = cam.y + (yBottom - cam.y) * t; yTopLine = cam.y + (yTopLine - cam.y) * t;
            hw *= t; coreHW *= t;
        }
        // The outline is drawn from bx/bz, which the clamp doesn't move, so it is dropped whenever
        // the beam was pulled in.
        boolean drawEdge = !Double.isNaN(ground) && !clamped;
        if (faint) {
            WorldDraw.Quads vc = Compat.world().quads(WorldDraw.QuadStyle.SEE_THROUGH);
            strip(vc, mat, cam, cx, cz, ax, az, hw, yBottom, yTopLine, GHOST_BODY);
            strip(vc, mat, cam, cx, cz, ax, az, coreHW, yBottom, yTopLine, GHOST_CORE);
            // The faint pass returns here and never writes depth.
            if (drawEdge) face(vc, mat, cam, (int) bx, ground + FACE_LIFT, (int) bz, edgeHW, GHOST_FACE);
            vc.end();
            return;
        }
        WorldDraw.Quads tvc = Compat.world().quads(WorldDraw.QuadStyle.TESTED);
        strip(tvc, mat, cam, cx, cz, ax, az, hw, yBottom, yTopLine, BODY);
        strip(tvc, mat, cam, cx, cz, ax, az, coreHW, yBottom, yTopLine, CORE);
        if (drawEdge) face(tvc, mat, cam, (int) bx, ground + FACE_LIFT, (int) bz, edgeHW, FACE);
        tvc.end();

        // depth-only pass over the core strip and the ground outline
        WorldDraw.Quads mvc = Compat.world().quads(WorldDraw.QuadStyle.DEPTH_ONLY);
        // Only the core and the outline get depth; the wide body never does.
        stripMask(mvc, mat, cam, cx, cz, ax, az, coreHW, yBottom, yTopLine);
        if (drawEdge) faceMask(mvc, mat, cam, (int) bx, ground + FACE_LIFT, (int) bz, edgeHW);
        mvc.end();
    }

    /** Top of the column at (x,z) from the MOTION_BLOCKING heightmap; NaN if the chunk isn't loaded. */
    private static double columnTop(ClientLevel level, int x, int z) {
        // Chunk presence is per column, so any Y works; minY is always inside the level.
        if (!level.hasChunkAt(new BlockPos(x, Compat.minY(level), z))) return Double.NaN;
        // The heightmap value is the first free Y above the column, i.e. the top face; FACE_LIFT
        // raises the outline above that face.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
    }

    private static void strip(WorldDraw.Quads vc, Matrix4f mat, Vec3 cam,
            double cx, double cz, double ax, double az, double w, double y0, double y1, int argb) {
        vertex(vc, mat, cam, cx - ax * w, y0, cz - az * w, argb);
        vertex(vc, mat, cam, cx + ax * w, y0, cz + az * w, argb);
        vertex(vc, mat, cam, cx + ax * w, y1, cz + az * w, argb);
        vertex(vc, mat, cam, cx - ax * w, y1, cz - az * w, argb);
    }
    private static void stripMask(WorldDraw.Quads vc, Matrix4f mat, Vec3 cam,
            double cx, double cz, double ax, double az, double w, double y0, double y1) {
        double[][] q = {{ cx - ax * w, y0, cz - az * w }, { cx + ax * w, y0, cz + az * w },
                { cx + ax * w, y1, cz + az * w }, { cx - ax * w, y1, cz - az * w }};
        quadMask(vc, mat, cam, q);
    }

    private static void face(WorldDraw.Quads vc, Matrix4f mat, Vec3 cam,
            int bx, double y, int bz, double m, int argb) {
        for (double[][] q : faceEdges(bx, y, bz, m))
            for (double[] v : q) vertex(vc, mat, cam, v[0], v[1], v[2], argb);
    }
    private static void faceMask(WorldDraw.Quads vc, Matrix4f mat, Vec3 cam,
            int bx, double y, int bz, double m) {
        for (double[][] q : faceEdges(bx, y, bz, m)) quadMask(vc, mat, cam, q);
    }

    /** The outline of the block's top face as four thin strips, each reaching {@code m} to both
     *  sides of its edge. */
    private static double[][][] faceEdges(int bx, double y, int bz, double m) {
        double x0 = bx, x1 = bx + 1, z0 = bz, z1 = bz + 1;
        // The z edges span the full width plus margin. The x edges stop m short of them, so
        // translucent corners aren't drawn twice.
        return new double[][][] {
            {{ x0 - m, y, z0 - m }, { x1 + m, y, z0 - m }, { x1 + m, y, z0 + m }, { x0 - m, y, z0 + m }},
            {{ x0 - m, y, z1 - m }, { x1 + m, y, z1 - m }, { x1 + m, y, z1 + m }, { x0 - m, y, z1 + m }},
            {{ x0 - m, y, z0 + m }, { x0 + m, y, z0 + m }, { x0 + m, y, z1 - m }, { x0 - m, y, z1 - m }},
            {{ x1 - m, y, z0 + m }, { x1 + m, y, z0 + m }, { x1 + m, y, z1 - m }, { x1 - m, y, z1 - m }}
        };
    }

    /** Emit a quad twice, forward and in reverse order, so both windings are drawn. */
    private static void quadMask(WorldDraw.Quads vc, Matrix4f mat, Vec3 cam, double[][] q) {
        for (int i = 0; i < 4; i++) posVertex(vc, mat, cam, q[i]);
        for (int i = 3; i >= 0; i--) posVertex(vc, mat, cam, q[i]);
    }

    private static void posVertex(WorldDraw.Quads vc, Matrix4f mat, Vec3 cam, double[] v) {
        // Subtracting the camera in double before casting to float keeps precision at large world
        // coordinates.
        vc.vertex(mat, (float) (v[0] - cam.x), (float) (v[1] - cam.y), (float) (v[2] - cam.z), 0);
    }

    private static void vertex(WorldDraw.Quads vc, Matrix4f mat, Vec3 cam,
            double x, double y, double z, int argb) {
        vc.vertex(mat, (float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z), argb);
    }
}
