// Stand-in for Minecraft's MultiPlayerGameMode: the client's side of breaking blocks.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;

public class MultiPlayerGameMode {
    private BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);
    private float destroyProgress;
    private int destroyDelay;
}
