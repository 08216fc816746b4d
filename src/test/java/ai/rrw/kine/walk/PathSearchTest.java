/*
 * Builds a world in memory from a map of changed blocks over a default of stone up to y 63 and air
 * above. The world is scanned through ColumnScan into ChunkFloors and wrapped in a View. Every
 * search starts from the node at (8, 64, 8), and the tests read back the moves taken, the path and
 * its heights, or the found, partial and exit flags.
 */
package ai.rrw.kine.walk;

import static org.junit.jupiter.api.Assertions.*;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The floor table and the grid search over a small built world: 5x5 chunks of stone up to y 63. */
class PathSearchTest {
    static final Kind WATER = Palette.add("test water", List.of(), 0.6f, 1f, Kind.WATER);
    /**
     * The ladder's box is a thin slab at x 0.8125..1 of its cell. The door's box is a slab at x
     * 0..0.1875.
     */
    static final Kind LADDER = Palette.add("test ladder", List.of(new double[]{0.8125, 0, 0, 1, 1, 1}), 0.6f, 1f, Kind.CLIMB);
    static final Kind DOOR = Palette.add("test door", List.of(new double[]{0, 0, 0, 0.1875, 1, 1}), 0.6f, 1f,
        Kind.DOOR | Kind.CLOSED_DOOR);

    /** Blocks by position over a default of stone at y 0..63 and air above, chunks -2..2. */
    static final class World {
        final Map<Long, Integer> set = new HashMap<>();

        World fill(int x0, int y0, int z0, int x1, int y1, int z1, Kind k) {
            for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++)
                set.put(pos(x, y, z), k.id);
            return this;
        }

        /**
         * x sits in bits 40 and up and z in the low 20 bits. Both are masked to 20 bits, so
         * negatives wrap: pos(-1, 64, 2) has 0xFFFFF in x, 64 << 20 and 2. Heights 0..95 fit below
         * bit 40.
         */
        static long pos(int x, int y, int z) { return ((x & 0xFFFFFL) << 40) | ((long) y << 20) | (z & 0xFFFFFL); }

        int id(int x, int y, int z) {
            Integer k = set.get(pos(x, y, z));
            // Unset cells fall back to the default, so a fill with AIR is needed to carve into the
            // stone.
            return k != null ? k : y <= 63 ? Palette.SOLID.id : Palette.AIR.id;
        }

        ChunkFloors chunk(int cx, int cz) {
            return ColumnScan.chunk(cx, cz, new ColumnScan.Source() {
                public int minY() { return 0; }
                public int maxY() { return 96; }
                public void column(int lx, int lz, int[] ids) {
                    // Every column is scanned over y 0..95, the same range minY and maxY report.
                    for (int y = 0; y < 96; y++) ids[y] = id(cx * 16 + lx, y, cz * 16 + lz);
                }
            });
        }

