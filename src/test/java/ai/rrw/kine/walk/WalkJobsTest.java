/*
 * Collects the helpers the walk tests share, along with the tests of the walking pathfinder
 * itself. world lays a one-layer stone floor and adds the setup keys. go types a goal's x and z
 * into the navigation screen and closes it, and walkTo or failTo then wait on the walk's display
 * before ticking and printing the player. Scenarios.run plays the whole list in order and returns
 * the log, in which the asserts count or match lines such as [actionbar] Walk: arrived or pos x y
 * z. WalkBreakTest reuses go and count.
 */
package ai.rrw.kine.walk;

import static org.junit.jupiter.api.Assertions.*;

import ai.rrw.kine.Scenarios;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The walking pathfinder run from the mod's start: walks set on the navigation screen, and their displays. */
class WalkJobsTest {
    @TempDir Path config;

    /** A world of stone up to y 63, the player at the origin, and the table settled. */
    static List<String> world(String... fills) {
        // The floor is a single layer at y 63 from -40 to 40, so a player at y 64 stands on it and
        // any fill above that is an obstacle.
        List<String> l = new ArrayList<>(List.of("start", "fill -40 63 -40 40 63 40 stone"));
        for (String f : fills) l.add("fill " + f);
        l.addAll(List.of("player 0.5 64 0.5", "settle 0 0", "key k press", "tick", "click 350 6", "click 300 24", "type escape"));
        return l;
    }

    /** Types the MANAGED target on the navigation screen, closes it, and lets the walk run once it has a plan. */
    static void walkTo(List<String> l, int x, int z, int ticks) {
        go(l, x, z);
        // The caller's tick count runs only once the plan shows an ETA, and the print at the end
        // gives the asserts the final position.
        l.addAll(List.of("until walk.Walk etaShowing", "tick " + ticks + " 5", "print player"));
    }

    /** The same for a goal it cannot reach: it only says so. */
    static void failTo(List<String> l, int x, int z) {
        // This waits on showing rather than etaShowing and adds no ticks, since only the message
        // is awaited; the print still records where the player stopped.
        go(l, x, z);
        l.addAll(List.of("until walk.Walk showing", "print player"));
    }

    /** Sets the target on the navigation screen and closes it. */
    static void go(List<String> l, int x, int z) {
        l.addAll(List.of("key k press", "tick", "click 350 6", "click 130 70"));
        // Four backspaces clear at most four characters already in the field.
        for (int i = 0; i < 4; i++) l.add("type backspace");
        // Each character is typed as its own key: digits go by their one-character name and '-'
        // becomes minus, a name InputConstants knows, so -14 types minus, 1, 4.
        for (char c : String.valueOf(x).toCharArray()) l.add("type " + (c == '-' ? "minus" : c));
        // Tab moves on to the z field, which is cleared and typed the same way.
        l.add("type tab");
        for (int i = 0; i < 4; i++) l.add("type backspace");
        for (char c : String.valueOf(z).toCharArray()) l.add("type " + (c == '-' ? "minus" : c));
        l.addAll(List.of("type enter", "type escape", "tick"));
    }

    /**
     * A limit of -1 keeps trailing empty pieces, so a match at the very end still counts; for
     * example "a[x]b[x]" split on the quoted "[x]" gives a, b and an empty piece, which makes 3 -
     * 1 = 2, while without -1 it would give 1. Pattern.quote is needed because the markers contain
     * brackets.
     */
    static int count(String out, String s) { return out.split(java.util.regex.Pattern.quote(s), -1).length - 1; }

