// Stand-in for Minecraft's Abilities: what the player's game mode allows.
package net.minecraft.world.entity.player;

public final class Abilities {
    public boolean flying, mayfly;
    public boolean instabuild;
}
