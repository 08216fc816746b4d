/*
 * Checks that Guard.watch flags a level glide heading at a wall. A wall at z 40 gives WAIT or
 * FIRE, with a full rescue whose end velocity points more than 60° off the course. A wall at z 400
 * gives SAFE. watch builds a past track that leads into the glide it then watches.
 */
package ai.rrw.kine.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.rrw.kine.move.MoveState;
import org.junit.jupiter.api.Test;

class GuardTest {

    static Guard.Verdict watch(int wallZ) {
        Guard.Config cfg = new Guard.Config();
        cfg.variations = 30;
        Track.Ring ring = new Track.Ring();
        // 21 points from i = 20 down to 0, each 1.51 back in z and 0.15 higher, end at (0.5, 100,
        // 0.5). This matches the 1.51 per tick and roughly 0.15 sink of GlideSimTest.glide at y
        // 100.
        for (int i = 20; i >= 0; i--) ring.add(0.5, 100 + i * 0.15, 0.5 - i * 1.51);
        Guard g = new Guard(GlideSimTest.sim(wallZ), cfg, ring.snapshot());
        return g.watch(GlideSimTest.glide(100, 0), 0, 0, Pilot.HOLD, 7);
    }

    @Test
    void aWallAheadGetsATurnAwayAndAFarOneIsSafe() {
        Guard.Verdict v = watch(40);
        assertTrue(v.kind() == Guard.Kind.WAIT || v.kind() == Guard.Kind.FIRE);
        assertEquals(GlideSim.WALL, v.danger().kinds);
        assertTrue(v.rescue().full);
        MoveState end = v.rescue().move.end;
        assertTrue(Math.abs(Pilot.trackYaw(end.vx, end.vz)) > 60);
        assertEquals(Guard.Kind.SAFE, watch(400).kind());
    }
}
