// Stand-in for Minecraft's Font: 6 pixels a character, 9 a line.
package net.minecraft.client.gui;

public final class Font {
    public final int lineHeight = 9;

    /**
     * Counts 6 per character; Minecraft's Font sums each glyph's own width.
     */
    public int width(String s) { return s.length() * 6; }
}
