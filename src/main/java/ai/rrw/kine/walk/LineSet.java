package ai.rrw.kine.walk;

import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.WorldDraw;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** An uploaded set of coloured lines: a builder collects segments relative to its origin (two
 *  endpoints, colour and width per line) and {@link Builder#build} uploads them through
 *  {@link WorldDraw}. */
final class LineSet implements AutoCloseable {
    static final class Builder {
        /**
         * Room for 256 lines at six floats each.
         */
        float[] p = new float[1536];
        int[] color = new int[256];
        /** Per-line width. */
        float[] width = new float[256];
        int n = 0;
        final double ox, oy, oz;

        Builder(double ox, double oy, double oz) { this.ox = ox; this.oy = oy; this.oz = oz; }

        void add(double x0, double y0, double z0, double x1, double y1, double z1, int argb, float w) {
            // When full, arrays double, so p grows to n*12 floats for 2n lines.
            if (n == color.length) {
                p = Arrays.copyOf(p, n * 12);
                color = Arrays.copyOf(color, n * 2);
                width = Arrays.copyOf(width, n * 2);
            }
            int i = n * 6;
            // Stored relative to the origin so float precision is spent on small offsets, not
            // large world coordinates.
            p[i] = (float) (x0 - ox); p[i + 1] = (float) (y0 - oy); p[i + 2] = (float) (z0 - oz);
            p[i + 3] = (float) (x1 - ox); p[i + 4] = (float) (y1 - oy); p[i + 5] = (float) (z1 - oz);
            color[n] = argb;
            width[n] = w;
            n++;
        }

        void polyline(double[] xyz, int count, int argb, float w) {
            // count points give count-1 connected segments.
            for (int i = 1; i < count; i++) add(xyz[3 * i - 3], xyz[3 * i - 2], xyz[3 * i - 1],
                xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2], argb, w);
        }

        LineSet build(String label) {
            // Returns null when nothing was added; callers must handle a missing set.
            if (n == 0) return null;
            return new LineSet(Compat.world().upload(label, p, color, width, n), n, ox, oy, oz);
        }
    }

    final WorldDraw.Lines buffer;
    final int lines;
    /** The origin the stored coordinates are relative to. */
    final double ox, oy, oz;
    private boolean closed = false;

    private LineSet(WorldDraw.Lines buffer, int lines, double ox, double oy, double oz) {
        this.buffer = buffer;
        this.lines = lines;
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
    }

    /** Draws the first `count` lines, offset by the origin relative to the camera. */
    void draw(WorldDraw.LineStyle style, Matrix4f pose, Vec3 cam, int count, float alpha) {
        drawRange(style, pose, cam, 0, count, alpha);
    }

    /** Draws `count` lines starting at `first`; nothing when closed, out of range or nearly
     *  transparent. */
    void drawRange(WorldDraw.LineStyle style, Matrix4f pose, Vec3 cam, int first, int count, float alpha) {
        if (closed || count <= 0 || alpha <= 0.003f || first < 0 || first >= lines) return;
        count = Math.min(count, lines - first);
        // The origin-to-camera offset is taken in double and only then cast, keeping large
        // coordinates precise.
        buffer.draw(style, pose,
            (float) (ox - cam.x), (float) (oy - cam.y), (float) (oz - cam.z), first, count, alpha);
    }

    @Override
    public void close() {
        // Idempotent: the buffer is released once however often close is called.
        if (!closed) {
            closed = true;
            buffer.close();
        }
    }
}
