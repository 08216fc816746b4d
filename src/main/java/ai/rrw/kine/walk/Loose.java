/*
 * Hashes an ordered pair of node keys into a nonzero edge key, so that steps a break leg gave up
 * on can be put in a set and skipped by the break search.
 */
package ai.rrw.kine.walk;

/** Keys for moves between two nodes, the same whichever plan the move comes from. */
final class Loose {
    private Loose() {}

    /** A key for the move from one node to another; never 0, which stands for none. */
    static long edge(long from, long to) {
        long h = from * 0x9E3779B97F4A7C15L ^ Long.rotateLeft(to, 29) * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        return h == 0 ? 1 : h;
    }
}
