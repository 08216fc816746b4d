/*
 * Checks the pixels HudDraw.line draws. The test passes a Gui2D whose fill records each rectangle
 * and marks every pixel it covers in a set, and leaves all other calls empty. A straight line must
 * be a single fill, and a sloped line must cover exactly one pixel in each column, both ends
 * included.
 */
package ai.rrw.kine.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.rrw.kine.compat.Gui2D;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;

import org.junit.jupiter.api.Test;

class HudDrawTest {
    private static long key(int x, int y) {
        // x goes in the high 32 bits and y in the low 32, masked, so a negative y such as -3
        // cannot spread its sign bits over x. p >> 32 gets x back.
        return (long) x << 32 | (y & 0xFFFFFFFFL);
    }

    /** The fills of one line, and the pixels they cover. */
    private static List<int[]> fills(int x0, int y0, int x1, int y1, Set<Long> pixels) {
        List<int[]> out = new ArrayList<>();
        HudDraw.line(new Gui2D() {
            public void push() {}
            public void pop() {}
            public void translate(float x, float y) {}
            public void scale(float sx, float sy) {}
            public void text(Font font, String s, int x, int y, int argb, boolean shadow) {}
            public void outline(int x, int y, int w, int h, int argb) {}
            public void fill(int ax, int ay, int bx, int by, int argb) {
                out.add(new int[]{ax, ay, bx, by});
                // Fills cover x from ax up to, but not including, bx, and likewise y, so a 1-pixel
                // fill runs from x to x + 1.
                for (int x = ax; x < bx; x++) for (int y = ay; y < by; y++) pixels.add(key(x, y));
            }
        }, x0, y0, x1, y1, -1);
        return out;
    }

    @Test
    void straightRunsAreOneFillAndASlopeHasOnePixelPerColumnEndsIncluded() {
        Set<Long> px = new HashSet<>();
        // The horizontal line is given right to left, from x 7 to x 2, and still comes out as one
        // fill.
        assertEquals(1, fills(7, 3, 2, 3, px).size());
        assertEquals(1, fills(4, 0, 4, 9, px).size());
        px.clear();
        // From (0, 0) to (10, -3), columns 0 to 10 give 11 pixels. Each of the 4 rows y 0 to -3 is
        // drawn as one run, which is 4 fills.
        List<int[]> slope = fills(0, 0, 10, -3, px);
        assertEquals(11, px.size());
        assertEquals(4, slope.size());
        for (int x = 0; x <= 10; x++) {
            int col = x;
            assertEquals(1, px.stream().filter(p -> p >> 32 == col).count());
        }
        assertTrue(px.contains(key(0, 0)) && px.contains(key(10, -3)));
    }
}
