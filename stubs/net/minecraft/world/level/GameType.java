// Stand-in for Minecraft's GameType.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public boolean isSurvival() { return this == SURVIVAL || this == ADVENTURE; }
    public boolean isCreative() { return this == CREATIVE; }
}
