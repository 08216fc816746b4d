// Stand-in for Minecraft's GuiGraphicsExtractor: records each fill, outline and text drawn, in screen coordinates.
package net.minecraft.client.gui;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final String kind;

    /** kind names the log lines: "hud" or "screen". */
    public GuiGraphicsExtractor(String kind) { this.kind = kind; }

    public Matrix3x2fStack pose() { return pose; }

    private String at(float x, float y) {
        Vector2f v = pose.transformPosition(new Vector2f(x, y));
        return Math.round(v.x) + "," + Math.round(v.y);
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        standin.game.Log.event(kind, "fill " + at(x1, y1) + " to " + at(x2, y2) + " " + hex(argb));
    }

    public void outline(int x, int y, int w, int h, int argb) {
        standin.game.Log.event(kind, "outline " + at(x, y) + " size " + w + "x" + h + " " + hex(argb));
    }

    /**
     * The font and shadow arguments are ignored, and nothing is drawn; the game draws the string,
     * with a shadow when asked.
     */
    public void text(Font font, String s, int x, int y, int argb, boolean shadow) {
        standin.game.Log.event(kind, "text \"" + s + "\" at " + at(x, y) + " " + hex(argb));
    }

    private static String hex(int argb) { return String.format("#%08X", argb); }
}
