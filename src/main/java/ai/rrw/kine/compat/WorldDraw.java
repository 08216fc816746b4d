package ai.rrw.kine.compat;

import org.joml.Matrix4f;

/*
 * Kine's 3D world draws: quads and uploaded line meshes.
 */
public interface WorldDraw {
    /* Starts a batch of quads in the given style; finish it with end(). */
    Quads quads(QuadStyle style);

    /* Uploads a line mesh; close it when no longer needed. */
    Lines upload(String label, float[] xyz, int[] colors, float[] widths, int lines);

    /* Registers a pass that runs after translucent terrain. */
    void afterTranslucentTerrain(Pass pass);

    enum QuadStyle {
        /* Depth-tested. */
        TESTED,
        /* Writes depth only, no color. */
        DEPTH_ONLY,
        /* Visible through terrain. */
        SEE_THROUGH,
        /* For quads lying on the ground. */
        GROUND
    }

    enum LineStyle {
        /* Depth-tested. */
        TESTED,
        /* Depth-tested more strictly than TESTED. */
        STRICT,
        /* Visible through terrain. */
        SEE_THROUGH
    }

    /**
     * Registered through afterTranslucentTerrain; draw receives the pose for that pass.
     */
    interface Pass {
        /* Draws with the given pose. */
        void draw(Matrix4f pose);
    }

    interface Quads {
        /* Adds one corner; chainable. */
        Quads vertex(Matrix4f pose, float x, float y, float z, int color);

        /**
         * Finishes the batch begun by quads(); every quads() call needs exactly one end().
         */
        void end();
    }

    interface Lines extends AutoCloseable {
        /* Draws the uploaded mesh in the given style. */
        void draw(LineStyle style, Matrix4f pose, float dx, float dy, float dz, int first, int count, float alpha);

        /**
         * Declared without a throws clause, so try-with-resources needs no catch.
         */
        @Override
        void close();
    }
}
