/*
 * Keeps a copy of the block data of loaded chunks around the player so a worker thread can read
 * blocks without touching the live level. On each client tick, tick() drops chunks that have
 * drifted out of reach. It then copies missing or stale chunks, spiralling outward by distance,
 * until a time budget is spent. snapshot() wraps the cached chunks within RADIUS in a new map
 * inside a Grid. The Grid turns block coordinates into cached sections and block states into
 * BlockInfo, using a shape cache shared by all threads.
 */
package ai.rrw.kine.guard;

import ai.rrw.kine.move.BlockGrid;
import ai.rrw.kine.move.BlockInfo;
import ai.rrw.kine.move.WorldSnapshot;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * The guardian's copy of the world: the block sections of the loaded chunks around the player,
 * copied on the client thread a few at a time, nearest first, and handed to the worker as an
 * immutable {@link Grid}. Unloaded chunks read as unknown.
 */
public final class GuardWorld {
    private GuardWorld() {}

    /** Chunks kept around the player: 160 ticks of a fast glide. */
    static final int RADIUS = 16;
    /** A copy older than this many ticks is taken again, so block changes come in. */
    static final int REFRESH = 100;
    /** The client thread's time for copying, per tick. */
    static final long BUDGET_NANOS = 1_000_000L;
    /** Chunk offsets within RADIUS, nearest first, as {dx, dz}. */
    private static final int[][] ORDER = order();

    /** A chunk's copied sections from minY up; null for an all-air section. */
    private record Chunk(PalettedContainer<BlockState>[] sections, int tick) {}

    /** Client thread only; the grids get their own copy of the map. */
    private static final Long2ObjectOpenHashMap<Chunk> CHUNKS = new Long2ObjectOpenHashMap<>();
    /** Block info by state, shared by every grid and thread. */
    private static final ConcurrentHashMap<BlockState, BlockInfo> INFOS = new ConcurrentHashMap<>();
    /**
     * The level the cache was filled from. A different level, or a chunk unload from another
     * level, is detected by comparing against it.
     */
    private static ClientLevel level;
    /**
     * Counts the calls to tick that had a level, and stamps each copied chunk to measure its age
     * against REFRESH.
     */
    private static int tick;

    private static int[][] order() {
        // With RADIUS 16 this gives a 33 by 33 square, which is 1089 offsets, sorted by squared
        // distance. The sort is stable, so equal distances keep their row order.
        int n = 2 * RADIUS + 1;
        int[][] o = new int[n * n][];
        for (int i = 0; i < o.length; i++) o[i] = new int[]{i / n - RADIUS, i % n - RADIUS};
        Arrays.sort(o, Comparator.comparingInt(d -> d[0] * d[0] + d[1] * d[1]));
        return o;
    }

    private static long key(int cx, int cz) {
        // cx fills the high 32 bits and cz the low 32. The cz is masked so a negative value does
        // not sign-extend into cx's bits; for example, cz = −1 sets only the low word.
        return ((long) cx << 32) ^ (cz & 0xffffffffL);
    }

    public static void chunkUnloaded(ClientLevel lvl, int chunkX, int chunkZ) {
        // An unload from any other level is ignored, since the cache holds only the current
        // level's chunks.
        if (lvl == level) CHUNKS.remove(key(chunkX, chunkZ));
    }

    public static void clear() {
        CHUNKS.clear();
        level = null;
    }

    public static void tick(Minecraft mc, LocalPlayer p) {
        tick(mc, p, BUDGET_NANOS);
    }

