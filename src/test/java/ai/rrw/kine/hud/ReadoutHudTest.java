/*
 * Drives Scenarios.run with scripts and checks the log for the plain readouts: mob health and
 * names, height above ground, speed and ground speed, and mining progress. Each test compares
 * frames drawn before and after a setting or position changes.
 */
package ai.rrw.kine.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.rrw.kine.Scenarios;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plain HUD readouts drawn in the stand-in host's frames. */
class ReadoutHudTest {
    @TempDir Path config;

    @Test
    void mobHealthAndNameShowWithin30Blocks() throws Exception {
        String out = Scenarios.run(config, "start", "fill -3 63 -3 3 63 40 stone", "player 0 64 0",
                "spawn zombie 0 64 5", "set displayMobNames on", "frame", "spawn zombie 0 64 35", "frame");
        // The first frame shows the zombie 5 away, and the second still shows only it, since the
        // one at 35 is past 30. That makes two health texts.
        assertEquals(2, out.split("text \"20 / 20\"", -1).length - 1, out);
        assertTrue(out.contains("text \"zombie\""), out);
    }

    @Test
    void heightAboveGroundShowsOverStone() throws Exception {
        String out = Scenarios.run(config, "start", "fill -3 63 -3 3 63 3 stone", "player 0 67 0",
                "set displayHeightAboveGround always", "tick", "frame", "set displayHeightAboveGround off", "frame");
        // At y 67 over a floor topped at 64 the height reads 3. The frame with the setting off
        // adds no second match.
        assertEquals(1, out.split("text \"3\" at 210,190 #FFFFC400", -1).length - 1, out);
    }

    @Test
    void speedAndGroundSpeedFollowTheirShowModes() throws Exception {
        String out = Scenarios.run(config, "start", "fill -9 63 -9 9 63 30 stone", "player 0 64 0",
                "key w down", "tick 20", "frame", "set displaySpeed always", "set displayGroundSpeed always", "frame",
                "key w up", "player 0 80 0", "tick 10", "frame");
        assertTrue(out.contains("text \"SPD 4.3\" at 122,190") && out.contains("text \"GS 4.3\" at 268,190"), out);
        // After a teleport to y 80 and 10 ticks of falling, the speed is all vertical, so GS reads
        // 0.0.
        assertTrue(out.contains("text \"SPD 13.0\"") && out.contains("text \"GS 0.0\""), out);
        // Only the second and third frames show SPD.
        assertEquals(2, out.split("text \"SPD ", -1).length - 1, "walking is not flight: hidden in the first frame");
    }

    @Test
    void miningProgressShowsTheBlockAndHowFar() throws Exception {
        // The player looks 45° down at the dirt block at (0, 64, 2) with the left button held. 6
        // ticks in, the frame reads 40%, and by tick 15 the block has broken.
        String out = Scenarios.run(config, "start", "fill -3 63 -3 3 63 3 stone", "fill 0 64 2 0 64 2 dirt",
                "player 0.5 64 0.5 0 45", "key mouse.left down", "tick 6", "frame", "tick 9", "frame",
                "set displayMiningProgress off", "fill 0 64 2 0 64 2 dirt", "tick 10", "frame");
        assertTrue(out.contains("text \"dirt 40%\" at 189,132"), out);
        assertTrue(out.contains("[break] dirt at 0 64 2"), out);
        // Nothing once the block breaks, nor with the option off while mining goes on.
        assertEquals(1, out.split("text \"dirt ", -1).length - 1, out);
    }
}
