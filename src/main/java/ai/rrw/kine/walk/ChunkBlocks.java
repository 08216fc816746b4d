/*
 * Holds copied block sections of one chunk and answers block lookups from them by world y and
 * local x, z. Layer maps positions to chunks through View.key and turns each state into BreakFacts
 * through BlockFacts, answering null for a missing chunk or a height outside the copy. Layer keeps
 * the last chunk it looked up in its own fields, so threads share the chunk map but each uses its
 * own copy.
 */
package ai.rrw.kine.walk;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

/** A chunk's copied block sections, kept near the player so break planning can read real states
 *  off the client thread. The copies are never written after the build. */
public final class ChunkBlocks {
    /** One copy per 16-block section from minY up; null is an all-air section. */
    private final PalettedContainer<BlockState>[] sections;
    /**
     * The world y of the bottom of section 0.
     */
    private final int minY;

    public ChunkBlocks(PalettedContainer<BlockState>[] copies, int minY) {
        this.sections = copies;
        this.minY = minY;
    }

    /** An estimate: about a byte per block of each stored section. */
    public long bytes() {
        // 16 for the object and 8 per slot of the array, plus 4096 for each stored section of 16 ×
        // 16 × 16 blocks.
        long n = 16L + 8L * sections.length;
        for (PalettedContainer<BlockState> s : sections) if (s != null) n += 4096;
        return n;
    }

    /** The state at a world y and local x, z, or null outside the stored heights. */
    BlockState state(int lx, int y, int lz) {
        // With minY -64, y 0 falls in section (0 + 64) >> 4 = 4 at local y 0.
        int s = (y - minY) >> 4;
        // The y < minY test is needed because, for example, y = -65 gives -1 >> 4 = -1.
        if (y < minY || s >= sections.length) return null;
        PalettedContainer<BlockState> c = sections[s];
        // A missing section reads as air.
        return c == null ? Blocks.AIR.defaultBlockState() : c.get(lx, (y - minY) & 15, lz);
    }

    /** The {@link BlockLayer} over the stored chunks, keyed by {@link View#key}. It caches its
     *  last chunk, so each thread works on its own {@link #copy}. */
    public static final class Layer implements BlockLayer {
        private final Long2ObjectOpenHashMap<ChunkBlocks> chunks;
        /**
         * The lookup result is cached even when it is null, so positions in an unknown chunk do
         * not search the map again.
         */
        private long lastKey = Long.MIN_VALUE;
        private ChunkBlocks last;

        public Layer(Long2ObjectOpenHashMap<ChunkBlocks> byChunkKey) { this.chunks = byChunkKey; }

        /**
         * The copy shares the map but starts with its own empty cache.
         */
        public Layer copy() { return new Layer(chunks); }

        @Override
        public BreakFacts at(int x, int y, int z) {
            // Shifting floors negative coordinates, so x = -1 lies in chunk -1 at local x 15.
            long k = View.key(x >> 4, z >> 4);
            if (k != lastKey) { lastKey = k; last = chunks.get(k); }
            BlockState st = last == null ? null : last.state(x & 15, y, z & 15);
            return st == null ? null : BlockFacts.of(st);
        }
    }
}
