/*
 * Tests RunSim on a hand-built BlockGrid of two floors split by air. A Route of three points and a
 * Goal go into RunSim.run, and any Recipe it returns is replayed tick by tick through
 * GroundPhysics on the same grid. The replayed body must end standing on the landing column. A
 * null recipe is the refusal case, and RunModel is stepped directly to score walking off the edge.
 */
package ai.rrw.kine.walk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.rrw.kine.move.BlockGrid;
import ai.rrw.kine.move.BlockInfo;
import ai.rrw.kine.move.Body;
import ai.rrw.kine.move.GroundPhysics;
import ai.rrw.kine.move.MoveState;
import ai.rrw.kine.move.Shape;

import org.junit.jupiter.api.Test;

/** Layer 2 in simulation: RunSim flies a run along a way of three points with RunModel and hands back a Recipe. */
class RunSimTest {
    private static final BlockInfo STONE = new BlockInfo(Shape.BLOCK, 0.6f, 1, 1, 0);
    /** Facing +X. */
    private static final float EAST = -90f;

    /** A floor at y 63 for x up to 5, and one from x = far on whose top is {@code rise} higher; deep
     *  air between them. */
    private static BlockGrid course(int far, int rise) {
        // The loops below fill x -2..23 and z -2..6 inside this grid.
        BlockGrid g = new BlockGrid(-2, 50, -2, 26, 20, 9);
        for (int x = -2; x < 24; x++)
            for (int z = -2; z < 7; z++) {
                if (x <= 5) g.set(x, 63, z, STONE);
                // far 8 with rise 0 leaves a gap at x 6..7, far 12 leaves a gap at x 6..11, and
                // far 6 with rise 1 leaves no gap, only a step up to 65.
                if (x >= far) for (int y = 63; y <= 63 + rise; y++) g.set(x, y, z, STONE);
            }
        return g;
    }

    private static MoveState standing() {
        MoveState s = new MoveState();
        s.x = 1.5;
        s.y = 64;
        s.z = 2.5;
        // -0.0784 is (0 - 0.08) × 0.98, the vertical speed a body keeps while standing.
        s.vy = -0.0784000015258789;
        s.onGround = true;
        return s;
    }

    /** RunSim's run from s to the column (far, 2), along the way start - take-off edge - landing. */
    private static Recipe run(int far, int rise, boolean parkour, MoveState s) {
        double top = 64 + rise;
        // The points are the start, the take-off edge at far - 0.5 and the landing centre at far +
        // 0.5. The last move is a JUMP for the step up at 6, and a GAP otherwise.
        Route r = new Route(new double[]{s.x, far - 0.5, far + 0.5}, new double[]{64, 64, top},
            new double[]{2.5, 2.5, 2.5},
            new byte[]{Route.START, Route.WALK, (byte) (far == 6 ? Route.JUMP : Route.GAP)}, 3, false, far, 2);
        RunSim.Goal goal = new RunSim.Goal(far, 2, top, false, 0f, 3, parkour, parkour);
        // The only column offered as the landing is the top block of (far, 2).
        return RunSim.run(new Field(r, 0, 3), course(far, rise), new Body(), goal, s, EAST, 0f,
            new int[][]{{far, 63 + rise, 2}});
    }

    /** The recipe played from s, tick by tick, ends on the ground on top of the landing column. */
    private static void landsOn(Recipe rc, MoveState s, int far, int rise) {
        assertEquals(rc.yaws.length, rc.keys.length);
        assertTrue(rc.keys.length <= RunSim.MAX_TICKS);
        GroundPhysics phys = new GroundPhysics(course(far, rise), new Body());
        MoveState q = s.copy();
        // Keys and yaws are applied in lockstep with pitch 0, from a copy so that s stays
        // untouched.
        for (int i = 0; i < rc.keys.length; i++) phys.step(q, rc.keys[i], rc.yaws[i], 0f);
        assertTrue(q.onGround, q.toString());
        assertEquals(64 + rise, q.y, 1e-6);
        // With the body's half-width of 0.3, the body must overlap the landing column's x range
        // from far to far + 1.
        assertTrue(q.x + 0.3 > far && q.x - 0.3 < far + 1, q.toString());
        assertTrue(rc.how.startsWith("layer 2's run, " + rc.keys.length + " ticks"));
    }

    @Test
    void aTwoBlockGapIsJumpedWithParkour() {
        Recipe rc = run(8, 0, true, standing());
        assertNotNull(rc);
        landsOn(rc, standing(), 8, 0);
        assertTrue(rc.takeoff >= 0);
        boolean jumped = false;
        // At least one tick must press JUMP.
        for (int k : rc.keys) jumped |= (k & MoveState.JUMP) != 0;
        assertTrue(jumped);
    }

    @Test
    void theSameGapIsRefusedWithoutParkour() {
        assertNull(run(8, 0, false, standing()));
    }

    @Test
    void aGapTooWideToMakeIsRefused() {
        assertNull(run(12, 0, true, standing()));
    }

    @Test
    void aStepUpIsMadeWhileSprintJumping() {
        MoveState s = standing();
        // The start is mid-air, 0.4 into a sprint jump that is still rising, with sprint, forward
        // and jump already held.
        s.onGround = false;
        s.y = 64.4;
        s.vy = 0.25;
        s.vx = 0.3;
        s.sprinting = true;
        s.lastKeys = MoveState.FORWARD | MoveState.SPRINT | MoveState.JUMP;
        Recipe rc = run(6, 1, false, s);
        assertNotNull(rc);
        landsOn(rc, s, 6, 1);
    }

    @Test
    void walkingOffIntoTheGapIsAFailure() {
        Route r = new Route(new double[]{1.5, 5.5, 8.5}, new double[]{64, 64, 64}, new double[]{2.5, 2.5, 2.5},
            new byte[]{Route.START, Route.WALK, Route.GAP}, 3, false, 8, 2);
        RunModel m = new RunModel(new GroundPhysics(course(8, 0), new Body()), new Field(r, 0, 3), 8, 2, 0f, 3);
        RunWorld w = new RunWorld(standing(), EAST, 0f);
        // 5.2 puts the body just short of the edge at x 6, so a few ticks of action 1 carry it
        // off.
        w.s.x = 5.2;
        double worst = 0;
        for (int t = 0; t < 40; t++) worst = Math.max(worst, m.step(w, 1, t, null));
        // A score of 40 or more on some tick is taken as failure for a fall into the gap.
        assertTrue(worst >= 40, w.s.toString());
    }
}