    @Test
    void walksAroundAWallUpStepsAcrossWaterThroughADoorAndStopsShortOfWhatItCannotReach() throws Exception {
        // Each leg meets one obstacle: a stone wall at x 4 across z -6 to 6; two stone steps at z
        // 10 to 14 whose top at y 65 puts the player at y 66; water from z 16 to 19; a hollow
        // stone room entered only through the oak door at 8 64 26; and a bedrock box whose hollow
        // inside holds 20 30, so that goal is sealed off.
        List<String> l = world("4 64 -6 4 66 6 stone", "6 64 10 10 64 14 stone", "6 65 12 10 65 14 stone",
            "-40 58 16 40 63 19 water", "4 64 26 12 66 34 stone", "5 64 27 11 66 33 air", "8 64 26 8 65 26 oak_door",
            "18 64 28 22 67 32 bedrock", "19 64 29 21 66 31 air");
        walkTo(l, 8, 0, 200);
        walkTo(l, 8, 13, 200);
        walkTo(l, 8, 22, 200);
        walkTo(l, 8, 30, 200);
        failTo(l, 20, 30);
        String out = Scenarios.run(config, l.toArray(new String[0]));
        // Four arrivals match the four walkTo legs; the failed fifth walk adds none.
        assertEquals(4, count(out, "[actionbar] Walk: arrived"), out);
        assertTrue(out.contains("pos 8.5") && out.contains("66.000 13.") && out.contains("64.000 22."), out);
        assertTrue(out.contains("[use] opened oak_door at 8 64 26"), out);
        assertTrue(out.contains("[actionbar] Walk: cannot reach 20 30"), out);
        // The print after the last arrival and the print after the failed walk both show z 30.
        assertEquals(2, count(out, "64.000 30."), "it stays where it stopped");
    }

    @Test
    void aSprintJumpingWalkThatArrivesStandsOnTheTargetColumn() throws Exception {
        List<String> l = world();
        walkTo(l, 6, 9, 100);
        String out = Scenarios.run(config, l.toArray(new String[0]));
        // The regex pins the final x to 6 and the final z to 9, at floor height 64.
        assertTrue(out.contains("[actionbar] Walk: arrived") && out.matches("(?s).*pos 6\\.\\d+ 64\\.000 9\\..*"), out);
    }

    @Test
    void theWalksOwnJumpLandsTheFourBlockGapItPlansWithFreeJumpsOff() throws Exception {
        String out = Scenarios.run(config, Layer2JobsTest.acrossGap(4, "set walkLayer2 off", "set walkFreeJumps off").toArray(new String[0]));
        assertTrue(out.contains("[actionbar] Walk: arrived") && !out.contains("[hurt]"), out);
    }

    @Test
    void noSprintHopOfTheWalkComesDownInTheGapAhead() throws Exception {
        // from here a hop would set off 3 blocks short of the take-off node and carry the body over the edge
        String out = Scenarios.run(config, Layer2JobsTest.acrossGap(4, "set walkLayer2 off", "player 0.5 64 2.4").toArray(new String[0]));
        assertTrue(out.contains("[actionbar] Walk: arrived") && !out.contains("[hurt]"), out);
    }

    @Test
    void noSprintHopOfTheWalkStartsWhereTheRouteTurnsOntoABridge() throws Exception {
        // the route crosses a pad at an angle and turns onto a bridge one block wide: a hop at the corner would fly across it
        List<String> l = new ArrayList<>(List.of("start", "fill -20 50 -20 20 50 20 stone", "fill -20 63 -10 -14 63 0 stone",
            "fill -20 63 0 9 63 0 stone", "player -16.5 64 -6.5", "settle -17 -7", "key k press", "tick", "click 350 6", "click 300 24", "type escape"));
        walkTo(l, 8, 0, 150);
        String out = Scenarios.run(config, l.toArray(new String[0]));
        assertTrue(out.contains("[actionbar] Walk: arrived") && !out.contains("[hurt]"), out);
    }

