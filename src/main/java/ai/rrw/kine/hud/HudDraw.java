/*
 * Draws a one-pixel line with the all-octant Bresenham stepping, collecting pixels into straight
 * horizontal or vertical runs and filling each run with one rectangle rather than one per pixel.
 */
package ai.rrw.kine.hud;

import ai.rrw.kine.compat.Gui2D;

/** Line drawing for HUD layers, which have only filled rectangles to draw with. */
public final class HudDraw {
    private HudDraw() {}

    /** A 1-pixel line from (x0, y0) to (x1, y1), both ends drawn: Bresenham's steps, each straight run of
     *  pixels filled as one rectangle. */
    public static void line(Gui2D g, int x0, int y0, int x1, int y1, int argb) {
        // dy is kept negative so a single error term serves every direction.
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0), sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx + dy, x = x0, y = y0, rx = x0, ry = y0;
        while (x != x1 || y != y1) {
            int px = x, py = y, e2 = 2 * err;
            if (e2 >= dy) { err += dy; x += sx; }
            if (e2 <= dx) { err += dx; y += sy; }
            // The run goes on while the new pixel keeps to its row, or to its column.
            if (!(y == ry && py == ry) && !(x == rx && px == rx)) {
                // Fills the finished run from its start (rx, ry) to the previous pixel; the new
                // pixel starts the next run.
                g.fill(Math.min(rx, px), Math.min(ry, py), Math.max(rx, px) + 1, Math.max(ry, py) + 1, argb);
                rx = x;
                ry = y;
            }
        }
        // The last run always ends at (x1, y1). From (0,0) to (3,0) nothing breaks the run, and
        // this fills 4 pixels in one rectangle.
        g.fill(Math.min(rx, x), Math.min(ry, y), Math.max(rx, x) + 1, Math.max(ry, y) + 1, argb);
    }
}
