package ai.rrw.kine.walk;

import ai.rrw.kine.move.BlockInfo;

import java.util.Arrays;
import java.util.List;

/**
 * The copy-on-write {@link Kind} palette: each added kind gets the next dense id.
 */
public final class Palette {
    private Palette() {}

    private static final Object LOCK = new Object();
    private static volatile Kind[] kinds = new Kind[0];
    private static final List<double[]> FULL = List.of(new double[]{ 0, 0, 0, 1, 1, 1 });
    // Built-in kinds: air, a solid full cube (vanilla default friction), and an unknown full cube.
    public static final Kind AIR = add("air", List.of(), 0.6f, 1f, 0);
    public static final Kind SOLID = add("solid", FULL, 0.6f, 1f, 0);
    public static final Kind UNKNOWN = add("unknown", FULL, 0.6f, 1f, 32);
    // A full cube flagged as hazardous.
    public static final Kind HAZARD_SOLID = add("hazard", FULL, 0.6f, 1f, 4);

    public static Kind get(int id) { return kinds[id]; }
    public static int size() { return kinds.length; }

    public static Kind add(String name, List<double[]> boxes, float friction, float speedFactor, int flags) {
        return add(name, boxes, friction, speedFactor, flags, Float.NaN);
    }

    /** Appends a new kind. {@code drawnTop} is the top of the block's drawn shape, or NaN when it
     *  has none beyond the collision boxes. */
    public static Kind add(String name, List<double[]> boxes, float friction, float speedFactor, int flags,
            float drawnTop) {
        // Ids are taken from the array length under LOCK, so they stay dense and unique. Each add
        // copies the whole array.
        synchronized (LOCK) {
            Kind k = Kind.of(kinds.length, name, boxes, friction, speedFactor, flags, drawnTop);
            append(k);
            return k;
        }
    }

    static Kind add(String name, BlockInfo info, List<double[]> boxes, int flags, float drawnTop) {
        synchronized (LOCK) {
            Kind k = new Kind(kinds.length, name, info, boxes, flags, drawnTop);
            append(k);
            return k;
        }
    }

    /**
     * Must be called under LOCK with k.id equal to the current length. The volatile write
     * publishes the kind to lock-free get().
     */
    private static void append(Kind k) {
        Kind[] next = Arrays.copyOf(kinds, kinds.length + 1);
        next[k.id] = k;
        kinds = next;
    }
}
