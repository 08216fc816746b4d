// Stand-in for Minecraft's PositionAndRotation.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public record PositionAndRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {}
