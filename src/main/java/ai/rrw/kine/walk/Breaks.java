/*
 * Prices one breaking step at a time. move resets the running tick total and the cell list, then
 * collects the cells each kind must clear through need, which adds mining ticks and stops at the
 * first refusal. It then checks the floor and every opened cell's six neighbours for fluid, and
 * adds the walk. The list in cells stays valid only until the next move.
 */
package ai.rrw.kine.walk;

import it.unimi.dsi.fastutil.longs.LongArrayList;

/**
 * Steps that break their way: from the block the feet are in, one block on along a heading, level,
 * a block down or a block up, or straight down. A step lists the cells to clear, in the order to
 * mine them, and is priced in ticks: the mining with the best tool plus the walk. It is refused when
 * a cell is unknown, holds a fluid or cannot be broken in time, when there is nothing to stand on
 * at its end, or when it would open a fluid's way in.
 */
final class Breaks {
    /** Kinds: 0 level, 1 a block down, 2 straight down, 3 a block up (the overhead cell first). */
    static final String[] NAMES = {"tunnel", "tunnel down", "dig down", "step up"};
    /**
     * Values of the kind argument of move; they index NAMES.
     */
    static final int LEVEL = 0, DOWN = 1, DIG = 2, UP = 3;

    private final BlockLayer layer;
    private final Miner miner;
    private final Costs costs;
    /** The cells the last {@link #move} must clear, packed by {@link #cell}. */
    final LongArrayList cells = new LongArrayList();
    /**
     * The running cost of the current move, summed by need.
     */
    private double ticks;

    Breaks(BlockLayer layer, Miner miner, Costs costs) {
        this.layer = layer;
        this.miner = miner;
        this.costs = costs;
    }

    /** The planned ticks of the step, or NaN when it is not safe or not breakable now. */
    double move(int kind, int x, int y, int z, int dx, int dz) {
        // Both resets are needed because need only adds to them.
        cells.clear();
        ticks = 0;
        // The target column; DIG overrides it with the start column.
        int tx = x + dx, tz = z + dz, ty;
        boolean ok;
        switch (kind) {
            // The head cell first, then the feet cell. && stops at the first cell that is refused.
            case LEVEL -> { ty = y; ok = need(tx, y + 1, tz) && need(tx, y, tz); }
            // The target stands one lower, so the cell under the feet level is cleared as well.
            case DOWN -> { ty = y - 1; ok = need(tx, y + 1, tz) && need(tx, y, tz) && need(tx, y - 1, tz); }
            // dx and dz are ignored: only the cell below is mined, and the player stands in it.
            case DIG -> { ty = y - 1; tx = x; tz = z; ok = need(x, y - 1, z); }
            case UP -> {
                ty = y + 1;
                // The cell over the current head comes first, then the target's head and feet one
                // level up. The jump is added to the cost.
                ok = need(x, y + 2, z) && need(tx, y + 2, tz) && need(tx, y + 1, tz);
                ticks += costs.jump;
            }
            default -> { return Double.NaN; }
        }
        // The block under the target's feet.
        BreakFacts floor = layer.at(tx, ty - 1, tz);
        // Refused when there is nothing solid to stand on: unknown, clear or fluid. fail also
        // empties cells for refusals that come from need.
        if (!ok || floor == null || floor.clear() || floor.is(BreakFacts.FLUID)) return fail();
        // an opened cell must not let a fluid in
        for (int i = 0; i < cells.size(); i++) {
            long c = cells.getLong(i);
            int cx = cellX(c), cy = cellY(c), cz = cellZ(c);
            // Cells in the list are never fluid, so neighbours that are themselves opened do not
            // cause a refusal.
            for (int[] d : FACES) {
                BreakFacts n = layer.at(cx + d[0], cy + d[1], cz + d[2]);
                if (n != null && n.is(BreakFacts.FLUID)) return fail();
            }
        }
        // The walk adds horizontal distance times noSprint: a diagonal LEVEL step walks √2 ≈
        // 1.414, and DIG walks 0.
        return ticks + Math.hypot(tx - x, tz - z) * costs.noSprint;
    }

    private static final int[][] FACES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    private double fail() {
        cells.clear();
        return Double.NaN;
    }

    /** Adds the cell when it stands; false when it is unknown, a fluid, or no tool breaks it in time. */
    private boolean need(int x, int y, int z) {
        BreakFacts f = layer.at(x, y, z);
        if (f == null || f.is(BreakFacts.FLUID)) return false;
        // Clear cells cost nothing and are not listed.
        if (f.clear()) return true;
        int t = miner.ticks(f);
        // A negative tick count from the miner refuses the cell.
        if (t < 0) return false;
        ticks += t;
        cells.add(cell(x, y, z));
        return true;
    }

    /** A cell packed into a long: x and z in 26 bits each, y in the low 12. */
    static long cell(int x, int y, int z) {
        // x takes bits 38 to 63, z bits 12 to 37 and y bits 0 to 11. Values outside the signed
        // ranges of 26 and 12 bits wrap around.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /**
     * Shifting left by 6 and then arithmetically right by 6 sign-extends the 26 bits, so x = -1,
     * stored as 0x3FFFFFF, comes back as -1.
     */
    static int cellX(long c) { return (int) (c >> 38) << 6 >> 6; }
    static int cellZ(long c) { return (int) (c >> 12 & 0x3FFFFFF) << 6 >> 6; }
    /**
     * Sign-extends the 12 bits, so y = -64, stored as 0xFC0, comes back as -64.
     */
    static int cellY(long c) { return (int) (c & 0xFFF) << 20 >> 20; }
}
