/*
 * Tests the autopilot model in hold mode in a closed loop with the glide physics. Each tick fly
 * asks the model for a look, steps FlightModel3D with it and moves the state by the new velocity.
 * hold and glideAt build the start, and the tests read the recorded heights.
 */
package ai.rrw.kine.autoflight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.rrw.kine.move.MoveState;

import org.junit.jupiter.api.Test;

class ApModelTest {
    /** Flies the pilot with the glide physics, from its state {@code s}; returns the heights flown. */
    private static double[] fly(ApModel m, MoveState s, float[] look, int ticks) {
        double[] ys = new double[ticks];
        float[] out = new float[2];
        for (int k = 0; k < ticks; k++) {
            // The model turns from the current look into out, which becomes the next look, so the
            // caller's look array ends where the flight did.
            m.look(s, look[0], look[1], out);
            look[0] = out[0];
            look[1] = out[1];
            double[] v = {s.vx, s.vy, s.vz};
            FlightModel3D.physicsStep(look[0], look[1], v);
            s.vx = v[0]; s.vy = v[1]; s.vz = v[2];
            // Position advances by the stepped velocity, so velocity is in blocks per tick.
            s.x += v[0]; s.y += v[1]; s.z += v[2];
            ys[k] = s.y;
        }
        return ys;
    }

    private static ApModel hold(double floor) {
        ApModel m = new ApModel();
        m.law.restartHold();
        m.floor = floor;
        return m;
    }

    private static MoveState glideAt(double y) {
        MoveState s = new MoveState();
        s.y = y;
        // Only forward speed along z; 1.5 a tick is near the level glide speed that
        // FlightModel3DTest settles at.
        s.vz = 1.5;
        return s;
    }

    @Test
    void holdKeepsTheGlideAboveTheFloorForTenMinutes() {
        ApModel m = hold(100);
        // 12000 ticks is ten minutes at the game's 20 ticks a second.
        double[] ys = fly(m, glideAt(200), new float[] {0, 0}, 12000);
        for (double y : ys) {
            // Never more than HOLD_BAND under the floor and never above 260.
            assertTrue(y >= 100 - TakeoffModel.HOLD_BAND && y <= 260, "height " + y);
        }
        // Still gliding, not sinking away: the last minute reaches well above the floor.
        double top = 0;
        for (int k = 10800; k < 12000; k++) top = Math.max(top, ys[k]);
        assertTrue(top > 200, "last minute's top " + top);
        assertFalse(m.law.climbing);
    }

    @Test
    void copyFliesOnFromWhereTheOriginalGotWithoutSharingIt() {
        ApModel m = hold(100);
        MoveState s = glideAt(200);
        float[] look = {0, 0};
        fly(m, s, look, 300);
        ApModel c = m.copy();
        MoveState sc = s.copy();
        float[] lc = look.clone();
        // The original flies first; if the copy shared its law or state with it, the copy's run
        // would start from where the original ended and the heights would differ.
        assertArrayEquals(fly(m, s, look, 400), fly(c, sc, lc, 400));
    }
}
