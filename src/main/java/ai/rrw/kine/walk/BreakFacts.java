/*
 * Holds the breaking facts of one block state and is never changed after it is built. Only
 * BlockFacts creates them, through the package-private constructor. Flag bits are tested with is.
 */
package ai.rrw.kine.walk;

/** What breaking one kind of block takes: its hardness, tool needs and flags. */
public final class BreakFacts {
    /** Breaking it without silk touch leaves something worse in the way (ice leaves water). */
    public static final int SILK = 256;
    /** It holds a fluid: never broken, and never opened up to. */
    public static final int FLUID = 512;

    /** Dense per kind; indexes Miner's caches. */
    public final int id;
    /**
     * The block's text form, as given by its toString.
     */
    public final String name;
    /** Below 0: unbreakable. */
    public final float hardness;
    /**
     * Whether the block drops anything only when broken with the correct tool.
     */
    public final boolean requiresTool;
    private final int flags;
    private final boolean clear;
    /** The game's block state, for GameMiner's tool speeds. */
    final Object state;

    BreakFacts(int id, String name, float hardness, boolean requiresTool, int flags, boolean clear, Object state) {
        this.id = id;
        this.name = name;
        this.hardness = hardness;
        this.requiresTool = requiresTool;
        this.flags = flags;
        this.clear = clear;
        this.state = state;
    }

    /**
     * True when any of the given bits is set, so is(SILK | FLUID) holds for either one.
     */
    public boolean is(int flag) { return (flags & flag) != 0; }

    /** Nothing left to break: air, or a block with neither collision nor fluid. */
    public boolean clear() { return clear; }
}
