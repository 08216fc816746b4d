// Stand-in for blaze3d's PoseStack: only its top pose, identity in the stand-in frame.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
    private final Pose last = new Pose(new Matrix4f());

    public Pose last() { return last; }

    public record Pose(Matrix4f pose) {}
}
