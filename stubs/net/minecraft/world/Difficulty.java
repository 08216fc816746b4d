// Stand-in for Minecraft's Difficulty: the world's difficulty and its id.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    public int getId() { return ordinal(); }
}
