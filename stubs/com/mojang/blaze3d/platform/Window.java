// Stand-in for the game window: 854x480 pixels at GUI scale 2.
package com.mojang.blaze3d.platform;

public final class Window {
    public int getWidth() { return 854; }
    public int getHeight() { return 480; }
    public int getGuiScaledWidth() { return 427; }
    public int getGuiScaledHeight() { return 240; }
    public double getGuiScale() { return 2; }
    /** No native window exists in the stand-in. */
    public long handle() { return 0L; }
}
