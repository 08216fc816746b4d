// Stand-in for Minecraft's MultiPlayerGameMode: the client's side of breaking blocks and of container clicks.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    private BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);
    private float destroyProgress;
    private int destroyDelay;
    private final Minecraft mc;
    private boolean isDestroying;

    public MultiPlayerGameMode(Minecraft mc) { this.mc = mc; }

    public boolean isDestroying() { return isDestroying; }

    /** Starts breaking the block from no progress. */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        destroyBlockPos = pos;
        destroyProgress = 0;
        isDestroying = true;
        return true;
    }

    /**
     * One tick of holding attack at the block: after the delay left by the last break, the progress grows by
     * the block's destroy progress per tick and the block breaks at 1. Another block starts anew.
     */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (destroyDelay > 0) {
            destroyDelay--;
            return true;
        }
        if (!isDestroying || !pos.equals(destroyBlockPos)) return startDestroyBlock(pos, face);
        BlockState state = mc.level.getBlockState(pos);
        destroyProgress += state.getDestroyProgress(mc.player, mc.level, pos);
        if (destroyProgress >= 1) {
            mc.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            standin.game.Log.event("break", state + " at " + pos);
            stopDestroyBlock();
            destroyDelay = 5;
        }
        return true;
    }

    /** Lets go of the block: the progress is lost. */
    public void stopDestroyBlock() {
        isDestroying = false;
        destroyProgress = 0;
    }

    /** A click on a slot of the player's menu, carried out at once as the server would. */
    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        standin.game.Log.event("click", "container " + containerId + " slot " + slot + " button " + button + " " + input);
        if (containerId == player.inventoryMenu.containerId) player.inventoryMenu.clicked(slot, button, input, player);
    }
}
