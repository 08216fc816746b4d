/*
 * Checks on every release that each hide setting suppresses its overlay: with fire or water around
 * the player, one frame is drawn with the setting off and one with it on, and the overlay line
 * must appear exactly once. Release 26.1 logs the render method and later releases the submit one.
 */
package ai.rrw.kine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The per-release screen-effect mixins, applied by the stand-in host's Mixin service. */
class MixinsTest {
    /**
     * Shared by the loop's three runs, so settings carry over between them; each run sets the
     * switch both ways itself, so the leftover value does not matter.
     */
    @TempDir Path config;

    private static int count(String out, String s) {
        return out.split(java.util.regex.Pattern.quote(s), -1).length - 1;
    }

    @Test
    void noFireOverlayHidesTheFireOverlayOnEachRelease() throws Exception {
        for (String r : new String[]{"26.1", "26.2", "26.3"}) {
            String out = Scenarios.run(config, "release " + r, "start", "player 0 64 0", "fire 5",
                    "set noFireOverlay off", "frame", "set noFireOverlay on", "frame");
            assertEquals(1, count(out, r.equals("26.1") ? "[overlay] fire (renderFire)" : "[overlay] fire (submitFire)"), out);
        }
    }

    @Test
    void noUnderwaterOverlayHidesTheWaterOverlayOnEachRelease() throws Exception {
        for (String r : new String[]{"26.1", "26.2", "26.3"}) {
            // Water fills y 63 to 66 around a player standing at 64, so the view is under water.
            String out = Scenarios.run(config, "release " + r, "start", "fill -2 63 -2 2 66 2 water", "player 0 64 0",
                    "set noUnderwaterOverlay off", "frame", "set noUnderwaterOverlay on", "frame");
            assertEquals(1, count(out, r.equals("26.1") ? "[overlay] water (renderWater)" : "[overlay] water (submitWater)"), out);
        }
    }
}
