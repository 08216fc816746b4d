package ai.rrw.kine.walk;

import ai.rrw.kine.compat.Compat;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

/** The {@link BlockLayer} backed by the live client level. */
final class LiveLayer implements BlockLayer {
    private final ClientLevel level;
    /**
     * Reused for every lookup; at() overwrites it, so calls on one instance must not overlap.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    LiveLayer(ClientLevel level) {
        this.level = level;
    }

    @Override
    public BreakFacts at(int x, int y, int z) {
        // Unloaded chunks and heights outside the level read as unknown.
        if (!level.hasChunk(x >> 4, z >> 4)) return null;
        // Both height bounds are inclusive.
        if (y < Compat.minY(level) || y > Compat.maxY(level)) return null;
        // x >> 4 floors, so negative coordinates map to the right chunk, e.g. -1 to chunk -1.
        return BlockFacts.of(level.getBlockState(pos.set(x, y, z)));
    }
}
