// Stand-in for blaze3d's DefaultVertexFormat; the *_2 formats are 26.3's renderpearl ones. Sizes: position
// 12 bytes, colour 4, normal 4 (padded), line width 4.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat(12), POSITION_2 = new VertexFormat(12);
    public static final VertexFormat POSITION_COLOR = new VertexFormat(16), POSITION_COLOR_2 = new VertexFormat(16);
    public static final VertexFormat POSITION_COLOR_NORMAL_LINE_WIDTH = new VertexFormat(24),
            POSITION_COLOR_NORMAL_LINE_WIDTH_2 = new VertexFormat(24);
}
