// Stand-in for Minecraft's MultiPlayerGameMode: the client's side of breaking blocks.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);
    private float destroyProgress;
    private int destroyDelay;
    private boolean isDestroying;
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    public GameType getPlayerMode() { return minecraft.player == null ? GameType.SURVIVAL : minecraft.player.gameMode; }

    public boolean isDestroying() { return isDestroying; }

    /**
     * The attack key pressed on a block: creative breaks it at once; in survival a block whose
     * progress reaches 1 in one tick breaks, any other starts being mined.
     */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        BlockState s = minecraft.level.getBlockState(pos);
        if (getPlayerMode() == GameType.CREATIVE) {
            destroyDelay = 5;
            destroyBlock(pos);
        } else if (!isDestroying || !pos.equals(destroyBlockPos)) {
            if (!s.isAir() && s.getDestroyProgress(minecraft.player, minecraft.level, pos) >= 1) {
                destroyBlock(pos);
            } else {
                isDestroying = true;
                destroyBlockPos = pos.immutable();
                destroyProgress = 0;
            }
        }
        return true;
    }

    /**
     * The attack key held on a block, each tick: after the delay between blocks, the block's progress
     * grows by its destroy progress until it breaks, then the delay starts again.
     */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (destroyDelay > 0) {
            destroyDelay--;
            return true;
        }
        if (getPlayerMode() == GameType.CREATIVE) {
            destroyDelay = 5;
            destroyBlock(pos);
            return true;
        }
        if (!isDestroying || !pos.equals(destroyBlockPos)) return startDestroyBlock(pos, face);
        BlockState s = minecraft.level.getBlockState(pos);
        if (s.isAir()) {
            isDestroying = false;
            return false;
        }
        destroyProgress += s.getDestroyProgress(minecraft.player, minecraft.level, pos);
        if (destroyProgress >= 1) {
            isDestroying = false;
            destroyBlock(pos);
            destroyProgress = 0;
            destroyDelay = 5;
        }
        return true;
    }

    public void stopDestroyBlock() {
        isDestroying = false;
        destroyProgress = 0;
    }

    private void destroyBlock(BlockPos pos) {
        BlockState s = minecraft.level.getBlockState(pos);
        minecraft.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 11);
        standin.game.Log.event("block", "broke " + s + " at " + pos + " with " + minecraft.player.getMainHandItem());
    }

    /** The use key on a block: doors, trapdoors and gates open or close. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState s = minecraft.level.getBlockState(pos);
        if (!(s.getBlock() instanceof DoorBlock || s.getBlock() instanceof TrapDoorBlock || s.getBlock() instanceof FenceGateBlock))
            return InteractionResult.PASS;
        boolean open = !s.getValue(BlockStateProperties.OPEN);
        minecraft.level.setBlock(pos, s.setValue(BlockStateProperties.OPEN, open), 11);
        standin.game.Log.event("use", (open ? "opened " : "closed ") + s.getBlock() + " at " + pos);
        return InteractionResult.SUCCESS;
    }
}
