package ai.rrw.kine.hud;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * World-to-screen projection through a view-projection matrix, for placing
 * overlay labels on world points.
 */
public final class ScreenProjection {
    private ScreenProjection() {}

    /**
     * Clip-space position of a world point: {@code vp} maps camera-relative
     * coordinates to clip space, so the camera position is subtracted first.
     * {@code .w} is the depth along the view axis.
     */
    public static Vector4f clip(Matrix4f vp, Vec3 cam, double x, double y, double z) {
        // Subtracting in double before the float cast keeps precision at large world coordinates.
        Vector4f v = new Vector4f((float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z), 1f);
        vp.transform(v);
        return v;
    }

    /**
     * Clip space to screen coordinates of a {@code w} by {@code h} area,
     * with y growing downward.
     */
    public static float[] toScreen(Vector4f v, int w, int h) {
        return new float[]{
                (v.x / v.w * 0.5f + 0.5f) * w,
                (1f - (v.y / v.w * 0.5f + 0.5f)) * h};
    }

    /** Screen position of a world point, or null when not in front of the camera
     *  plane (the projection would mirror): {@code minW} is how deep in front of the
     *  plane the point must be (clip {@code .w} is its distance along the view axis). */
    public static float[] project(Matrix4f vp, Vec3 cam, double x, double y, double z,
                                  int w, int h, float minW) {
        Vector4f v = clip(vp, cam, x, y, z);
        // Rejecting w <= minW also avoids dividing by zero or by a negative depth in toScreen.
        if (v.w <= minW) return null;
        return toScreen(v, w, h);
    }
}
