/*
 * Holds everything about one entity that carries over from one tick to the next: position,
 * velocity, contact flags, pose, fluid and air state, fall tracking, the supporting block and the
 * previous tick's input. Fields are public and changed in place. copy and set take a full snapshot
 * or restore one, and toString prints the position, the velocity, and the ground and sprint state.
 */
package ai.rrw.kine.move;

import java.util.Locale;

/** Mutable state of one entity: what persists from tick to tick. */
public final class MoveState {

    // the keys that drive the physics
    public static final int FORWARD = 1, BACKWARD = 2, LEFT = 4, RIGHT = 8;
    /**
     * Bit flags for a keys mask; MOVE_KEYS selects only the four direction keys.
     */
    public static final int JUMP = 16, SHIFT = 32, SPRINT = 64;
    public static final int MOVE_KEYS = FORWARD | BACKWARD | LEFT | RIGHT;

    public double x, y, z;
    public double vx, vy, vz;

    /** Contact state from the last tick. */
    public boolean onGround, horizontalCollision, minorHorizontalCollision;

    public boolean sprinting, crouching;
    public boolean crouchPose, swimPose;
    public boolean swimming;
    public boolean inWater, eyesInWater, inLava;
    public double waterHeight;
    public boolean fallFlying;
    public boolean glidePose;
    public int glideGroundTicks;

    /** Air supply and drowning. */
    public double air = 300;
    public int waterBreathingTicks = -1;
    public double drownDamage;

    /** The server's air value; NaN when unknown. */
    public double serverAir = Double.NaN;

    /**
     * Starts at UNSET, Integer.MIN_VALUE, which serves as the marker for no recorded value.
     */
    public int eyesHistory = UNSET;
    public static final int UNSET = Integer.MIN_VALUE;

    public int sprintTriggerTime;

    /** Ticks until the next jump allowed. */
    public int noJumpDelay;

    public double fallDistance;
    public boolean hasSupport;

    public boolean onGroundNoBlocks;

    /** Supporting block position. */
    public int supX, supY, supZ;

    /** The previous tick's keys and forward input. */
    public int lastKeys;
    public float lastMoveForward;

    public int touched;

    public int harmTicks;
    public boolean wouldGlide;
    public double landedFall;
    /**
     * Defaults to 1, the same default BlockInfo uses for fallFactor.
     */
    public float landedFallFactor = 1;

    /**
     * Returns a new state that carries this one's values through set.
     */
    public MoveState copy() {
        MoveState s = new MoveState();
        s.set(this);
        return s;
    }

    /**
     * Copies field by field, so any field added to this class must be added here as well, or
     * copies and restores will keep a stale value.
     */
    public void set(MoveState o) {
        x = o.x;
        y = o.y;
        z = o.z;
        vx = o.vx;
        vy = o.vy;
        vz = o.vz;
        onGround = o.onGround;
        horizontalCollision = o.horizontalCollision;
        minorHorizontalCollision = o.minorHorizontalCollision;
        sprinting = o.sprinting;
        crouching = o.crouching;
        crouchPose = o.crouchPose;
        swimPose = o.swimPose;
        swimming = o.swimming;
        inWater = o.inWater;
        eyesInWater = o.eyesInWater;
        inLava = o.inLava;
        waterHeight = o.waterHeight;
        fallFlying = o.fallFlying;
        glidePose = o.glidePose;
        glideGroundTicks = o.glideGroundTicks;
        air = o.air;
        waterBreathingTicks = o.waterBreathingTicks;
        drownDamage = o.drownDamage;
        eyesHistory = o.eyesHistory;
        serverAir = o.serverAir;
        sprintTriggerTime = o.sprintTriggerTime;
        noJumpDelay = o.noJumpDelay;
        fallDistance = o.fallDistance;
        hasSupport = o.hasSupport;
        onGroundNoBlocks = o.onGroundNoBlocks;
        supX = o.supX;
        supY = o.supY;
        supZ = o.supZ;
        lastKeys = o.lastKeys;
        lastMoveForward = o.lastMoveForward;
        touched = o.touched;
        harmTicks = o.harmTicks;
        wouldGlide = o.wouldGlide;
        landedFall = o.landedFall;
        landedFallFactor = o.landedFallFactor;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the decimal separator a period under any default locale; a resting
        // state prints like pos 0.500000 64.000000 0.500000 v 0.000000 0.000000 0.000000 ground,
        // with " sprint" appended while sprinting.
        return String.format(Locale.ROOT, "pos %.6f %.6f %.6f v %.6f %.6f %.6f %s%s",
                x, y, z, vx, vy, vz, onGround ? "ground" : "air", sprinting ? " sprint" : "");
    }
}
