/*
 * Holds a jump as per-tick yaws and keys, plus the landing block. The take-off tick is found by
 * playing the ticks once on a copy of the start state. Two static tests judge a played state:
 * whether it has left the take-off floor, and whether a climbable block or water holds it over a
 * given block.
 */
package ai.rrw.kine.walk;

import ai.rrw.kine.move.GroundPhysics;
import ai.rrw.kine.move.MoveState;

/** An executable jump: the yaw and keys (MoveState bits) to send on each tick from a start state
 *  until the body lands on the landing column. */
final class Recipe {
    final float[] yaws;
    final int[] keys;
    /** {x, y, z} of the landing column's block. */
    final int[] land;
    /** The tick on which the body leaves the ground when the recipe is played from its start; -1 if it never does. */
    final int takeoff;
    /** How the recipe was found, and the landing's distance to the nearer edge of the column. */
    String how = "";
    double margin;

    private Recipe(float[] yaws, int[] keys, int[] land, int takeoff) {
        this.yaws = yaws;
        this.keys = keys;
        this.land = land;
        this.takeoff = takeoff;
    }

    /** The recipe of these ticks, played once from the start to find its take-off (at level pitch). */
    static Recipe of(GroundPhysics phys, MoveState start, float[] yaws, int[] keys, int[] land) {
        // The copy leaves the caller's start state untouched; steps use the three-argument form,
        // that is, level pitch.
        MoveState s = start.copy();
        int takeoff = -1;
        // The loop stops at the first tick whose step leaves the body airborne, and that tick's
        // index is the take-off.
        for (int i = 0; i < keys.length && takeoff < 0; i++) {
            phys.step(s, keys[i], yaws[i]);
            if (RunModel.airborne(phys, s)) takeoff = i;
        }
        return new Recipe(yaws, keys, land, takeoff);
    }

    /** The body has sunk more than a block below where it started: it has left the take-off floor. */
    static boolean offFloor(MoveState start, MoveState now) {
        // For example, a start at y 64 counts as off the floor once y is below about 62.999.
        return now.y < start.y - 1 - 1e-3;
    }

    /** The airborne body is held in the cell above block (x, y, z) by a climbable block or water. */
    static boolean holdsOn(GroundPhysics phys, MoveState s, int x, int y, int z) {
        // The body's centre must be inside the block's x and z span, with y between 0.4 and 1.6
        // above the block's base.
        return (phys.onClimbable(s) || s.inWater) && s.x >= x && s.x < x + 1 && s.z >= z && s.z < z + 1
            && s.y > y + 0.4 && s.y < y + 1.6;
    }
}
