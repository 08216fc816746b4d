/*
 * Adapts Gui2D to the 26.x GuiGraphicsExtractor by passing each call straight through, with
 * transforms going to its pose matrix stack.
 */
package ai.rrw.kine.compat.f26;

import ai.rrw.kine.compat.Gui2D;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/* Gui2D over the 26.x GuiGraphicsExtractor. */
public final class Gui26 implements Gui2D {
    private final GuiGraphicsExtractor g;

    public Gui26(GuiGraphicsExtractor g) {
        this.g = g;
    }

    /**
     * push and pop map to the pose's matrix push and pop, so each push needs a matching pop before
     * the draw ends.
     */
    @Override public void push() { g.pose().pushMatrix(); }
    @Override public void pop() { g.pose().popMatrix(); }
    @Override public void translate(float x, float y) { g.pose().translate(x, y); }
    @Override public void scale(float sx, float sy) { g.pose().scale(sx, sy); }
    @Override public void text(Font font, String s, int x, int y, int argb, boolean shadow) {
        g.text(font, s, x, y, argb, shadow);
    }
    @Override public void fill(int x1, int y1, int x2, int y2, int argb) { g.fill(x1, y1, x2, y2, argb); }
    @Override public void outline(int x, int y, int w, int h, int argb) { g.outline(x, y, w, h, argb); }
}
