/*
 * Runs Planner.plan over PathSearchTest's world, through a BlockLayer that maps block ids to
 * BreakFacts. The tests check when a plan walks straight, when it searches, and when it breaks a
 * way through. Breaks is also called directly on small lambda worlds to check which cells a move
 * opens and in what order.
 */
package ai.rrw.kine.walk;

import static org.junit.jupiter.api.Assertions.*;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Plans over the test world of {@link PathSearchTest}: straight lines, searches and break runs. */
class PlannerTest {
    static final Kind BEDROCK = Palette.add("test bedrock", List.of(new double[]{0, 0, 0, 1, 1, 1}), 0.6f, 1f, 0);
    static final BreakFacts AIR = new BreakFacts(0, "air", 0, false, 0, true, null),
        STONE = new BreakFacts(1, "stone", 1.5f, true, 0, false, null),
        HARD = new BreakFacts(2, "bedrock", -1, false, 0, false, null),
        WATER = new BreakFacts(3, "water", 100, false, BreakFacts.FLUID, false, null);
    /**
     * A single hand tool is the only way to break blocks.
     */
    static final Miner HAND = new Miner(List.of(new Miner.Tool(0, "hand", 0, 0, Integer.MAX_VALUE, 0, false, null)),
        Mining.Player.PLAIN);

    static Planner.Plan plan(PathSearchTest.World w, boolean direct, boolean breaking) {
        Long2ObjectOpenHashMap<ChunkFloors> m = new Long2ObjectOpenHashMap<>();
        for (int cx = -2; cx <= 2; cx++) for (int cz = -2; cz <= 2; cz++) m.put(View.key(cx, cz), w.chunk(cx, cz));
        // Outside x and z -32..47 and y 0..95 the layer returns null. Every id other than air,
        // bedrock and water reads as STONE, including ladders and doors.
        BlockLayer layer = (x, y, z) -> {
            if (x < -32 || x > 47 || z < -32 || z > 47 || y < 0 || y >= 96) return null;
            int id = w.id(x, y, z);
            return id == Palette.AIR.id ? AIR : id == BEDROCK.id ? HARD : id == PathSearchTest.WATER.id ? WATER : STONE;
        };
        Planner.Ask a = new Planner.Ask();
        a.view = new View(m, layer);
        a.x = 8.5; a.y = 64; a.z = 8.5;
        a.goalX = 16; a.goalZ = 8;
        a.costs = Costs.BARITONE;
        // One flag sets both canSprint and direct.
        a.canSprint = a.direct = direct;
        // A null miner means plans may not break blocks, which is why the walled world is
        // unreachable without one.
        a.miner = breaking ? HAND : null;
        return Planner.plan(a);
    }

    /** A wall across the whole world, 3 high at x 12. */
    static PathSearchTest.World walled() { return new PathSearchTest.World().fill(12, 64, -32, 12, 66, 47, Palette.SOLID); }

    @Test
    void aClearLineIsWalkedDirectlyAndAWallIsSearchedAround() {
        Planner.Plan p = plan(new PathSearchTest.World(), true, false);
        assertTrue(p.direct && p.result.found);
        // A clear line gives a path of only two nodes, from the start to the goal.
        assertEquals(2, p.result.path.length);
        // This wall spans only z -10..20, which leaves a way around it.
        Planner.Plan q = plan(new PathSearchTest.World().fill(12, 64, -10, 12, 66, 20, Palette.SOLID), true, false);
        assertFalse(q.direct);
        assertTrue(q.result.found && q.result.path.length > 8);
        assertTrue(q.profile.total > 0 && q.route.n >= 2);
    }

    @Test
    void aSealedWayIsBrokenThroughOnlyWhenBreakingIsAllowed() {
        assertTrue(plan(walled(), false, false).unreachable());
        // a hole in the wall at z 8, plugged at head height
        Planner.Plan p = plan(walled().fill(12, 64, 8, 12, 64, 8, Palette.AIR), false, true);
        assertFalse(p.unreachable());
        Planner.BreakRun run = p.breaks;
        assertEquals(11, View.nodeX(run.from[0]));
        assertEquals(64.0, p.result.pathY[p.result.pathY.length - 1]);
        assertEquals(Breaks.LEVEL, run.kind(0));
        // {1, 0} is the +x step through the wall.
        assertArrayEquals(new int[]{1, 0}, run.dir(0));
        assertArrayEquals(new long[]{Breaks.cell(12, 65, 8)}, run.allCells());
        assertEquals(0, run.cells[run.n - 1].length, "the run ends one step past the wall");
        // The profile's total must also include the walking, not only the ticks spent breaking.
        assertTrue(p.profile.total > run.ticks());
    }

    @Test
    void unbreakableBlocksStopTheRunAndFluidsAreNeverOpened() {
        // A bedrock wall from y 0 to 66 stops every run even when breaking is allowed.
        assertTrue(plan(new PathSearchTest.World().fill(12, 0, -32, 12, 66, 47, BEDROCK), false, true).unreachable());
        // Stone covers y ≤ 63 and (1, 65), and water sits at (2, 65). A level move to x 1 must
        // open (1, 65), next to the water.
        Breaks b = new Breaks((x, y, z) -> y <= 63 || (x == 1 && y == 65) ? STONE : x == 2 && y == 65 ? WATER : AIR,
            HAND, Costs.BARITONE);
        assertTrue(Double.isNaN(b.move(Breaks.LEVEL, 0, 64, 0, 1, 0)), "water would flow in");
        assertFalse(Double.isNaN(b.move(Breaks.LEVEL, 0, 64, 0, -1, 0)));
    }

    @Test
    void aStepUpBreaksTheCellOverTheHeadFirst() {
        // Stone fills x 1 up to y 65 with a ceiling at y 66 everywhere. Stepping up from (0, 64,
        // 0) opens the cell above the head first, then the next column top-down.
        Breaks b = new Breaks((x, y, z) -> y <= 63 || (x == 1 && y <= 65) || y == 66 ? STONE : AIR, HAND, Costs.BARITONE);
        assertFalse(Double.isNaN(b.move(Breaks.UP, 0, 64, 0, 1, 0)));
        assertArrayEquals(new long[]{Breaks.cell(0, 66, 0), Breaks.cell(1, 66, 0), Breaks.cell(1, 65, 0)},
            b.cells.toLongArray());
        // The y coordinate survives packing even when negative.
        assertEquals(-3, Breaks.cellY(Breaks.cell(-5, -3, 7)));
    }
}
