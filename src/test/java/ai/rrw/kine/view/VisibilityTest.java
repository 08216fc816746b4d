/*
 * Runs scripted sessions through Scenarios and counts tagged output lines to check the visibility
 * settings. Each test draws a frame with a setting off, turns it on and draws again, so the counts
 * tell the two states apart.
 */
package ai.rrw.kine.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.rrw.kine.Scenarios;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The visibility options, each on and off in the stand-in host's frames. */
class VisibilityTest {
    @TempDir Path config;

    /**
     * Counts non-overlapping occurrences. The limit -1 keeps trailing empty pieces, so a match at
     * the very end still counts, and Pattern.quote is needed because the tags contain brackets.
     */
    private static int count(String out, String s) {
        return out.split(java.util.regex.Pattern.quote(s), -1).length - 1;
    }

    @Test
    void fullbrightDrawsADarkRoomAtFullLight() throws Exception {
        // A stone shell 7x7x5 is hollowed 5x3x5, which shuts the player in the dark at light level
        // 0.
        String out = Scenarios.run(config, "start", "fill -3 63 -3 3 67 3 stone", "fill -2 64 -2 2 66 2 air",
                "player 0 64 0", "frame", "set fullbright on", "frame");
        // Each brightness must appear exactly once: 0.00 on the first frame and 1.00 on the frame
        // after the setting.
        assertEquals(1, count(out, "[light] level 0 drawn at 0.00"), out);
        assertEquals(1, count(out, "[light] level 0 drawn at 1.00"), out);
    }

    @Test
    void freecamFliesTheCameraWhileThePlayerStandsStill() throws Exception {
        // With freecam on, w is held for five ticks and space for two, which must move only the
        // camera.
        String out = Scenarios.run(config, "start", "fill -9 63 -9 9 63 9 stone", "player 0 64 0", "set freecam on",
                "key w down", "tick 5", "key w up", "key space down", "tick 2", "key space up", "frame", "print player",
                "set freecam off", "tick", "frame");
        // The camera has moved forward to z 2.50 and up, while the player's line below is still at
        // its start.
        assertTrue(out.contains("[camera] 0.00 66.03 2.50"), out);
        assertTrue(out.contains("[player] pos 0.000 64.000 0.000"), out);
        // After freecam is off the camera is back over the player, 1.53 above its feet.
        assertTrue(out.contains("[camera] 0.00 65.53 0.00"), out);
    }

    @Test
    void fogOfASwitchedOffKindIsCleared() throws Exception {
        // A pool of water 5x3x5 surrounds the player. The player is then lifted out of the water
        // to y 67, and finally the dimension is switched to the nether.
        String out = Scenarios.run(config, "start", "fill -3 63 -3 3 63 3 stone", "fill -2 64 -2 2 66 2 water",
                "player 0 64 0", "frame", "set noWaterFog on", "frame", "player 0 67 0", "frame",
                "dimension nether", "frame", "set noNetherFog on", "frame");
        assertTrue(out.contains("[fog] water: environmental -8.0 to 96.0, sky 96.0"), out);
        // With noWaterFog on, the environmental range reads none and the sky and cloud distances
        // widen.
        assertTrue(out.contains("[fog] water: environmental none to none, sky 192.0, cloud 192.0"), out);
        // Out of the water the distance fog stays, and the nether's until its own switch.
        assertTrue(out.contains("[fog] distance: environmental 144.0 to 192.0"), out);
        // Both nether lines are required, one before its switch and one after.
        assertTrue(out.contains("[fog] nether: environmental 9.6 to 96.0") && out.contains("[fog] nether: environmental none"), out);
    }

    @Test
    void darknessAndBlindnessNoLongerDarkenTheView() throws Exception {
        String out = Scenarios.run(config, "start", "fill -3 63 -3 3 63 3 stone", "player 0 64 0",
                "effect darkness 10", "frame", "set noDarkness on", "frame",
                "effect blindness 10", "frame", "set noBlindness on", "frame");
        assertTrue(out.contains("[fog] darkness: environmental 0.0 to 15.0"), out);
        // Only the darkness frame draws level 15 at 0.40. The other three frames draw it at 1.00:
        // the one with noDarkness and both blindness frames.
        assertEquals(1, count(out, "[light] level 15 drawn at 0.40"), out);
        assertEquals(3, count(out, "[light] level 15 drawn at 1.00"), out);
        assertEquals(1, count(out, "[fog] blindness: environmental 0.0 to 5.0"), out);
        // The distance fog shows on the two frames whose effect is switched off: after noDarkness
        // and after noBlindness.
        assertEquals(2, count(out, "[fog] distance: environmental 144.0 to 192.0"), out);
    }

    @Test
    void pumpkinFrostAndPortalOverlaysHideWithTheirSettings() throws Exception {
        String out = Scenarios.run(config, "start", "fill -3 63 -3 3 63 3 stone", "player 0 64 0",
                "equip head carved_pumpkin", "frame", "set noPumpkinOverlay on", "frame", "equip head air",
                "fill 0 64 0 0 65 0 nether_portal", "frame", "set noPortalOverlay on", "frame",
                "fill 0 64 0 0 65 0 powder_snow", "frame", "set noFrostOverlay on", "frame");
        // Each overlay is traced once, on the frame before its setting, and is gone on the frame
        // after.
        assertEquals(1, count(out, "[overlay] pumpkin (extractPumpkinOverlay)"), out);
        assertEquals(1, count(out, "[overlay] portal (extractPortalOverlay)"), out);
        assertEquals(1, count(out, "[overlay] frost (extractFrostOverlay)"), out);
    }
}
