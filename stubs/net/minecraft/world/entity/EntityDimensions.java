// Stand-in for Minecraft's EntityDimensions: an entity's size in one pose.
package net.minecraft.world.entity;

/**
 * Only size and eye height; the game's record also carries attachment points and a fixed flag.
 */
public record EntityDimensions(float width, float height, float eyeHeight) {}
