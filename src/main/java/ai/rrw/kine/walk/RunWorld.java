/*
 * Holds the mutable state of one rollout of a run so that it can be branched. copy duplicates the
 * MoveState through its own copy and carries every other field across, so a copy can be stepped
 * without changing the world it came from.
 */
package ai.rrw.kine.walk;

import ai.rrw.kine.move.MoveState;

/** One rollout of layer 2's run: the body's state and what was last sent to the game. */
final class RunWorld {
    MoveState s;
    /** The look and the keys (MoveState bits) sent for the last tick. */
    float sentYaw, sentPitch;
    int lastKeys;
    /** The body has reached the run's goal. */
    boolean arrived;
    int ticks;
    /** The yaw of the rollout's first step; NaN until it is taken. */
    float firstYaw = Float.NaN;
    /** The height of the floor the body last stood on, swam or climbed at. */
    double takeoffY;

    /**
     * lastKeys and takeoffY start from the state's own last keys and height.
     */
    RunWorld(MoveState s, float sentYaw, float sentPitch) {
        this.s = s;
        this.sentYaw = sentYaw;
        this.sentPitch = sentPitch;
        lastKeys = s.lastKeys;
        takeoffY = s.y;
    }

    RunWorld copy() {
        RunWorld w = new RunWorld(s.copy(), sentYaw, sentPitch);
        w.lastKeys = lastKeys;
        w.arrived = arrived;
        w.ticks = ticks;
        w.firstYaw = firstYaw;
        w.takeoffY = takeoffY;
        return w;
    }
}
