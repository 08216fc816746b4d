/*
 * Checks that planning over FightModel keeps the player from harm. Each test builds a FightWorld
 * with the player on a stone floor and one mob or arrow, then runs it twice through run: once
 * pressing nothing, and once following a RecedingSearch plan that is refreshed every 5 ticks. It
 * then compares damage taken and dealt and where the player ends up. world and mob build the start
 * state. run creates its own grid, model and search, so every call starts fresh. The last test
 * ticks a world and its copy side by side, and checks that the copy behaves as its parent does.
 */
package ai.rrw.kine.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.rrw.kine.combat.SwingPlan;
import ai.rrw.kine.move.BlockGrid;
import ai.rrw.kine.move.BlockInfo;
import ai.rrw.kine.move.Body;
import ai.rrw.kine.move.GroundPhysics;
import ai.rrw.kine.move.MoveState;
import ai.rrw.kine.move.Shape;
import ai.rrw.kine.search.RecedingSearch;

import java.util.SplittableRandom;

import org.junit.jupiter.api.Test;

class FightModelTest {

    static final BlockInfo STONE = new BlockInfo(Shape.BLOCK, 0.6f, 1, 1, 0);

    /** The player standing at (0.5, 64, 0.5), facing +Z, on a wide stone floor. */
    static FightWorld world(MobSim... mobs) {
        // The varargs array itself becomes w.mobs, so each test's mobs belong to that one world.
        FightWorld w = new FightWorld();
        w.player = new MoveState();
        w.player.x = 0.5; w.player.y = 64; w.player.z = 0.5;
        w.player.onGround = true;
        w.mobs = mobs;
        w.aura = new AuraSim();
        return w;
    }

    /**
     * The mob stands at y 64, the same height as the player on the floor.
     */
    static MobSim mob(MobSim.Kind kind, double x, double z) {
        MobSim m = new MobSim(kind);
        m.x = x; m.y = 64; m.z = z;
        return m;
    }

    /**
     * Runs the world for {@code ticks} ticks as CombatMovement drives it: a receding search over
     * FightModel every 5 ticks, warm-started from the last plan, its actions followed in between.
     * Without {@code plan} the player presses nothing.
     */
    static FightWorld run(FightWorld w, double slider, int ticks, boolean plan) {
        // The loop fills layer y 63 across x and z from -32 to 31, so the floor's top is at y 64,
        // where world puts the player.
        BlockGrid g = new BlockGrid(-32, 60, -32, 64, 12, 64);
        for (int x = -32; x < 32; x++) for (int z = -32; z < 32; z++) g.set(x, 63, z, STONE);
        FightModel model = new FightModel(new GroundPhysics(g, new Body()), slider);
        RecedingSearch<FightWorld> search = new RecedingSearch<>(model);
        RecedingSearch.Effort e = new RecedingSearch.Effort();
        e.beam = 4; e.depth = 4; e.hold = 5; e.draws = 2;
        // 20_000_000_000 ns is a 20-second budget per plan.
        e.budgetNanos = 20_000_000_000L;
        int[] last = null;
        for (int t = 0; t < ticks; t++) {
            // The search runs on ticks 0, 5, 10 and so on, warm-started from the previous plan in
            // last, which is null on the first call.
            if (plan && t % 5 == 0) {
                RecedingSearch.Result r = search.plan(w, last, 5, e, t);
                // A score below FightModel.DEATH means the search found a line that survives, and
                // the test fails at once if it ever cannot.
                assertTrue(r.score() < FightModel.DEATH, "a safe plan exists");
                last = r.plan();
            }
            // last[t % 5] picks this tick's action from the 5-tick plan. Seeding SplittableRandom
            // with t gives the held run and the planned run the same draws on the same tick, so
            // only the player's keys differ between them.
            model.step(w, plan ? last[t % 5] : Moves.HOLD, t % 5, new SplittableRandom(t));
        }
        return w;
    }

    @Test
    void aClosingZombieIsKeptOutOfReach() {
        FightWorld held = run(world(mob(MobSim.Kind.MELEE, 0.5, 3.5)), 0, 60, false);
        FightWorld planned = run(world(mob(MobSim.Kind.MELEE, 0.5, 3.5)), 0, 60, true);
        assertTrue(held.taken >= 3, "standing still, the zombie hits");
        assertEquals(0, planned.taken, "the plan never lets it reach");
        MobSim z = planned.mobs[0];
        // The final horizontal distance must exceed 0.6 plus the zombie's reach, so it ends out of
        // range and not merely unhurt.
        assertTrue(Math.hypot(z.x - planned.player.x, z.z - planned.player.z) > 0.6 + z.reach);
    }

