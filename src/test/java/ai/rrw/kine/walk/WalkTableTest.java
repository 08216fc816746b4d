/*
 * Runs one script that lays a floor and a wall and settles, then opens one column of the wall and
 * settles again. It prints the stamps of that column and of its neighbour before and after the
 * change, and the asserts compare the four stamps.
 */
package ai.rrw.kine.walk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.rrw.kine.Scenarios;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WalkTableTest {
    @TempDir Path config;

    /** Chunk loads build the table; a block update through the client level restamps only its column. */
    @Test
    void tableSettlesAndABlockChangeRestampsItsColumn() throws Exception {
        String out = Scenarios.run(config, "start", "player 8.5 64 8.5", "fill -32 63 -32 47 63 47 stone",
                "fill 4 64 -32 4 66 47 stone", "settle 8 8", "print stamp 4 3", "print stamp 5 3",
                "fill 4 64 3 4 66 3 air", "settle 8 8", "print stamp 4 3", "print stamp 5 3");
        // The floor from -32 to 47 spans chunk columns -2 to 2 on each axis, and 5 × 5 = 25.
        assertTrue(out.contains(", 25 chunks"), out);
        Matcher m = Pattern.compile("stamp (\\d+ \\d+) = (-?\\d+)").matcher(out);
        String[] stamps = new String[4];
        // The matches come in print order: 4 3 and 5 3 before the change, then the same pair after
        // it.
        for (int i = 0; i < 4; i++) {
            assertTrue(m.find(), out);
            stamps[i] = m.group(2);
        }
        assertNotEquals("-1", stamps[0], out);
        assertNotEquals(stamps[0], stamps[2], "the changed column gets a new stamp");
        assertEquals(stamps[1], stamps[3], "its neighbour keeps its stamp");
    }
}
