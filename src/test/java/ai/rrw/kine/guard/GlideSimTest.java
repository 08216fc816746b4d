/*
 * Checks the damage GlideSim.step reports while gliding: hitting a wall, landing hard, hazard
 * blocks and the void, and that a firework boost is applied after the move. world overrides get,
 * so the grid answers for every coordinate: solid below y 60 and a wall plane at one z. glide
 * builds a level glide state heading along yaw. fly steps until step returns damage, and reports
 * the damage, the tick and g.lastKinds.
 */
package ai.rrw.kine.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.rrw.kine.autoflight.FlightModel3D;
import ai.rrw.kine.autoflight.TakeoffModel;
import ai.rrw.kine.move.BlockGrid;
import ai.rrw.kine.move.BlockInfo;
import ai.rrw.kine.move.Body;
import ai.rrw.kine.move.MoveState;
import ai.rrw.kine.move.Shape;
import org.junit.jupiter.api.Test;

class GlideSimTest {

    static final BlockInfo STONE = new BlockInfo(Shape.BLOCK, 0.6f, 1, 1, 0);

    /** Flat ground with its top at y 60, and a wall across the z axis at {@code wallZ}. */
    static BlockGrid world(int wallZ) {
        return new BlockGrid(0, 0, 0, 0, 0, 0) {
            @Override
            public BlockInfo get(int x, int y, int z) {
                // && binds tighter than ||, so the wall is the plane z == wallZ below y 250, and
                // everything below y 60 is floor.
                return y < 60 || z == wallZ && y < 250 ? STONE : BlockInfo.AIR;
            }
        };
    }

    static GlideSim sim(int wallZ) {
        Body b = new Body();
        b.canGlide = true;
        return new GlideSim(world(wallZ), b, -64, 3);
    }

    /** Gliding steadily level (the game's settled speed at pitch 0) along yaw. */
    static MoveState glide(double y, float yaw) {
        MoveState s = new MoveState();
        s.x = 0.5; s.y = y; s.z = 0.5;
        // Yaw 0 gives velocity (0, 1.51) along +Z. Yaw 90 gives (-1.51, 0) along -X.
        s.vx = -Math.sin(Math.toRadians(yaw)) * 1.51;
        s.vz = Math.cos(Math.toRadians(yaw)) * 1.51;
        // -0.1495 is the settled sink that GroundPhysicsTest checks at pitch 0.
        s.vy = -0.1495;
        s.fallFlying = s.glidePose = true;
        return s;
    }

    /** Flies until the first damage; {damage, tick, kinds}, tick -1 for none. */
    static double[] fly(GlideSim g, MoveState s, float yaw, float pitch, int ticks) {
        for (int t = 1; t <= ticks; t++) {
            double d = g.step(s, yaw, pitch, false);
            if (d > 0) return new double[]{d, t, g.lastKinds};
        }
        // The third value is 0 when nothing hit, because lastKinds is only read on damage.
        return new double[]{0, -1, 0};
    }

    @Test
    void wallImpactCostsTheSpeedLostButGrazingDoesNot() {
        GlideSim g = sim(20);
        MoveState s = glide(100, 0);
        double[] v = new double[3];
        double d = 0;
        // Diving, so the speed it hits with is this tick's, not the last one's.
        for (int t = 0; t < 40 && d == 0; t++) {
            // The velocity is saved before each step, so when damage comes, v holds the velocity
            // the hitting tick started from.
            v = new double[]{s.vx, s.vy, s.vz};
            d = g.step(s, 0, 30, false);
        }
        // Advancing the saved velocity one tick at pitch 30 gives the speed of the hitting tick.
        // The damage is that horizontal speed times 10, less 3, so a hit at 1.0 per tick costs 7.
        FlightModel3D.physicsStep(0, 30, v);
        assertEquals(Math.hypot(v[0], v[2]) * 10 - 3, d, 0.01);
        assertEquals(GlideSim.WALL, g.lastKinds);
        // 8 degrees off the wall's face: the wall takes a sliver of the speed.
        assertEquals(-1, fly(sim(3), glide(100, 82), 82, 0, 40)[1]);
    }

    @Test
    void hardLandingHurtsAndASoftGlideDownDoesNot() {
        // Diving at pitch 50 from y 100 onto the floor at 60, with the wall 1000 away.
        double[] dive = fly(sim(1000), glide(100, 0), 0, 50, 200);
        assertTrue(dive[0] >= 1 && dive[1] > 0);
        assertEquals(GlideSim.FALL, (int) dive[2]);
        MoveState s = glide(64, 0);
        // Level gliding from 4 blocks up settles onto the floor top at y 60 without damage.
        assertEquals(-1, fly(sim(1000), s, 0, 0, 200)[1]);
        assertTrue(s.onGround && s.y == 60);
    }

    @Test
    void hazardsAndTheVoidHurtAndABoostPushesAfterTheMove() {
        BlockInfo magma = new BlockInfo(Shape.BLOCK, 0.6f, 1, 1, BlockInfo.HAZARD);
        // A magma floor where x < 100, and nothing at all past it down to minY 0.
        BlockGrid g = new BlockGrid(0, 0, 0, 0, 0, 0) {
            @Override
            public BlockInfo get(int x, int y, int z) {
                // The magma layer's top is at y 60, the same floor height as in world.
                return y == 59 && x < 100 ? magma : BlockInfo.AIR;
            }
        };
        Body b = new Body();
        b.canGlide = true;
        GlideSim hot = new GlideSim(g, b, 0, 3);
        assertEquals(GlideSim.HAZARD, (int) fly(hot, glide(64, 0), 0, 0, 200)[2]);
        MoveState s = glide(64, 0);
        // At x 5000 there is no magma below, so the glide falls toward the minY of 0 given to hot,
        // with up to 2000 ticks to get there.
        s.x = 5000;
        assertEquals(GlideSim.VOID, (int) fly(hot, s, 0, 0, 2000)[2]);
        MoveState push = glide(100, 0), coast = glide(100, 0);
        hot.step(push, 0, -20, true);
        hot.step(coast, 0, -20, false);
        // Both states start alike, and the same z after one step shows that the boost does not
        // move this tick.
        assertEquals(coast.z, push.z);
        double[] v = {coast.vx, coast.vy, coast.vz};
        // The boost applied to coast's post-step velocity must equal push's velocity, so the push
        // is added after the move.
        TakeoffModel.boost(0, -20, v);
        assertEquals(v[2], push.vz, 1e-12);
        assertEquals(v[1], push.vy, 1e-12);
    }
}