        View view() {
            Long2ObjectOpenHashMap<ChunkFloors> m = new Long2ObjectOpenHashMap<>();
            // Chunks -2..2 cover x and z from -32 to 47, which is why an unreachable goal ends at
            // x 47.
            for (int cx = -2; cx <= 2; cx++) for (int cz = -2; cz <= 2; cz++) m.put(View.key(cx, cz), chunk(cx, cz));
            return new View(m);
        }
    }

    static PathSearch.Result search(View v, Graph g, int gx, int gz) {
        return PathSearch.find(g, v.nodeAt(8, 64.0, 8), gx, gz, 200_000, true);
    }

    static PathSearch.Result search(World w, int gx, int gz) {
        View v = w.view();
        return search(v, new Graph(v, Costs.BARITONE), gx, gz);
    }

    static boolean took(PathSearch.Result r, int move) {
        for (byte m : r.moves) if (m == move) return true;
        return false;
    }

    @Test
    void floorsAnswerBlocksAndAChangeRestampsItsColumn() {
        World w = new World();
        View v = w.view();
        assertEquals(25, v.chunkCount());
        long n = v.nodeAt(8, 64.0, 8);
        assertNotEquals(View.NONE, n);
        assertEquals(64.0, v.height(n));
        assertSame(Palette.SOLID, v.block(8, 63, 8));
        assertSame(Palette.AIR, v.block(8, 65, 8));
        // A cell deep in solid stone is not a floor, yet blockKnown still reports it as solid.
        assertSame(Palette.SOLID, v.blockKnown(8, 20, 8), "deep stone is a recorded wall");
        // x 200 lies outside the loaded chunks.
        assertSame(Palette.UNKNOWN, v.block(200, 64, 8));

        // The chunk is scanned before the change and again after, and stampColumnsFrom then
        // carries the old stamps over. Only the changed column (9, 9) gets a new stamp.
        ChunkFloors before = w.chunk(0, 0);
        w.fill(9, 64, 9, 9, 64, 9, Palette.SOLID);
        ChunkFloors after = w.chunk(0, 0);
        after.stampColumnsFrom(before);
        assertNotEquals(before.columnStamp(9, 9), after.columnStamp(9, 9));
        assertEquals(before.columnStamp(8, 8), after.columnStamp(8, 8));
        assertEquals(1, after.count(9, 9));
        // Stone placed at y 64 leaves one floor in that column, at height 65.
        assertEquals(65f, after.h(after.index(9, 9, 0)));
    }

    @Test
    void goesAroundAWallAndTightens() {
        // The wall runs x 12, y 64..66, z -32..20, so the only way east passes north of z 20.
        World w = new World().fill(12, 64, -32, 12, 66, 20, Palette.SOLID);
        View v = w.view();
        PathSearch.Result r = search(v, new Graph(v, Costs.BARITONE), 16, 8);
        assertTrue(r.found);
        long end = r.path[r.path.length - 1];
        assertEquals(16, View.nodeX(end));
        assertEquals(8, View.nodeZ(end));
        int maxZ = Integer.MIN_VALUE;
        for (long k : r.path) {
            assertFalse(View.nodeX(k) == 12 && View.nodeZ(k) <= 20, "through the wall");
            maxZ = Math.max(maxZ, View.nodeZ(k));
        }
        assertTrue(maxZ > 20);
        // The search tree records its nodes in non-decreasing birth order.
        for (int i = 1; i < r.tree.n; i++) assertTrue(r.tree.born[i] >= r.tree.born[i - 1]);

        Route route = new Tighten(v, Costs.BARITONE, 0.2, true).route(r, 16, 8);
        assertTrue(route.length < route.gridLength, "tightening straightens the grid path");
    }

    @Test
    void stepsUpAJumpAndDropsThree() {
        // Stone at y 64 from x 12 on is a one-block step, taken as a JUMP that ends at height 65.
        PathSearch.Result up = search(new World().fill(12, 64, -32, 47, 64, 47, Palette.SOLID), 16, 8);
        assertTrue(up.found && took(up, Route.JUMP));
        assertEquals(65.0, up.pathY[up.pathY.length - 1]);

        // Ground three blocks high for x up to 10 puts the start at 67, three above the open
        // floor.
        World ledge = new World().fill(-32, 64, -32, 10, 66, 47, Palette.SOLID);
        View v = ledge.view();
        PathSearch.Result down = PathSearch.find(new Graph(v, Costs.BARITONE), v.nodeAt(8, 67.0, 8), 16, 8, 200_000, false);
        assertTrue(down.found && took(down, Route.DROP));
    }

    @Test
    void aDropPastTheFallLimitNeedsFallDamageAllowed() {
        // Ground four high gives a fall from 68 to 64, beyond what the default costs allow.
        View v = new World().fill(-32, 64, -32, 10, 67, 47, Palette.SOLID).view();
        long start = v.nodeAt(8, 68.0, 8);
        assertFalse(PathSearch.find(new Graph(v, Costs.BARITONE), start, 16, 8, 200_000, false).found);
        Costs hurts = Costs.walking(20, 6, 0, 8, 20f);
        assertTrue(PathSearch.find(new Graph(v, hurts), start, 16, 8, 200_000, false).found);
        // Only the last argument differs from the costs above, and with 8 the same fall is
        // refused.
        Costs weak = Costs.walking(20, 6, 0, 8, 8f);
        assertFalse(PathSearch.find(new Graph(v, weak), start, 16, 8, 200_000, false).found, "min health kept");
    }

    @Test
    void swimsAcrossARiver() {
        // Water fills x 11..14 from y 58 to 63 along the whole world, so the only way to the goal
        // is to swim.
        PathSearch.Result r = search(new World().fill(11, 58, -32, 14, 63, 47, WATER), 16, 8);
        assertTrue(r.found);
        assertTrue(took(r, Route.WATER_IN) && took(r, Route.SWIM) && took(r, Route.WATER_OUT));
    }

    @Test
    void climbsALadderOntoAWall() {
        // A wall at x 12 rising to y 68 has a ladder on its west face at z 8. The goal (12, 8) is
        // on top of the wall, at height 69.
        World w = new World().fill(12, 64, -32, 12, 68, 47, Palette.SOLID).fill(11, 64, 8, 11, 68, 8, LADDER);
        PathSearch.Result r = search(w, 12, 8);
        assertTrue(r.found);
        assertTrue(took(r, Route.CLIMB_ON) && took(r, Route.CLIMB_UP) && took(r, Route.CLIMB_OFF));
        assertEquals(69.0, r.pathY[r.pathY.length - 1]);
    }

    @Test
    void opensADoorOnlyWithDoorsOn() {
        // A walled yard around the goal whose one way in is a closed door.
        World w = new World().fill(12, 64, 4, 20, 66, 12, Palette.SOLID).fill(13, 64, 5, 19, 66, 11, Palette.AIR)
            .fill(12, 64, 8, 12, 65, 8, DOOR);
        View v = w.view();
        Graph shut = new Graph(v, Costs.BARITONE);
        shut.doors = false;
        PathSearch.Result r = search(v, shut, 16, 8);
        assertFalse(r.found);
        // Without doors there is no full path, and the search reports a partial result instead.
        assertTrue(r.partial);
        Graph open = new Graph(v, Costs.BARITONE);
        open.doors = true;
        r = search(v, open, 16, 8);
        assertTrue(r.found && took(r, Route.OPEN));
    }

    @Test
    void jumpsAParkourGapOnlyWithGaps() {
        // A trench of air at x 11..12 reaching down to y 40 is a two-block gap that can only be
        // crossed by leaping.
        View v = new World().fill(11, 40, -32, 12, 63, 47, Palette.AIR).view();
        Graph g = new Graph(v, Costs.BARITONE);
        assertFalse(search(v, g, 16, 8).found);
        g.gaps = true;
        PathSearch.Result r = search(v, g, 16, 8);
        assertTrue(r.found && took(r, Route.GAP));
    }

    @Test
    void endsAtAnExitWhenTheGoalIsUnknown() {
        PathSearch.Result r = search(new World(), 200, 8);
        assertTrue(r.viaExit && !r.found);
        // Goal x 200 is unloaded, so the path ends at x 47, the last loaded column.
        assertEquals(47, View.nodeX(r.path[r.path.length - 1]));
    }
}
