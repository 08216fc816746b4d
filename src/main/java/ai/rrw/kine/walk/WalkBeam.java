/*
 * Draws the walk destination beam for one frame with the given pose. render returns early unless
 * the route display is on, a destination and level exist, and a walk is active, shown or
 * previewed. It then finds the floor height and the camera-facing axis, and hands the see-through
 * strip and the two depth-tested strips to strip, which writes one camera-relative quad.
 */
package ai.rrw.kine.walk;

import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.WorldDraw;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The walk's destination beam: a blue vertical strip rising from the destination's floor, turned to
 * face the camera and widening with distance, faint through terrain and full where it is seen. It
 * shows with the route display while a walk runs, is previewed or is kept shown.
 */
final class WalkBeam {
    /**
     * One colour at three strengths: GHOST for the pass seen through terrain, BODY for the full
     * strip and CORE for the thin centre line.
     */
    private static final int BODY = 0x603CE6FF, CORE = 0xC03CE6FF, GHOST = 0x203CE6FF;
    private static final double HALF_W = 0.35, CORE_HALF_W = 0.06, HEIGHT = 64;

    private WalkBeam() {}

    static void render(Matrix4f pose) {
        Minecraft mc = Minecraft.getInstance();
        int[] d = Walk.destination();
        if (!Settings.walkPathDisplay || d == null || mc.level == null
                || !(Walk.active() || Walk.showing() || Walk.previewing())) return;
        double y0 = Walk.destinationY();
        // A NaN height means none was given, so the top of the motion-blocking heightmap at column
        // d[0], d[1] serves as the floor.
        if (Double.isNaN(y0)) y0 = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, d[0], d[1]);
        double cx = d[0] + 0.5, cz = d[1] + 0.5;
        Vec3 cam = Compat.cameraPos(mc);
        double dx = cx - cam.x, dz = cz - cam.z, dist = Math.hypot(dx, dz);
        // the strip's axis, across the line of sight; it widens by a hundredth of the distance
        double ax = dist > 1e-3 ? -dz / dist : 1, az = dist > 1e-3 ? dx / dist : 0, grow = Math.max(1, dist / 100);
        // The top sits 64 above the higher of floor and camera, so a camera above the destination
        // still sees the beam rise past it: floor 70 and camera 120 give a top at 184.
        double y1 = Math.max(y0, cam.y) + HEIGHT;
        WorldDraw.Quads faint = Compat.world().quads(WorldDraw.QuadStyle.SEE_THROUGH);
        strip(faint, pose, cam, cx, cz, ax, az, HALF_W * grow, y0, y1, GHOST);
        faint.end();
        WorldDraw.Quads full = Compat.world().quads(WorldDraw.QuadStyle.TESTED);
        strip(full, pose, cam, cx, cz, ax, az, HALF_W * grow, y0, y1, BODY);
        // The core goes into the same tested batch, after the body.
        strip(full, pose, cam, cx, cz, ax, az, CORE_HALF_W * grow, y0, y1, CORE);
        full.end();
    }

    private static void strip(WorldDraw.Quads vc, Matrix4f pose, Vec3 cam, double cx, double cz, double ax, double az,
            double w, double y0, double y1, int argb) {
        // Corners run bottom-left, bottom-right, top-right, top-left; each is offset from the
        // camera in double before the float cast, which keeps precision far from the world origin.
        vc.vertex(pose, (float) (cx - ax * w - cam.x), (float) (y0 - cam.y), (float) (cz - az * w - cam.z), argb);
        vc.vertex(pose, (float) (cx + ax * w - cam.x), (float) (y0 - cam.y), (float) (cz + az * w - cam.z), argb);
        vc.vertex(pose, (float) (cx + ax * w - cam.x), (float) (y1 - cam.y), (float) (cz + az * w - cam.z), argb);
        vc.vertex(pose, (float) (cx - ax * w - cam.x), (float) (y1 - cam.y), (float) (cz - az * w - cam.z), argb);
    }
}