    /**
     * Copies chunks that are missing or older than REFRESH, nearest first, until the budget is
     * spent (checked after each copy); {@code Long.MAX_VALUE} completes the cache now.
     */
    public static void tick(Minecraft mc, LocalPlayer p, long budgetNanos) {
        // A new or absent level invalidates every copied chunk.
        if (mc.level != level) {
            CHUNKS.clear();
            level = mc.level;
        }
        if (level == null) return;
        tick++;
        // Block coordinates are shifted right by 4 to get chunk coordinates.
        int pcx = p.getBlockX() >> 4, pcz = p.getBlockZ() >> 4;
        // The key is decoded back to cx (high word) and cz (low word). Eviction uses the larger of
        // the two axis distances, with a margin of 2 past RADIUS, so chunks near the edge are not
        // dropped and recopied as the player moves a little.
        CHUNKS.keySet().removeIf(k -> Math.max(Math.abs((int) (k >> 32) - pcx), Math.abs((int) k - pcz)) > RADIUS + 2);
        long t0 = System.nanoTime();
        for (int[] d : ORDER) {
            long k = key(pcx + d[0], pcz + d[1]);
            Chunk c = CHUNKS.get(k);
            // A chunk copied fewer than REFRESH ticks ago is kept; for example, one stamped at
            // tick 40 is copied again from tick 140.
            if (c != null && tick - c.tick < REFRESH) continue;
            // The false argument asks only for a chunk already loaded, so the result is null
            // instead of a load, and that chunk stays unknown.
            LevelChunk lc = level.getChunkSource().getChunk(pcx + d[0], pcz + d[1], false);
            if (lc == null) continue;
            LevelChunkSection[] s = lc.getSections();
            @SuppressWarnings("unchecked")
            PalettedContainer<BlockState>[] copies = new PalettedContainer[s.length];
            for (int i = 0; i < s.length; i++) {
                // Each non-air section's states are copied, so later edits on the client thread do
                // not show in what the worker reads; all-air sections stay null and read as air.
                if (s[i] != null && !s[i].hasOnlyAir()) copies[i] = s[i].getStates().copy();
            }
            CHUNKS.put(k, new Chunk(copies, tick));
            // The budget is checked only after a copy, so every tick copies at least one due
            // chunk, however small the budget.
            if (System.nanoTime() - t0 >= budgetNanos) return;
        }
    }

    /** The copied chunks within RADIUS of the player, as a grid the worker may read. */
    public static Grid snapshot(LocalPlayer p, int minY) {
        int pcx = p.getBlockX() >> 4, pcz = p.getBlockZ() >> 4;
        // The grid gets its own map, filled from ORDER, so it holds only the square within RADIUS
        // and is not affected when the client thread later changes CHUNKS.
        Long2ObjectOpenHashMap<Chunk> m = new Long2ObjectOpenHashMap<>();
        for (int[] d : ORDER) {
            long k = key(pcx + d[0], pcz + d[1]);
            Chunk c = CHUNKS.get(k);
            if (c != null) m.put(k, c);
        }
        return new Grid(m, minY);
    }

    /** The block info of a state, its shape taken against an empty world. */
    private static BlockInfo info(BlockState st) {
        // Each state's collision shape is measured once against an empty world, so it does not
        // depend on its neighbours, and the result is cached for every grid and thread.
        return INFOS.computeIfAbsent(st, s -> WorldSnapshot.info(s,
                s.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO, CollisionContext.empty())));
    }

    /**
     * A view of copied chunks: air above and below the world's heights, unknown in a chunk not
     * copied. It remembers its last chunk, so one grid serves one thread.
     */
    public static final class Grid extends BlockGrid {
        private final Long2ObjectOpenHashMap<Chunk> chunks;
        private final int minY;
        /**
         * The last chunk looked up, so runs of lookups in one column skip the map.
         */
        private long lastKey = Long.MIN_VALUE;
        private Chunk last;

        Grid(Long2ObjectOpenHashMap<Chunk> chunks, int minY) {
            super(0, 0, 0, 0, 0, 0);
            this.chunks = chunks;
            this.minY = minY;
        }

        @Override
        public BlockInfo get(int x, int y, int z) {
            // Consecutive reads in the same chunk reuse last. That cache is what limits a grid to
            // one thread.
            long k = key(x >> 4, z >> 4);
            if (k != lastKey) {
                lastKey = k;
                last = chunks.get(k);
            }
            if (last == null) return BlockInfo.UNKNOWN;
            // Sections count up from minY; for example, with minY −64, y = 70 is 134 above it, so
            // section 8, local y 6.
            int s = (y - minY) >> 4;
            if (y < minY || s >= last.sections.length) return BlockInfo.AIR;
            PalettedContainer<BlockState> c = last.sections[s];
            if (c == null) return BlockInfo.AIR;
            BlockState st = c.get(x & 15, (y - minY) & 15, z & 15);
            // Air states skip the info cache and always return the shared AIR value.
            return st.isAir() ? BlockInfo.AIR : info(st);
        }
    }
}
