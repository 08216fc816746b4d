/*
 * Checks the ballistics solver by flying its own answer. Also checks how launch velocity treats
 * the shooter's motion for a bow and for a crossbow.
 */
package ai.rrw.kine.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class BallisticsTest {
    /** A fully drawn bow, as RangedWeapons gives it. */
    static final Ballistics.Spec BOW = new Ballistics.Spec(0.05, 0.99f, 3.0, 0, false, true, true);

    @Test
    void solvesABowShotThatLandsOnTheTarget() {
        // The eye is 1.62 above feet at 64; the target is 40 blocks south and 0.62 below the eye.
        Vec3 eye = new Vec3(0, 65.62, 0);
        Vec3 target = new Vec3(0, 65, 40);
        Ballistics.Solution s = Ballistics.solve(eye, target, Vec3.ZERO, BOW, Vec3.ZERO, true);
        assertEquals(0, s.yaw(), 0.01, "due south is yaw 0");
        assertTrue(s.pitch() < 0 && s.pitch() > -10, "a slight upward aim at 40 blocks: " + s.pitch());
        assertTrue(s.miss() < 0.02, "miss " + s.miss());
        // Fly it: the arrow crosses the target's plane at the target.
        Ballistics.Flight<Object> f = Ballistics.simulate(eye, Ballistics.launchVel(s.yaw(), s.pitch(), BOW, Vec3.ZERO, true), BOW,
                (prev, next, tick) -> next.z >= 40 ? new Ballistics.Hit<>(next, null, null) : null);
        assertNotNull(f.impact());
        assertEquals(65, f.impact().y, 0.3);
    }

    @Test
    void aCrossbowBoltTakesNoneOfTheShootersMotionWhereAnArrowTakesIt() {
        Vec3 run = new Vec3(0.3, 0, 0);
        Ballistics.Spec crossbow = RangedWeapons.spec(RangedWeapons.Kind.CROSSBOW);
        assertEquals(0, Ballistics.launchVel(0, 0, crossbow, run, true).x, 1e-9);
        // While running 0.3 east, the bow's launch velocity carries that 0.3 in x and the
        // crossbow's carries none.
        assertEquals(0.3, Ballistics.launchVel(0, 0, BOW, run, true).x, 1e-9);
    }
}
