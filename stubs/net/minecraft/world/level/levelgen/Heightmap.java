// Stand-in for Minecraft's Heightmap: the kind Kine reads.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    public enum Types { MOTION_BLOCKING }
}
