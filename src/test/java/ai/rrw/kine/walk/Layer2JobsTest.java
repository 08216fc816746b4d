/*
 * Drives whole walk jobs through Scenarios over the course that acrossGap scripts. The tests then
 * read either the last printed player line or the frame output. They check that layer 2 flies the
 * jump, that with no search time the walk holds at the edge even through a screen and a stop, and
 * that candidate runs are drawn only with the display on.
 */
package ai.rrw.kine.walk;

import static org.junit.jupiter.api.Assertions.*;

import ai.rrw.kine.Scenarios;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Layer 2 run from the mod's start: the jumps of a walk flown by its plan, and the candidate runs drawn. */
class Layer2JobsTest {
    @TempDir Path config;

    /** Sprint-jumping with parkour to 0 -20 across a gap {@code wide} blocks wide at z -9, a frame after 25 ticks. */
    static List<String> acrossGap(int wide, String... more) {
        // The first fill opens air from y 40 to 63 across z -8 - wide to -9, so wide 4 gives z
        // -12..-9. The second fill raises stone at y 64 over z -30..-16, a step up beyond the gap.
        List<String> l = WalkJobsTest.world("-40 40 " + (-8 - wide) + " 40 63 -9 air", "-40 64 -30 40 64 -16 stone");
        l.addAll(List.of("set walkGait sprintJump", "set walkParkour on"));
        l.addAll(List.of(more));
        WalkJobsTest.go(l, 0, -20);
        // The echoed commands let tests split the output, and the two player prints give a mid-run
        // position and the final one.
        l.addAll(List.of("until walk.Walk etaShowing", "tick 25 5", "frame", "print player", "tick 100 5", "print player"));
        return l;
    }

    @Test
    void aFourBlockGapAndTheStepUpAreFlown() throws Exception {
        String out = Scenarios.run(config, acrossGap(4).toArray(new String[0]));
        // y 65.000 is standing on the raised stone, and z -19 or -20 is at the goal.
        assertTrue(out.contains("[actionbar] Walk: arrived") && out.matches("(?s).*pos 0\\.\\d+ 65\\.000 -(19|20)\\..*"), out);
    }

    @Test
    void theGapIsFlownFromARunUpThatComesToItJustLandedFromAHop() throws Exception {
        String out = Scenarios.run(config, acrossGap(4, "player 0.5 64 -2.5").toArray(new String[0]));
        assertTrue(out.contains("[actionbar] Walk: arrived") && out.matches("(?s).*pos 0\\.\\d+ 65\\.000 -(19|20)\\..*"), out);
    }

    @Test
    void aGapLayer2RefusesIsNotLeapt() throws Exception {
        // no search time: layer 2 refuses the jump, and the walk holds back at the edge
        String out = Scenarios.run(java.util.Map.of("KINE_LAYER2_MS", "0"), config, acrossGap(4).toArray(new String[0]));
        // Only the last player line counts. At y 64 and z -8.x the body is still on the near
        // floor, since the gap begins at z -9.
        assertTrue(out.substring(out.lastIndexOf("[player]")).contains(" 64.000 -8."), out);
    }

    @Test
    void aWalkStoppedWhileHeldCrouchingAtAnEdgeLeavesTheBodyOnIt() throws Exception {
        List<String> l = acrossGap(4);
        l.addAll(List.of("set walkPathfinder off", "tick 20 5", "print player"));
        String out = Scenarios.run(java.util.Map.of("KINE_LAYER2_MS", "0"), config, l.toArray(new String[0]));
        // The body must still be on the edge at z -7 or -8, and must not be left crouching.
        assertTrue(out.substring(out.lastIndexOf("[player]")).matches("(?s).* 64\\.000 -[78]\\..*crouching false.*"), out);
    }

    @Test
    void aBodyHeldAtAnEdgeStandsStillThereThroughAScreenAndAStop() throws Exception {
        List<String> l = acrossGap(4);
        l.addAll(List.of("key k press", "tick", "click 350 6", "click 50 24", "type escape", "tick 20 5", "print player"));
        String out = Scenarios.run(java.util.Map.of("KINE_LAYER2_MS", "0"), config, l.toArray(new String[0]));
        // A health of 20.0 shows the body never fell while the screen was open and after the stop.
        assertTrue(out.substring(out.lastIndexOf("[player]")).matches("(?s).* 64\\.000 -[78]\\..*health 20\\.0.*"), out);
    }

    @Test
    void theCandidateRunsAreDrawnAndFadeOnlyWithTheDisplayOn() throws Exception {
        // With wide 2 the gap covers z -10..-9, and the first walk runs with the display off.
        List<String> l = acrossGap(2, "set walkLayer2Display off");
        // The second walk starts from the origin again, now with the display on, toward z -21.
        l.addAll(List.of("set walkLayer2Display on", "player 0.5 64 0.5", "tick"));
        WalkJobsTest.go(l, 0, -21);
        l.addAll(List.of("until walk.Walk etaShowing", "tick 25 5", "frame", "tick 100 5", "tick 30 50", "frame"));
        String out = Scenarios.run(config, l.toArray(new String[0]));
        // The output is split at the echoed command, so this slice holds only the first walk.
        String off = out.substring(0, out.indexOf("set walkLayer2Display on"));
        assertTrue(off.contains("[actionbar] Walk: arrived") && !off.contains("layer 2 runs"), off);
        // The window runs from the second frame to the third, which is where the second walk's
        // runs must be drawn.
        String on = out.substring(out.indexOf("[frame] 2"), out.indexOf("[frame] 3"));
        // The captured group describes the drawn lines precisely enough that the same text later
        // can only mean the same drawing.
        var runs = java.util.regex.Pattern.compile("layer 2 runs: .*\\n.*walk_lines_through: (\\d+ lines from vertex 0 of \\d+)").matcher(on);
        assertTrue(runs.find(), on);
        // After the third frame the same description must not occur, which shows the runs have
        // faded.
        assertFalse(out.substring(out.indexOf("[frame] 3")).contains(runs.group(1)), "faded: " + out);
    }
}