    /** An arrow already flying from a skeleton 10 blocks ahead, level with the chest. */
    static FightWorld arrowIncoming() {
        MobSim skeleton = mob(MobSim.Kind.BOW, 0.5, 12.5);
        skeleton.attackCooldown = 100;
        FightWorld w = world(skeleton);
        ArrowSim a = new ArrowSim();
        a.x = 0.5; a.y = 65.3; a.z = 10.5;
        // At vz -1.6 from z 10.5, the arrow covers the 10 blocks to the player in about 10 / 1.6 ≈
        // 6 ticks, inside the 12-tick run.
        a.vy = 0.1; a.vz = -1.6;
        w.arrows = new ArrowSim[]{a};
        return w;
    }

    @Test
    void anArrowInFlightIsSteppedOutOf() {
        FightWorld held = run(arrowIncoming(), 0, 12, false);
        FightWorld planned = run(arrowIncoming(), 0, 12, true);
        assertFalse(held.arrows[0].alive, "the arrow stops in the player standing still");
        assertEquals(4, held.taken, 1e-9, "ceil(speed 1.5 x base 2)");
        assertEquals(0, planned.taken);
        // The planned player ends more than 0.6 to either side of the arrow's line at x 0.5.
        assertTrue(Math.abs(planned.player.x - 0.5) > 0.6, "stepped aside, off the arrow's line");
    }

    /** A creeper 2 blocks ahead, 18 ticks from blowing. */
    static FightWorld swelling() {
        MobSim c = mob(MobSim.Kind.CREEPER, 0.5, 2.5);
        c.swell = 12;
        c.swellDir = 1;
        return world(c);
    }

    @Test
    void aSwellingCreeperLeadsThePlanAwayFromTheBlast() {
        // 25 ticks outlasts the 18 ticks of swell left, so the held run sees the blast.
        FightWorld held = run(swelling(), 0, 25, false);
        FightWorld planned = run(swelling(), 0, 25, true);
        assertFalse(held.mobs[0].alive, "the swell ran out: it blew and is gone");
        assertTrue(held.health <= 0, "a blast 2 blocks off kills");
        assertTrue(planned.taken < 3, "the plan ends at the blast's edge, or beyond it");
        assertTrue(planned.player.z < -2.5, "it backed away from the creeper");
    }

    /** A zombie 5 blocks ahead and a charged sword the aura swings at anything within reach. */
    static FightWorld armed() {
        MobSim z = mob(MobSim.Kind.MELEE, 0.5, 5.5);
        z.armour = 2;
        FightWorld w = world(z);
        w.aura.weapon = new SwingPlan.Weapon(7, 12.5f, true, 0);
        w.aura.k = 20;
        return w;
    }

    @Test
    void theBiasSliderTurnsARetreatIntoClosingIn() {
        // The worlds are identical apart from the slider passed to FightModel, and 10 ticks gives
        // two planning rounds.
        FightWorld careful = run(armed(), 0, 10, true);
        FightWorld bold = run(armed(), 1, 10, true);
        assertTrue(careful.player.z < 0, "at 0 it backs off");
        assertEquals(0, careful.dealt);
        assertTrue(bold.player.z > 1.5, "at 1 it walks in");
        assertTrue(bold.dealt > 0, "and the aura hits");
    }

    @Test
    void aRolloutCopySparesTheMobItsParentFlees() {
        BlockGrid g = new BlockGrid(-8, 60, -8, 16, 12, 16);
        for (int x = -8; x < 8; x++) for (int z = -8; z < 8; z++) g.set(x, 63, z, STONE);
        GroundPhysics phys = new GroundPhysics(g, new Body());
        FightWorld w = armed();
        // The zombie now sits behind the player at z -1.5. A sent yaw of 180 faces it along -Z,
        // while planHeading 0 points the other way, along +Z.
        w.mobs[0].z = -1.5;
        w.aura.sentYaw = 180;
        w.planHeading = 0;
        // The copy is taken before either ticks, and both tick with seed 1, so any difference in
        // dealt would come from the copy itself.
        FightWorld c = w.copy();
        w.tick(phys, 0, new SplittableRandom(1));
        c.tick(phys, 0, new SplittableRandom(1));
        assertEquals(0, w.dealt, "moving away along +Z, the aura leaves the zombie it faces behind alone");
        assertEquals(w.dealt, c.dealt, "and so does the copy a rollout ticks");
    }
}
