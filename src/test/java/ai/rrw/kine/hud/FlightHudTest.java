/*
 * Drives Scenarios.run with command scripts and checks the text log of draw calls it returns, for
 * the flight displays: altitude, fuel, path vector, flight profile, ribbon, range and endurance,
 * nav beam, director bars and the TOO LOW warning. Each test searches the log with contains,
 * occurrence counts or regular expressions. GLIDE is the shared opening that sets up a glide, and
 * run appends a test's own commands to it.
 */
package ai.rrw.kine.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.rrw.kine.Scenarios;

import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The flight displays drawn in the stand-in host's frames. */
class FlightHudTest {
    /**
     * JUnit gives each test a fresh directory, so settings a script changes do not carry into the
     * next test.
     */
    @TempDir Path config;

    /** Gliding off looking 45° down at stone, 86 blocks short of the spot the look meets. */
    private static final String[] GLIDE = {"start", "fill -150 63 -150 150 63 1500 stone", "player 0.5 150 0.5 0 45",
            "equip chest elytra", "key space down", "tick", "key space up", "tick 3"};

    private static String run(Path config, String[] first, String... more) throws Exception {
        // copyOf pads the array with nulls to the combined length, and arraycopy then fills that
        // tail with more.
        String[] l = java.util.Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, l, first.length, more.length);
        return Scenarios.run(config, l);
    }

    private static int count(String out, String s) {
        // Pattern.quote matches s literally. The -1 limit keeps trailing empty parts, so a match
        // at the very end still counts: "a,b," split on "," gives 3 parts, which is 2 matches.
        return out.split(Pattern.quote(s), -1).length - 1;
    }

    @Test
    void altitudePathVectorFuelProfileAndRibbonShowInFlightAsTheirModesSay() throws Exception {
        // The first frame has every display on. The settings after it turn them all off for the
        // second frame, which the count of 1 for each then checks.
        String out = run(config, GLIDE, "equip offhand firework_rocket 2", "give 3 firework_rocket 3",
                "set displayFlightPathVector always", "frame", "set displayAltitude off", "set displayFlightPathVector off",
                "set displayFireworkFuel off", "set displayFlightProfile off", "set flightRibbon off", "frame");
        // ALT 150 matches the player's start height of y 150.
        assertTrue(out.contains("text \"ALT 150\" at 313,116") && out.contains("text \"FW 5 0:05\" at 186,180"), out);
        // The path vector: the glide sinks less steeply than the look, so the ring sits above the centre.
        assertTrue(out.contains("outline 211,254 size 7x7 #FF44FF44"), out);
        // The landing onto the marked spot, with the spot's top as the line at the bottom of the box.
        assertTrue(out.contains("outline 8,95 size 100x50") && out.contains("fill 9,143 to 107,144 #FF808080"), out);
        // The ribbon ends where the held look meets the ground, 140 ticks on.
        assertEquals(1, count(out, "debug_quads: 35 quads from vertex 0 of 140"), out);
        // Each once: the second frame has them off.
        assertEquals("1 1 1 1 1", count(out, "\"ALT ") + " " + count(out, "\"FW ") + " " + count(out, "size 7x7") + " "
                + count(out, "size 100x50") + " " + count(out, "debug_quads"), out);
    }

    @Test
    void rangeAndEnduranceCountTheSparesAndKeepALandingsReserve() throws Exception {
        // The first frame is taken standing on the floor at y 64, and the second after a 40-tick
        // glide from y 150.
        String out = Scenarios.run(config, "start", "fill -8 63 -8 8 63 300 stone", "player 0.5 64 0.5",
                "equip chest elytra", "give 20 elytra 1 30", "tick", "frame", "player 0.5 150 0.5", "tick",
                "key space down", "tick", "key space up", "tick 40", "frame");
        // 429 + 27 usable points, one held for a landing from the ground.
        assertTrue(out.contains("text \"RNG --\" at 122,180") && out.contains("text \"END 7:35\" at 256,180"), out);
        // Two seconds of glide wore two points, and a landing from 80 up holds 17; the range flies the rest.
        assertTrue(Pattern.compile("text \"RNG [\\d.]+k?\" at 122,180").matcher(out).find() && out.contains("\"END 7:17\""), out);
    }

    @Test
    void theNavBeamStandsOverTheLandingSpot() throws Exception {
        // Left-click is pressed during the glide, followed by 20 ticks before the frame is drawn.
        String out = run(config, GLIDE, "key mouse.left press", "tick 20", "frame");
        // Body and core strips, then the outline of the block's top face; depth only for the core and outline.
        assertTrue(out.contains("see_through_quads: 6 quads from vertex 0 of 24"), out);
        assertTrue(out.contains("debug_quads: 6 quads from vertex 0 of 24"), out);
        assertTrue(out.contains("water_mask: 10 quads from vertex 0 of 40"), out);
    }

    @Test
    void directorBarsLeadTheTurnAndTooLowWarnsUnderTheFloor() throws Exception {
        // The clicks and drag in the menu opened with k set the heading before the glide starts,
        // and the second frame comes 100 ticks into the glide.
        String out = Scenarios.run(config, "start", "fill -30 63 -20 700 63 200 stone", "fill 300 64 -20 330 140 20 stone",
                "player 0.5 64 0.5", "equip chest elytra", "tick 20", "player 0.5 150 0.5", "key k press", "tick",
                "click 350 6", "click 150 24", "drag 213 105 253 105", "type escape", "key space down", "tick",
                "key space up", "tick", "frame", "tick 100", "frame");
        // Heading east from south: the yaw bar pinned 60 left; the dive's pitch pinned 60 down.
        assertTrue(out.contains("fill 153,100 to 154,141 #FFFF44FF") && out.contains("fill 193,180 to 234,181 #FFFF44FF"), out);
        // The plateau puts the floor at 181, with no rockets for the climb.
        assertTrue(out.indexOf("text \"TOO LOW\" at 192,80") > out.indexOf("[frame] 2"), out);
        // Checks that TOO LOW is absent from everything logged before the second frame's marker.
        assertFalse(out.substring(0, out.indexOf("[frame] 2")).contains("TOO LOW"), out);
    }
}