    @Test
    void aWallPutAcrossADirectLinePlansAgainAtOnce() throws Exception {
        List<String> l = world();
        go(l, 0, 16);
        // The wall goes in only four ticks after the plan shows. It runs across x -6 to 6 at z 8
        // and is three blocks high, cutting the straight line from the origin to 0 16.
        l.addAll(List.of("until walk.Walk etaShowing", "tick 4 5", "fill -6 64 8 6 66 8 stone", "tick 30 5"));
        String out = Scenarios.run(config, l.toArray(new String[0]));
        assertTrue(out.contains("plan 1: 2 nodes, direct") && out.substring(out.indexOf("[cmd] fill")).contains("plan 2:"), out);
    }

    @Test
    void aTakeoffDuringAWalkEndsItAndTheGlideIsLeftToNavigation() throws Exception {
        // The floor runs on along the takeoff's heading (+z) past all the guardian's projection reaches: no
        // chunk lies beyond a filled one, and an unloaded chunk reads as a wall to it.
        List<String> l = world("-40 63 41 40 63 300 stone");
        // go sets a far goal without waiting for a plan, so the takeoff key comes while the walk
        // is under way.
        l.addAll(List.of("equip chest elytra", "give 0 firework_rocket 16"));
        go(l, 30, 30);
        l.addAll(List.of("key g press", "tick 110", "print player"));
        String out = Scenarios.run(config, l.toArray(new String[0]));
        assertTrue(out.contains("Kine takeoff: cruise holds") && !out.contains("overridden") && out.contains("gliding true"), out);
    }

    @Test
    void theWalkOptionsActAsTheirNamesSay() throws Exception {
        // A room with an oak door tests the doors option. An air trench at z -10 and -9, from y 40
        // up through the floor, is a two-block gap that the walk is expected to cross only with
        // walkParkour on.
        List<String> l = world("4 64 20 12 66 28 stone", "5 64 21 11 66 27 air", "8 64 20 8 65 20 oak_door",
            "-40 40 -10 40 63 -9 air");
        // Gait walk and the camera lock are checked in the slice between the tick 40 and tick 110
        // commands: the print there must show the locked look and sprinting false.
        l.addAll(List.of("set walkGait walk", "set walkCameraLock on"));
        walkTo(l, 8, 8, 40);
        l.addAll(List.of("tick 110 5", "set walkOpenDoors off"));
        // With doors off the room behind the door cannot be reached, and no [use] may appear
        // anywhere in the log.
        failTo(l, 8, 24);
        l.addAll(List.of("set walkGait sprintJump", "player 0.5 64 0.5"));
        // Teleported back to the origin, the walk still cannot cross the trench with the
        // sprint-jump gait alone; turning parkour on then lets the walk to 0 -15 arrive.
        failTo(l, 0, -14);
        l.add("set walkParkour on");
        walkTo(l, 0, -15, 150);
        String out = Scenarios.run(config, l.toArray(new String[0]));
        assertTrue(out.contains("plan 1: 2 nodes, direct"), out);
        String walking = out.substring(out.indexOf("[cmd] tick 40 5"), out.indexOf("[cmd] tick 110 5"));
        assertTrue(walking.contains("look -45.0 15.0") && walking.contains("sprinting false"), walking);
        assertTrue(out.contains("[actionbar] Walk: cannot reach 8 24") && !out.contains("[use]"), out);
        assertTrue(out.contains("[actionbar] Walk: cannot reach 0 -14"), out);
        // The arrivals are at 8 8 and 0 -15; the two failed goals add none.
        assertEquals(2, count(out, "[actionbar] Walk: arrived"), out);
        // Either z -14 or z -15 at y 64 means the player came down on the far side of the trench,
        // not in it.
        assertTrue(out.contains("pos 0.500 64.000 -14.") || out.contains("pos 0.500 64.000 -15."), "over the gap without falling in: " + out);
    }

