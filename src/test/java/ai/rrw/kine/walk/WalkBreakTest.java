/*
 * Builds command scripts as string lists and runs them through Scenarios.run, which returns the
 * run's log as text. The asserts then look in that log for tagged lines such as [break], [attack]
 * and [actionbar]. walls lays out the world and turns walkBreak on, WalkJobsTest.go types a goal,
 * and walkTo here adds the wait, the ticks and a player print. Commands run in list order, so a
 * set, give or fill only affects the walks typed after it.
 */
package ai.rrw.kine.walk;

import static org.junit.jupiter.api.Assertions.*;

import ai.rrw.kine.Scenarios;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The break leg run from the mod's start: walks through walls plugged with blocks. */
class WalkBreakTest {
    /**
     * JUnit gives each test method a fresh directory, which is passed to Scenarios.run as the
     * config path, so each run starts from an empty directory.
     */
    @TempDir Path config;

    /** Bedrock walls across the world at x 8 and 24 with a hole each at z 0, plugged as given; stone below. */
    static List<String> walls(String... plugs) {
        // The stone from y 50 to 63 is the floor, so the player at y 64 stands on it. Each wall is
        // two blocks thick and rises to 66, and its hole at z 0 spans y 64 and 65, the height of a
        // player.
        List<String> l = new ArrayList<>(List.of("start", "fill -40 50 -40 40 63 40 stone", "fill 8 50 -40 9 66 40 bedrock",
            "fill 24 50 -40 25 66 40 bedrock", "fill 8 64 0 9 65 0 air", "fill 24 64 0 25 65 0 air"));
        // Plugs are added after the air fills, so they close the holes again; for example 8 64 0 8
        // 64 0 obsidian fills only the lower block of the first hole's near column.
        for (String p : plugs) l.add("fill " + p);
        l.addAll(List.of("player 0.5 64 0.5", "settle 0 0", "set walkBreak on", "key k press", "tick", "click 350 6",
            "click 300 24", "type escape"));
        return l;
    }

    static void walkTo(List<String> l, int x, int z, String until) {
        WalkJobsTest.go(l, x, z);
        l.addAll(List.of("until walk.Walk " + until, "tick 150 5", "print player"));
    }

    @Test
    void aSealedWayIsBrokenThroughWaitingOutAFightAndAPlugNoToolBreaksStopsTheWalk() throws Exception {
        // The second wall is blocked by stone at 24 64, 24 65 and 25 65, which is why three stone
        // breaks are expected there; 25 64 stays open.
        List<String> l = walls("8 64 0 8 64 0 obsidian", "24 64 0 24 65 0 stone", "25 65 0 25 65 0 stone");
        l.addAll(List.of("give 0 diamond_pickaxe", "set walkBreakAutoTool off", "set killAura on"));
        WalkJobsTest.go(l, 16, 0);
        l.addAll(List.of("until walk.Walk etaShowing", "tick 60 5", "spawn zombie 5.5 64 2.5", "tick 400 5"));
        walkTo(l, 32, 0, "etaShowing");
        l.addAll(List.of("fill 24 64 0 25 65 0 obsidian", "player 16.5 64 0.5", "give 0 iron_pickaxe"));
        walkTo(l, 33, 0, "showing");
        String out = Scenarios.run(config, l.toArray(new String[0]));
        assertTrue(out.contains("[break] obsidian at 8 64 0"), out);
        // The assert above must pass first: if the break were missing, indexOf would give -1 and
        // substring would throw instead of failing the assertion.
        String fight = out.substring(out.indexOf("[cmd] spawn zombie"), out.indexOf("[break] obsidian at 8 64 0"));
        assertTrue(fight.contains("[attack] zombie") && fight.contains("Kine break: on again after"), "it waits: " + fight);
        assertTrue(out.contains("[break] stone at 24 65 0") && out.contains("[break] stone at 24 64 0")
            && out.contains("[break] stone at 25 65 0"), out);
        // There are two arrivals, at 16 0 and 32 0; the last walk, through the wall plugged again
        // with obsidian, must end in the cannot-reach message.
        assertEquals(2, WalkJobsTest.count(out, "[actionbar] Walk: arrived"), out);
        assertTrue(out.contains("[actionbar] Walk: cannot reach 33 0, even breaking blocks"), out);
    }

    @Test
    void aHoleOffTheLineIsBrokenThroughAtTheDefaultGait() throws Exception {
        List<String> l = WalkJobsTest.world("6 64 -40 7 67 40 bedrock", "6 64 3 7 65 3 stone");
        l.addAll(List.of("give 0 iron_pickaxe", "set walkBreak on"));
        walkTo(l, 12, 3, "etaShowing");
        String out = Scenarios.run(config, l.toArray(new String[0]));
        assertTrue(out.contains("[break] stone at 7 64 3") && out.contains("[actionbar] Walk: arrived"), out);
    }

    @Test
    void theBestToolIsTakenAndTheSlotGivenBack() throws Exception {
        List<String> l = walls("8 64 0 8 64 0 stone");
        l.addAll(List.of("give 3 iron_pickaxe", "give 20 diamond_pickaxe", "give 5 stone 10", "select 5"));
        walkTo(l, 16, 0, "etaShowing");
        l.add("print inventory");
        String out = Scenarios.run(config, l.toArray(new String[0]));
        assertTrue(out.contains("Kine break: bringing diamond_pickaxe from the inventory (slot 20)"), out);
        assertTrue(out.contains("[break] stone at 8 64 0"), out);
        assertTrue(out.endsWith("[inventory] selected 5\n") && out.contains("[actionbar] Walk: arrived"), out);
    }
}
