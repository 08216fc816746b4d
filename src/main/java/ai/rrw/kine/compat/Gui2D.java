/*
 * Drawing surface handed to HUD layers and screens, so their code does not depend on a release's
 * graphics class; push and pop bracket transforms.
 */
package ai.rrw.kine.compat;

import net.minecraft.client.gui.Font;

/** Release-neutral 2D drawing for HUD layers and screens. */
public interface Gui2D {
    void push();
    void pop();
    void translate(float x, float y);
    void scale(float sx, float sy);
    void text(Font font, String s, int x, int y, int argb, boolean shadow);
    /** Fills the rectangle from corner (x1, y1) to corner (x2, y2). */
    void fill(int x1, int y1, int x2, int y2, int argb);
    void outline(int x, int y, int w, int h, int argb);
}
