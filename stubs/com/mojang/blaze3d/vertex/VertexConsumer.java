// Stand-in for blaze3d's VertexConsumer: a vertex and then its elements, chained.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer addVertex(Matrix4f pose, float x, float y, float z);
    VertexConsumer setColor(int argb);
    VertexConsumer setColor(int r, int g, int b, int a);
    VertexConsumer setNormal(float x, float y, float z);
    VertexConsumer setLineWidth(float width);
}
