/*
 * Holds the immutable per-block values the movement code reads: a collision Shape, friction, speed
 * and jump factors, a bit set of flags, the fluid kind and height, a fall factor and bounce. The
 * shorter constructors chain to the full one, filling in NO_FLUID, a fluid height of 0, a fall
 * factor of 1 and a bounce of 0. scaffoldShape chooses which shape scaffolding presents to an
 * entity, depending on where the entity's bottom is.
 */
package ai.rrw.kine.move;

/** Per-block data the movement needs. */
public final class BlockInfo {

    public final Shape shape;
    public final float friction, speedFactor, jumpFactor;
    /**
     * A bit set of the constants below, each of which is a distinct single bit; test it with is.
     */
    public final int flags;
    public static final int FENCE = 1, WALL = 2, GATE = 4;
    public static final int LARGE = 8, WATER = 16, FLUID = 32, HAZARD = 64;
    public static final int SPECIAL = 128, CLIMBABLE = 256, CURRENT = 512;
    public static final int UNCOPIED = 1024;
    public static final int SLIME = 2048, BED = 4096;
    public static final int SCAFFOLD = 8192, SCAFFOLD_BOTTOM = 16384;
    public static final int SUPPRESSES_BOUNCE = 32768;
    public static final int STURDY_DOWN = 65536;
    public static final int STEP_HURTS = 131072;
    public static final int HARMFUL = 1 << 18;
    public static final int DEADLY = 1 << 19;
    /**
     * Values for fluid, not flag bits.
     */
    public static final int NO_FLUID = 0, WATER_FLUID = 1, LAVA_FLUID = 2;
    public final int fluid; // NO_FLUID, WATER_FLUID, or LAVA_FLUID
    public final float fluidHeight;
    public final float fallFactor;
    public final float bounce;

    /** Scaffolding's collision shape for an entity whose bottom is at entityBottom. */
    public static Shape scaffoldShape(BlockInfo b, int y, double entityBottom, boolean descending) {
        // standing on top and not descending: the full stable shape
        if (entityBottom > y + 1.0 - 1.0E-5F && !descending) {
            return b.shape;
        }
        // Only blocks flagged SCAFFOLD_BOTTOM offer the bottom strip, and only to a bottom above y
        // - 1.0E-5: with y = 64, a descending entity at 65.0 gets the strip, and anything else
        // falls through to Shape.EMPTY and passes through.
        if ((b.flags & SCAFFOLD_BOTTOM) != 0 && entityBottom > y + 0.0 - 1.0E-5F) {
            return Shape.SCAFFOLD_UNSTABLE_BOTTOM;
        }
        return Shape.EMPTY;
    }

    /**
     * Friction 0.6, unit speed and jump factors, and no flags.
     */
    public static final BlockInfo AIR = new BlockInfo(Shape.EMPTY, 0.6f, 1, 1, 0);
    /**
     * What BlockGrid reports outside its box: a full cube with friction 0.6 and only the SPECIAL
     * flag.
     */
    public static final BlockInfo UNKNOWN = new BlockInfo(Shape.BLOCK, 0.6f, 1, 1, SPECIAL);

    public BlockInfo(Shape shape, float friction, float speedFactor, float jumpFactor, int flags) {
        this(shape, friction, speedFactor, jumpFactor, flags, NO_FLUID, 0f);
    }

    public BlockInfo(Shape shape, float friction, float speedFactor, float jumpFactor, int flags,
                     int fluid, float fluidHeight) {
        this(shape, friction, speedFactor, jumpFactor, flags, fluid, fluidHeight, 1f);
    }

    public BlockInfo(Shape shape, float friction, float speedFactor, float jumpFactor, int flags,
                     int fluid, float fluidHeight, float fallFactor) {
        this(shape, friction, speedFactor, jumpFactor, flags, fluid, fluidHeight, fallFactor, 0f);
    }

    public BlockInfo(Shape shape, float friction, float speedFactor, float jumpFactor, int flags,
                     int fluid, float fluidHeight, float fallFactor, float bounce) {
        this.shape = shape;
        this.friction = friction;
        this.speedFactor = speedFactor;
        this.jumpFactor = jumpFactor;
        this.flags = flags;
        this.fluid = fluid;
        this.fluidHeight = fluidHeight;
        this.fallFactor = fallFactor;
        this.bounce = bounce;
    }

    /**
     * True when any bit of flag is set, so a mask such as FENCE | WALL matches either one.
     */
    public boolean is(int flag) {
        return (flags & flag) != 0;
    }
}
