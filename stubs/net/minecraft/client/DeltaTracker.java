// Stand-in for Minecraft's DeltaTracker: the partial tick of the frame.
package net.minecraft.client;

public final class DeltaTracker {
    public float partialTick;

    public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) { return partialTick; }
}