    @Test
    void theRouteRailsAndBeamAreDrawnWhileTheRouteDisplayIsOn() throws Exception {
        List<String> l = world("4 64 -6 4 66 6 stone");
        // A single tick after the plan leaves the route in place for the first frame.
        walkTo(l, 8, 0, 1);
        l.addAll(List.of("frame", "set walkPathDisplay off", "frame"));
        String out = Scenarios.run(config, l.toArray(new String[0]));
        String on = out.substring(out.indexOf("[frame] 1"), out.indexOf("[frame] 2"));
        assertTrue(on.contains("[upload] kine walk route") && on.contains("kine:pipeline/walk_lines:"), on);
        assertTrue(on.contains("kine:pipeline/walk_rails:"), "rails: " + on);
        // The counts come from RenderPass.drawIndexed's log, which prints the index count divided
        // by six: 1 quads is one draw of six indices.
        assertTrue(on.contains("see_through_quads: 1 quads") && on.contains("debug_quads: 2 quads"), "the beam: " + on);
        // Once the option is off, the second frame may hold no draw at all.
        assertFalse(out.substring(out.indexOf("[frame] 2")).contains("[draw]"), out);
    }

    @Test
    void theSearchIsReplayedRelaxedOrInDetail() throws Exception {
        List<String> l = world("4 64 -6 4 66 6 stone");
        l.add("set walkSearchDisplay on");
        walkTo(l, 8, 0, 1);
        l.add("frame");
        l.add("set walkSearchDetailed on");
        // This walk starts after walkSearchDetailed is on, so the tree is expected only from frame
        // 2 on.
        walkTo(l, 8, 2, 1);
        l.addAll(List.of("frame", "tick 10 50", "frame"));
        String out = Scenarios.run(config, l.toArray(new String[0]));
        String relaxed = out.substring(out.indexOf("[frame] 1"), out.indexOf("[frame] 2"));
        assertTrue(relaxed.contains("kine walk feeler") && relaxed.contains("kine walk tightening"), relaxed);
        assertFalse(relaxed.contains("kine walk tree"), relaxed);
        String detailed = out.substring(out.indexOf("[frame] 2"));
        assertTrue(detailed.contains("[upload] kine walk tree:") && detailed.contains("[upload] kine walk tree dim:"), detailed);
        // The first match is frame 2's line count and the next comes from the frame drawn after 10
        // more ticks, which must hold more lines.
        var grown = java.util.regex.Pattern.compile("walk_lines_strict: (\\d+) lines").matcher(detailed);
        assertTrue(grown.find());
        int first = Integer.parseInt(grown.group(1));
        assertTrue(grown.find() && Integer.parseInt(grown.group(1)) > first, "the tree grows: " + detailed);
    }

    @Test
    void walkReadoutsShowTheDestinationDistanceAndEtaInBlue() throws Exception {
        List<String> l = world();
        go(l, 20, 0);
        l.addAll(List.of("until walk.Walk etaShowing", "tick 5 5", "frame", "set walkReadouts off", "frame"));
        String out = Scenarios.run(config, l.toArray(String[]::new));
        // Readouts go off before the second frame, so the COORD text must appear exactly once.
        assertEquals(1, count(out, "text \"COORD 20"), out);
        assertTrue(out.matches("(?s).*text \"DIST \\d+\\.?\\d* +ETA [0-9:]+\" at \\d+,\\d+ #FF3CE6FF.*"), out);
    }

    @Test
    void theProfilerReportsTheSearchesOnlyWhenAskedFor() throws Exception {
        List<String> l = world("4 64 -6 4 66 6 stone");
        walkTo(l, 8, 0, 1);
        String[] lines = l.toArray(String[]::new);
        // The same script runs twice, once with KINE_PROFILE set to 1 in the map and once without
        // it; only the first log may hold the profile line.
        assertTrue(Scenarios.run(java.util.Map.of("KINE_PROFILE", "1"), config, lines)
            .matches("(?s).*Kine walk profile: path search n=\\d+ ms=\\d+.*"));
        assertFalse(Scenarios.run(config, lines).contains("Kine walk profile"));
    }
}
