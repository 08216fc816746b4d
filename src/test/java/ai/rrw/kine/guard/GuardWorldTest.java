/*
 * Checks the block copy GuardWorld keeps for its worker. tick copies the loaded chunks around the
 * player, and snapshot builds a Grid over those copies. The test then changes the world and
 * unloads the chunk, to see what the grid reports.
 */
package ai.rrw.kine.guard;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.rrw.kine.move.BlockInfo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class GuardWorldTest {
    /** The worker's grid holds the blocks as copied, air outside the world's heights, unknown where no copy is. */
    @Test
    void aGridReadsItsCopiesAndUnknownWhereNoChunkIsCopied() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel();
        mc.level = level;
        level.loadChunk(0, 0);
        level.setBlock(new BlockPos(1, 64, 1), Blocks.STONE.defaultBlockState(), 3);
        LocalPlayer p = new LocalPlayer(level);
        p.snapTo(8, 80, 8, 0, 0);
        // The player at (8, 80, 8) stands in chunk (0, 0), the only chunk loaded.
        GuardWorld.tick(mc, p, Long.MAX_VALUE);
        GuardWorld.Grid g = GuardWorld.snapshot(p, level.getMinY());
        // This block is placed after the snapshot is taken, and the grid is expected still to read
        // air there.
        level.setBlock(new BlockPos(1, 65, 1), Blocks.STONE.defaultBlockState(), 3);
        assertTrue(g.get(1, 64, 1).shape.block);
        assertSame(BlockInfo.AIR, g.get(1, 65, 1));
        // y -65 lies outside the level's heights, so it reads as air rather than unknown.
        assertSame(BlockInfo.AIR, g.get(1, -65, 1));
        // x 20 falls in chunk x 1, which was never loaded or copied.
        assertSame(BlockInfo.UNKNOWN, g.get(20, 64, 1));
        GuardWorld.chunkUnloaded(level, 0, 0);
        // After chunkUnloaded drops the copy, a fresh snapshot no longer knows the stone at (1,
        // 64, 1).
        assertSame(BlockInfo.UNKNOWN, GuardWorld.snapshot(p, level.getMinY()).get(1, 64, 1));
    }
}
