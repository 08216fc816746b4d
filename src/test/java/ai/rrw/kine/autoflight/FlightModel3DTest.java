/*
 * Tests the glide physics step on its own: glide applies physicsStep at a fixed yaw of 90 and a
 * given pitch, updating the velocity array in place.
 */
package ai.rrw.kine.autoflight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FlightModel3DTest {
    /** Glides {@code ticks} ticks at a fixed look from {@code v}, in place. */
    private static double[] glide(double pitch, double[] v, int ticks) {
        for (int k = 0; k < ticks; k++) FlightModel3D.physicsStep(90, pitch, v);
        return v;
    }

    @Test
    void levelGlideSettlesAtTheGamesTenToOneSink() {
        double[] v = glide(0, new double[] {0, 0, 0.5}, 2000);
        double h = Math.hypot(v[0], v[2]);
        // About 30 blocks a second forward for 3 down, heading along the look (yaw 90 is -x).
        assertEquals(1.51, h, 0.02);
        // A sink of 0.15 a tick against about 1.51 forward gives the ten-to-one ratio.
        assertEquals(-0.15, v[1], 0.005);
        // All horizontal speed is along -x and none along z.
        assertEquals(-h, v[0], 1e-6);
    }

    @Test
    void diveTradesHeightForSpeed() {
        double[] level = glide(0, new double[] {0, 0, 0.5}, 2000);
        double[] v = glide(45, level.clone(), 100);
        assertTrue(Math.hypot(v[0], v[2]) > 1.5 * Math.hypot(level[0], level[2]));
        // Both are negative: with a level sink of -0.15, the dive must fall faster than 0.6 a
        // tick.
        assertTrue(v[1] < 4 * level[1]);
    }
}
