package ai.rrw.kine.walk;

/** Block facts by position, for break planning off the client thread or on it. */
public interface BlockLayer {
    /** The block at (x, y, z), or null where it is unknown: an unloaded chunk or a y outside the
     *  world's heights. */
    BreakFacts at(int x, int y, int z);
}
