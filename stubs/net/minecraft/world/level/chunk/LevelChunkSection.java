// Stand-in for Minecraft's LevelChunkSection: one 16-block-high slice of a chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class LevelChunkSection {
    private final PalettedContainer<BlockState> states = new PalettedContainer<>(Blocks.AIR.defaultBlockState());
    private int nonAir;

    public PalettedContainer<BlockState> getStates() { return states; }
    public boolean hasOnlyAir() { return nonAir == 0; }
    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }

    /**
     * Returns nothing here; Minecraft's setBlockState returns the state it replaced.
     */
    public void setBlockState(int x, int y, int z, BlockState s) {
        if (states.get(x, y, z).isAir()) nonAir++;
        if (s.isAir()) nonAir--;
        states.set(x, y, z, s);
    }
}
