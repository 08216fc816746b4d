/*
 * Checks FightSnapshot.engage, which decides whether fight planning takes over, under each of the
 * two Settings flags in turn. world puts one zombie at a chosen z and an arrow at z 10.5 moving
 * along z at a chosen speed, inside a grid where no block is set. The Settings fields are static,
 * so the test sets both flags before each pair of checks.
 */
package ai.rrw.kine.fight;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.rrw.kine.Settings;
import ai.rrw.kine.move.BlockGrid;
import ai.rrw.kine.move.Body;

import org.junit.jupiter.api.Test;

class FightSnapshotTest {
    static final BlockGrid AIR = new BlockGrid(-20, 50, -20, 40, 30, 40);

    /** The player at (0.5, 64, 0.5) with one zombie, and an arrow 10 blocks south flying along z at this speed. */
    static FightWorld world(double zombieZ, double arrowVz) {
        FightWorld w = FightModelTest.world(FightModelTest.mob(MobSim.Kind.MELEE, 0.5, zombieZ));
        ArrowSim a = new ArrowSim();
        a.x = 0.5; a.y = 65; a.z = 10.5; a.vy = 0.1; a.vz = arrowVz;
        w.arrows = new ArrowSim[]{a};
        return w;
    }

    @Test
    void combatMovementEngagesAModelledMobWithinEightBlocksAndDodgeAProjectileThatWouldHit() {
        Settings.combatMovement = true;
        Settings.projectileDodge = false;
        // With the player at z 0.5, a zombie at 8.4 is 7.9 blocks away and one at 8.6 is 8.1 away,
        // on either side of the 8-block limit.
        assertTrue(FightSnapshot.engage(world(8.4, -1.6), AIR, new Body()));
        assertFalse(FightSnapshot.engage(world(8.6, -1.6), AIR, new Body()), "farther than 8, and dodge is off");
        Settings.combatMovement = false;
        Settings.projectileDodge = true;
        assertTrue(FightSnapshot.engage(world(8.4, -1.6), AIR, new Body()));
        // A positive vz carries the arrow from z 10.5 away from the player.
        assertFalse(FightSnapshot.engage(world(8.4, 1.6), AIR, new Body()), "flying away, and combat movement is off");
    }
}
