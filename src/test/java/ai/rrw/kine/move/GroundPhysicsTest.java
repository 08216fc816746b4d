/*
 * Checks GroundPhysics.step against the game's movement figures: walking and sprinting, double-tap
 * sprint, jump height, fall damage, sneaking at edges, ladders, water, gliding and landing,
 * step-up and slime. Each test builds a BlockGrid, steps a MoveState with key bits from MoveState,
 * and reads the state back. step takes the state, keys and yaw, and a four-argument form takes one
 * more value, -20 in the glide test. JUnit makes a new instance for every test, so setting
 * canGlide on body affects only the glide test.
 */
package ai.rrw.kine.move;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class GroundPhysicsTest {

    static final BlockInfo STONE = new BlockInfo(Shape.BLOCK, 0.6f, 1, 1, 0);
    /**
     * Key bits are combined with |, as in F | SHIFT.
     */
    static final int F = MoveState.FORWARD, JUMP = MoveState.JUMP, SHIFT = MoveState.SHIFT;
    final Body body = new Body();

    /** A stone floor whose top is y 64. */
    static BlockGrid floor() {
        BlockGrid g = new BlockGrid(-12, 50, -12, 24, 40, 24);
        for (int x = -12; x < 12; x++) for (int z = -12; z < 12; z++) g.set(x, 63, z, STONE);
        return g;
    }

    static MoveState at(double x, double y, double z) {
        MoveState s = new MoveState();
        s.x = x; s.y = y; s.z = z;
        return s;
    }

    /** Runs keys at yaw 0 for n ticks; returns the last tick's step along z. */
    double run(GroundPhysics p, MoveState s, int keys, int n) {
        double dz = 0;
        // Only the final tick's z step is returned, which is the settled speed once the run is
        // long enough.
        for (int i = 0; i < n; i++) { double z0 = s.z; p.step(s, keys, 0); dz = s.z - z0; }
        return dz;
    }

    @Test
    void walkingAndSprintingSettleAtTheGameSpeeds() {
        GroundPhysics p = new GroundPhysics(floor(), body);
        // Starting at z -10.5 keeps 40 ticks of sprinting, about 40 × 0.28 ≈ 11.2 blocks, on the
        // floor, which ends at z 12.
        assertEquals(0.2158, run(p, at(0.5, 64, -10.5), F, 40), 2e-4);
        MoveState s = at(0.5, 64, -10.5);
        assertEquals(0.2806, run(p, s, F | MoveState.SPRINT, 40), 2e-4);
        assertTrue(s.sprinting);
    }

    @Test
    void doubleTapSprintsOnlyWithinTheWindow() {
        GroundPhysics p = new GroundPhysics(floor(), body);
        MoveState quick = at(0.5, 64, -10.5), slow = at(0.5, 64, -10.5);
        // quick presses F again after 2 empty ticks, slow after 7, and only the short gap starts a
        // sprint.
        for (int k : new int[]{0, 0, F, 0, 0, F}) p.step(quick, k, 0);
        for (int k : new int[]{0, 0, F, 0, 0, 0, 0, 0, 0, 0, F}) p.step(slow, k, 0);
        assertTrue(quick.sprinting);
        assertFalse(slow.sprinting);
    }

    @Test
    void standingJumpRises042AndPeaksNear125() {
        GroundPhysics p = new GroundPhysics(floor(), body);
        MoveState s = at(0.5, 64, 0.5);
        // Two idle ticks first let the state settle on the floor before the jump.
        run(p, s, 0, 2);
        p.step(s, JUMP, 0);
        assertEquals(64.42, s.y, 1e-6);
        double top = s.y;
        for (int i = 0; i < 15; i++) { p.step(s, 0, 0); top = Math.max(top, s.y); }
        // The peak is 1.2522 above the floor, reached within 15 ticks, and the player is back on y
        // 64 by the end.
        assertEquals(65.2522, top, 1e-3);
        assertTrue(s.onGround);
        assertEquals(64, s.y, 1e-9);
    }

    @Test
    void fiveBlockFallLandsForTwoDamage() {
        BlockGrid g = floor();
        // Hay's 0.2 factor scales its recorded fall, so 5 blocks counts as 1.
        g.set(3, 63, 0, new BlockInfo(Shape.BLOCK, 0.6f, 1, 1, 0, 0, 0, 0.2f));
        GroundPhysics p = new GroundPhysics(g, body);
        MoveState s = at(0.5, 69, 0.5), hay = at(3.5, 69, 0.5);
        double fall = 0, onHay = 0;
        for (int i = 0; i < 30; i++) {
            p.step(s, 0, 0);
            p.step(hay, 0, 0);
            fall += s.landedFall;
            onHay += hay.landedFall * hay.landedFallFactor;
        }
        assertEquals(5, fall, 1e-9);
        // Damage is ceil(fall - 3): 5 - 3 gives 2. The small epsilon keeps float error from
        // rounding up.
        assertEquals(2, (int) Math.ceil(fall - 3 - 1e-9));
        assertEquals(1, onHay, 1e-6);
        // fallDistance is cleared once the landing has been recorded in landedFall.
        assertEquals(0, s.fallDistance);
    }

    @Test
    void sneakingStopsAtAnEdge() {
        BlockGrid g = new BlockGrid(-4, 50, -4, 8, 20, 8);
        // A stone pillar at (0, 0) from y 60 to 63, with air all around it, so walking forward
        // leaves its top.
        for (int y = 60; y < 64; y++) g.set(0, y, 0, STONE);
        GroundPhysics p = new GroundPhysics(g, body);
        MoveState sneak = at(0.5, 64, 0.5), walk = at(0.5, 64, 0.5);
        run(p, sneak, F | SHIFT, 30);
        run(p, walk, F, 30);
        assertEquals(64, sneak.y, 1e-9);
        // The pillar ends at z 1, and sneaking stops the player at just under z 1.3 while it stays
        // on the block.
        assertTrue(sneak.onGround && sneak.crouchPose && sneak.z > 1.25 && sneak.z < 1.3);
        assertTrue(walk.y < 63);
    }

    @Test
    void ladderIsClimbedAndHeldBySneaking() {
        BlockGrid g = floor();
        BlockInfo ladder = new BlockInfo(Shape.EMPTY, 0.6f, 1, 1, BlockInfo.CLIMBABLE | BlockInfo.SPECIAL);
        for (int y = 64; y < 80; y++) { g.set(0, y, 2, ladder); g.set(0, y, 3, STONE); }
        GroundPhysics p = new GroundPhysics(g, body);
        MoveState s = at(0.5, 64, 2.5);
        run(p, s, F, 20);
        double y0 = s.y;
        run(p, s, F, 10);
        // 10 ticks on the ladder climb 1.176, which is 0.1176 per tick.
        assertEquals(1.176, s.y - y0, 1e-4);
        run(p, s, SHIFT, 5);
        y0 = s.y;
        run(p, s, SHIFT, 5);
        // Holding shift on the ladder keeps y exactly where it was.
        assertEquals(y0, s.y);
    }

    @Test
    void waterSlowsBuoysAndUsesAir() {
        BlockGrid g = floor();
        BlockInfo water = new BlockInfo(Shape.EMPTY, 0.6f, 1, 1, BlockInfo.WATER | BlockInfo.FLUID,
                BlockInfo.WATER_FLUID, 0.8888889f);
        for (int x = -12; x < 12; x++) for (int z = -12; z < 12; z++) for (int y = 64; y < 68; y++) g.set(x, y, z, water);
        GroundPhysics p = new GroundPhysics(g, body);
        MoveState wade = at(0.5, 64, -10.5);
        // Wading forward settles at 0.098 per tick.
        assertEquals(0.098, run(p, wade, F, 40), 1e-4);
        assertTrue(wade.inWater && wade.eyesInWater);
        // Air falls by 1 for each of the 40 ticks with the eyes under water.
        assertEquals(300 - 40, wade.air, 1e-9);
        MoveState sink = at(0.5, 65, 0.5), swim = at(0.5, 65, 0.5);
        run(p, sink, 0, 30);
        run(p, swim, JUMP, 10);
        // Sinking without input settles at vy -0.025, while jump keys make the swimmer rise.
        assertEquals(-0.025, sink.vy, 1e-3);
        assertTrue(swim.y > 65.5 && swim.vy > 0);
    }

    @Test
    void glideSinksAtTheGameRateAndEndsOnLanding() {
        BlockGrid g = new BlockGrid(-4, 0, -4, 8, 300, 8);
        for (int x = -4; x < 4; x++) for (int z = -4; z < 4; z++) g.set(x, 0, z, STONE);
        body.canGlide = true;
        GroundPhysics p = new GroundPhysics(g, body);
        MoveState s = at(0.5, 250, 0.5);
        s.fallFlying = true;
        s.vz = 1.51;
        s.vy = -0.15;
        // z is reset every tick so 200 ticks stay inside the 8-block grid, while vz keeps its
        // value.
        for (int i = 0; i < 200; i++) { p.step(s, 0, 0, 0); s.z = 0.5; }
        // level flight at pitch 0: vy = 0.882 (vy - 0.02) settles at -0.1495, gliding about 10 to 1
        assertEquals(-0.1495, s.vy, 1e-4);
        assertEquals(10.1, s.vz / -s.vy, 0.1);
        MoveState hop = at(0.5, 1, 0.5);
        // A jump from the floor, then a second jump while airborne, starts the glide.
        for (int k : new int[]{0, 0, JUMP, 0, 0, 0, JUMP}) p.step(hop, k, 0);
        assertTrue(hop.fallFlying && hop.glidePose);
        int ground = 0;
        // Glides at -20 into the floor until fallFlying ends, counting ground ticks, which must
        // equal body.glideLandTicks.
        for (int i = 0; i < 40 && hop.fallFlying; i++) { p.step(hop, 0, 0, -20); if (hop.onGround) ground++; }
        assertFalse(hop.fallFlying);
        assertEquals(body.glideLandTicks, ground);
    }

    @Test
    void stepsOntoASlabButNotABlock() {
        BlockGrid g = floor();
        // A box half a block high makes a slab at (0, 64, 3).
        g.set(0, 64, 3, new BlockInfo(ShapeProbe.fromBoxes(List.of(new double[]{0, 0, 0, 1, 0.5, 1})), 0.6f, 1, 1, 0));
        g.set(1, 64, 3, STONE);
        GroundPhysics p = new GroundPhysics(g, body);
        MoveState slab = at(0.5, 64, 0.5), block = at(1.5, 64, 0.5);
        run(p, slab, F, 20);
        run(p, block, F, 20);
        assertEquals(64.5, slab.y, 1e-9);
        assertTrue(slab.z > 3);
        // The full block halts the player at z 2.7, 0.3 short of its face at z 3.
        assertEquals(2.7, block.z, 1e-6);
        assertTrue(block.horizontalCollision);
    }

    @Test
    void slimeBouncesUnlessSneaking() {
        BlockGrid g = floor();
        g.set(0, 63, 0, new BlockInfo(Shape.BLOCK, 0.8f, 1, 1, BlockInfo.SLIME | BlockInfo.SUPPRESSES_BOUNCE,
                0, 0, 0f, 1f));
        GroundPhysics p = new GroundPhysics(g, body);
        MoveState bounce = at(0.5, 69, 0.5), sneak = at(0.5, 69, 0.5);
        double up = 0;
        // Over 14 ticks the bounce peaks above 0.7 upward, while the sneaking twin falls onto the
        // same slime.
        for (int i = 0; i < 14; i++) { p.step(bounce, 0, 0); p.step(sneak, SHIFT, 0); up = Math.max(up, bounce.vy); }
        assertTrue(up > 0.7);
        run(p, sneak, SHIFT, 5);
        assertTrue(sneak.onGround);
        // Sneaking suppresses the bounce, and the twin ends on the slime's top at y 64.
        assertEquals(64, sneak.y, 1e-9);
    }
}
