/*
 * Drives Scenarios.run with scripts and checks the log for the heading arc and the nav readouts:
 * COORD, AP, DIST and ETA, and the durability warning. Targets are set through the menu opened
 * with k, by clicking and typing into it, before each frame is drawn.
 */
package ai.rrw.kine.hud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.rrw.kine.Scenarios;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The heading arc and the nav readouts drawn in the stand-in host's frames. */
class NavHudTest {
    @TempDir Path config;

    @Test
    void theHeadingArcCentresTheHeadingAndPinsTheSelectedOneAtItsEnd() throws Exception {
        // The player faces yaw 180, which is north, so N is expected at the arc's centre.
        String out = Scenarios.run(config, "start", "fill -8 63 -8 8 63 8 stone", "player 0.5 64 0.5 180 0",
                "set displayHeadingArc always", "key k press", "tick", "click 350 6", "click 150 24",
                "drag 213 105 253 105", "type escape", "frame");
        assertTrue(out.contains("text \"N\" at 210,28") && out.contains("text \"3\" at 229,30")
                && out.contains("text \"33\" at 188,30") && out.contains("text \"000\" at 204,6"), out);
        // East is 90 off: the marker sits at the arc's right end, 60 off (24° of arc).
        assertTrue(out.contains("fill 254,28 to 255,29 #FF44FF44"), out);
    }

    @Test
    void aManagedTargetBeyondTheRangeShowsDistEtaAndInsufficientDurability() throws Exception {
        // The elytra is equipped with extra arguments, and the typed target is 3000, 0.
        String out = Scenarios.run(config, "start", "fill -30 63 -30 3200 63 200 stone", "player 0.5 64 0.5",
                "equip chest elytra 1 80", "tick 20", "player 0.5 150 0.5", "key k press", "tick", "click 350 6",
                "click 300 24", "click 130 70", "type 3", "type 0", "type 0", "type 0", "type tab", "type 0", "type enter",
                "type escape", "key space down", "tick", "key space up", "tick 100", "frame");
        assertTrue(out.contains("text \"COORD 3000 0\" at 177,23") && out.contains("text \"AP\" at 313,23 #FF44FF44"), out);
        // DIST 2.9k is shown after 100 ticks of glide toward a target 3000 blocks east.
        assertTrue(out.contains("text \"DIST 2.9k    ETA 2:49\" at 150,34"), out);
        assertTrue(out.contains("text \"INSUFFICIENT DURABILITY\" at 144,45 #FFFF3030"), out);
    }

    @Test
    void theEtaFollowsANewTarget() throws Exception {
        // The first target, typed as 0 and 500, is changed after 60 ticks: three backspaces clear
        // the z field and 250 is typed in its place.
        String out = Scenarios.run(config, "start", "fill -30 63 -30 30 63 600 stone", "player 0.5 64 0.5",
                "equip chest elytra", "tick 20", "player 0.5 150 0.5", "key k press", "tick", "click 350 6", "click 300 24",
                "click 130 70", "type 0", "type tab", "type 5", "type 0", "type 0", "type enter", "type escape",
                "key space down", "tick", "key space up", "tick 60", "frame", "key k press", "tick", "click 350 6",
                "click 130 70", "type tab", "type backspace", "type backspace", "type backspace", "type 2", "type 5", "type 0",
                "type enter", "type escape", "tick", "frame");
        // Half the distance, half the time at the glide's speed: no easing from the old target's ETA.
        assertTrue(out.matches("(?s).*text \"DIST 4\\d\\d    ETA 0:4\\d\".*text \"DIST 2\\d\\d    ETA 0:[12]\\d\".*"), out);
    }
}
