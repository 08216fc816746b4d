package ai.rrw.kine.walk;

import ai.rrw.kine.Kine;
import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.move.WorldSnapshot;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * The walk view's chunk store: per-chunk floor tables and, optionally, the
 * copied block sections near the player. Each job copies a chunk's sections
 * on the client thread and runs the column scan on a worker thread.
 */
public final class WalkTable {
    private WalkTable() {}

    /**
     * One worker thread runs builds one at a time in submission order. So a rebuild reads the
     * previous build of the same chunk from CHUNKS only after that build has been published. It is
     * a daemon thread so it never keeps the JVM alive, and its lower priority lets scans yield to
     * the client thread.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "kine-walk-table");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    /**
     * These maps are concurrent because the worker writes them while the client thread reads them.
     * LOADED and DIRTY are plain sets and are touched only from client-thread callbacks and tick.
     */
    private static final ConcurrentHashMap<Long, ChunkFloors> CHUNKS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, ChunkBlocks> BLOCKS = new ConcurrentHashMap<>();
    /** Whether block sections are kept alongside the floor tables. */
    private static boolean keepBlocks = false;
    /** Block sections are kept only inside this chunk radius of the player. */
    static final int BLOCK_RADIUS = 8;
    private static int blockCheckTick = 0;

    /** Floor tables of recently unloaded chunks, consulted at build time to
     *  carry column stamps over when the chunk comes back. Cleared once it
     *  reaches SEEN_MAX entries. */
    private static final ConcurrentHashMap<Long, ChunkFloors> SEEN = new ConcurrentHashMap<>();
    private static final int SEEN_MAX = 4096;
    /** Loaded chunks (by the chunk key) and the ones awaiting (re)build. */
    private static final LongOpenHashSet LOADED = new LongOpenHashSet();
    /** Chunks awaiting a (re)build, in insertion order. */
    private static final LongLinkedOpenHashSet DIRTY = new LongLinkedOpenHashSet();
    /**
     * Bumped on every reset. A job captures it at submit and publishes only if it is unchanged, so
     * a scan from the previous world never lands in the new world's maps.
     */
    private static final AtomicLong EPOCH = new AtomicLong();
    private static ClientLevel level = null;

    public static volatile long builds = 0, buildNanos = 0, copyNanos = 0, maxCopyNanos = 0;
    public static volatile int pending = 0;
    public static long loads = 0, blockChanges = 0;
    public static final ArrayDeque<String> recentChanges = new ArrayDeque<>();

    /** Jobs submitted but not yet finished. */
    private static final ConcurrentHashMap<Long, Boolean> IN_FLIGHT = new ConcurrentHashMap<>();
    /** Per-tick submission budget on the client thread. */
    private static final int COPIES_PER_TICK = 24;
    private static final long COPY_BUDGET_NANOS = 2_000_000L; // 2 ms

    public static void register() {
        ClientChunkEvents.CHUNK_LOAD.register((lvl, chunk) -> {
            // A load event can arrive before the first tick sees the new level, so the world
            // switch is handled here too.
            if (lvl != level) reset(lvl);
            long k = View.key(chunk.getPos().getMinBlockX() >> 4, chunk.getPos().getMinBlockZ() >> 4);
            LOADED.add(k);
            DIRTY.add(k);
            loads++;
        });
        ClientChunkEvents.CHUNK_UNLOAD.register((lvl, chunk) -> {
            if (lvl != level) return;
            long k = View.key(chunk.getPos().getMinBlockX() >> 4, chunk.getPos().getMinBlockZ() >> 4);
            LOADED.remove(k);
            DIRTY.remove(k);
            BLOCKS.remove(k);
            ChunkFloors gone = CHUNKS.remove(k);
            if (gone != null) {
                // Clearing at the cap keeps SEEN at no more than 4096 entries. Chunks that come
                // back afterwards simply start without carried stamps.
                if (SEEN.size() >= SEEN_MAX) SEEN.clear();
                SEEN.put(k, gone);
            }
            // A build still queued or running publishes after this, so what it put is dropped
            // once it has run.
            long epoch = EPOCH.get();
            WORKER.execute(() -> { if (EPOCH.get() == epoch) { BLOCKS.remove(k); CHUNKS.remove(k); } });
        });
    }

    /** Any block change in a loaded chunk queues that chunk for a rebuild. */
    public static void blockChanged(ClientLevel lvl, int x, int y, int z) {
        if (lvl != level) return;
        blockChanges++;
        if (recentChanges.size() >= 8) recentChanges.pollFirst();
        recentChanges.addLast(x + " " + y + " " + z);
        long k = View.key(x >> 4, z >> 4);
        // Changes outside loaded chunks are dropped, because a later load event queues a full
        // build anyway.
        if (LOADED.contains(k)) DIRTY.add(k);
    }

    private static void reset(ClientLevel lvl) {
        level = lvl;
        EPOCH.incrementAndGet();
        IN_FLIGHT.clear();
        SEEN.clear();
        LOADED.clear();
        DIRTY.clear();
        CHUNKS.clear();
        BLOCKS.clear();
    }

    /** Per client tick: submit dirty chunks, nearest to the player first. */
    public static void tick(Minecraft mc) {
        if (mc.level != level) {
            // With level set to null, the next chunk load event performs the reset for the new
            // world.
            if (mc.level == null) { reset(null); return; }   // left the world
            reset(mc.level);                                  // first tick in a (new) world
        }
        // The harmful-floor setting changes the scan's answers: rebuild everything.
        boolean hf = Settings.walkHarmfulBlocks > 0 && Settings.walkParkour;
        if (hf != ColumnScan.harmfulFloors) {
            ColumnScan.harmfulFloors = hf;
            SEEN.clear();            // stamps kept there describe the old scan
            DIRTY.addAll(LOADED);
        }
        boolean kb = Settings.walkBreak && Settings.walkPathfinder;
        if (kb != keepBlocks) { // toggled: rebuild under the new mode
            keepBlocks = kb;
            if (kb) DIRTY.addAll(LOADED);
            else BLOCKS.clear();
        }
        // Every 20 ticks: drop block sections far from the player and queue
        // nearby built chunks that have none.
        if (keepBlocks && mc.player != null && ++blockCheckTick % 20 == 0) {
            int pcx = mc.player.getBlockX() >> 4;
            int pcz = mc.player.getBlockZ() >> 4;
            // Sections are dropped only beyond 10 chunks (Chebyshev distance), but queued within 8
            // and kept at build time within 9. The gap stops edge chunks from flapping as the
            // player moves back and forth. The boxed key's low 32 bits are cz.
            BLOCKS.keySet().removeIf(key -> Math.max(Math.abs((int) (key >> 32) - pcx),
                    Math.abs((int) (long) key - pcz)) > 10);
            for (long k : LOADED) {
                // Unbuilt chunks are skipped because they are already queued or coming, and
                // in-flight ones are skipped to avoid a second copy of the same chunk.
                if (BLOCKS.containsKey(k) || !CHUNKS.containsKey(k)
                        || IN_FLIGHT.containsKey(k)) continue;
                if (Math.max(Math.abs((int) (k >> 32) - pcx), Math.abs((int) k - pcz))
                        <= BLOCK_RADIUS) DIRTY.add(k);
            }
        }
        // Nearest dirty chunk first, by linear scan, within the per-tick budget.
        if (Settings.walkPathfinder && mc.player != null && !DIRTY.isEmpty()) {
            int px = mc.player.getBlockX() >> 4, pz = mc.player.getBlockZ() >> 4;
            long t0 = System.nanoTime();
            // At most 24 submissions per tick. The 2 ms check runs before each copy, so the last
            // copy can overrun the budget.
            for (int n = 0; n < COPIES_PER_TICK && !DIRTY.isEmpty()
                    && System.nanoTime() - t0 < COPY_BUDGET_NANOS; n++) {
                // Squared distance in longs, so dx=3, dz=4 gives d=25. Each pick scans all of
                // DIRTY.
                long best = 0, bestD = Long.MAX_VALUE;
                for (long k : DIRTY) {
                    long dx = (int) (k >> 32) - px, dz = (int) k - pz;
                    long d = dx * dx + dz * dz;
                    if (d < bestD) { bestD = d; best = k; }
                }
                // DIRTY is non-empty here, so best is one of its keys.
                DIRTY.remove(best);
                submit(level, best);
            }
            pending = DIRTY.size() + IN_FLIGHT.size();
            return;
        }
        pending = DIRTY.size() + IN_FLIGHT.size();
    }

    /** Copy the chunk's sections on the client thread, then scan them off it. */
    private static void submit(ClientLevel lvl, long k) {
        int cx = (int) (k >> 32), cz = (int) k;
        LevelChunk chunk = lvl.getChunkSource().getChunk(cx, cz, false);
        // The key has already left DIRTY. The chunk's next load event queues it again.
        if (chunk == null) return; // unloaded again while queued
        long t0 = System.nanoTime();
        LevelChunkSection[] sections = chunk.getSections();
        @SuppressWarnings("unchecked")
        PalettedContainer<BlockState>[] copies = new PalettedContainer[sections.length];
        for (int i = 0; i < sections.length; i++)
            if (sections[i] != null && !sections[i].hasOnlyAir()) copies[i] = sections[i].getStates().copy();
        int minY = Compat.minY(lvl);
        long took = System.nanoTime() - t0;
        copyNanos += took;
        maxCopyNanos = Math.max(maxCopyNanos, took);
        long epoch = EPOCH.get();
        // Whether to keep sections is decided now, at copy time, against the player's position at
        // submit.
        boolean blocks = keepBlocks && level == lvl
                && Minecraft.getInstance().player != null
                && Math.max(Math.abs(cx - (Minecraft.getInstance().player.getBlockX() >> 4)),
                            Math.abs(cz - (Minecraft.getInstance().player.getBlockZ() >> 4)))
                   <= BLOCK_RADIUS + 1;

        // Marked before submitting, so pending and settled count the job from the moment it is
        // queued.
        IN_FLIGHT.put(k, Boolean.TRUE);
        WORKER.submit(() -> {
            try {
                long b0 = System.nanoTime();
                ChunkFloors cf = ColumnScan.chunk(cx, cz, new Sections(copies, minY, cx, cz));
                // Carry column stamps over from this chunk's previous build,
                // else from its table kept at unload.
                ChunkFloors before = CHUNKS.get(k);
                cf.stampColumnsFrom(before != null ? before : SEEN.get(k));
                // Stale jobs still add to the build counters, but they publish nothing.
                if (EPOCH.get() == epoch) {
                    if (blocks) BLOCKS.put(k, new ChunkBlocks(copies, minY));
                    else BLOCKS.remove(k);
                    CHUNKS.put(k, cf);
                }
                builds++;
                buildNanos += System.nanoTime() - b0;
            } catch (Exception e) {
                Kine.LOGGER.warn("Kine walk table: chunk " + cx + "," + cz + " failed", e);
            } finally {
                // Runs even when the scan throws. Without it, settled() would stay false for that
                // chunk until a reset.
                IN_FLIGHT.remove(k);
            }
        });
    }

    /** Is this column in a built chunk? Direct lookup, no snapshot copy. */
    public static boolean known(int x, int z) {
        return CHUNKS.containsKey(View.key(x >> 4, z >> 4));
    }

    /** Snapshot of the chunk maps for a pathfind to run against. */
    public static View snapshot() {
        // The map is copied so a pathfind sees a fixed set of chunks while the worker keeps
        // publishing. The ChunkFloors objects themselves are shared, not copied.
        var m = new Long2ObjectOpenHashMap<ChunkFloors>(CHUNKS.size() * 2);
        CHUNKS.forEach(m::put);
        if (!keepBlocks) return new View(m);
        var b = new Long2ObjectOpenHashMap<ChunkBlocks>(BLOCKS.size() * 2);
        BLOCKS.forEach(b::put);
        return new View(m, new ChunkBlocks.Layer(b));
    }

    /** Chunks with block sections, and their data's bytes. */
    public static int blockChunks() { return BLOCKS.size(); }
    public static long blockBytes() {
        long n = 0;
        for (ChunkBlocks c : BLOCKS.values()) n += c.bytes();
        return n;
    }

    /** Every loaded chunk within `r` of (x, z) is built. */
    public static boolean builtAround(int x, int z, int r) {
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            long k = View.key((x >> 4) + dx, (z >> 4) + dz);
            // Unloaded chunks do not count as missing here.
            if (LOADED.contains(k) && !CHUNKS.containsKey(k)) return false;
        }
        return true;
    }

    /** Every chunk the column box touches is built, unless it is neither
     *  loaded nor within `r` (chebyshev) of the player's chunk. */
    public static boolean builtBox(int x0, int z0, int x1, int z1, int pcx, int pcz, int r) {
        for (int cx = Math.min(x0, x1) >> 4; cx <= Math.max(x0, x1) >> 4; cx++)
         for (int cz = Math.min(z0, z1) >> 4; cz <= Math.max(z0, z1) >> 4; cz++) {
            long k = View.key(cx, cz);
            // An unbuilt chunk blocks if it is loaded, or if it is within r of the player and so
            // expected to load.
            if (!CHUNKS.containsKey(k)
                && (LOADED.contains(k) || Math.max(Math.abs(cx - pcx), Math.abs(cz - pcz)) <= r))
                return false;
        }
        return true;
    }

    /** Which chunks the box still waits on and whether each is loaded or
     *  still coming. */
    public static String unbuiltInBox(int x0, int z0, int x1, int z1, int pcx, int pcz, int r) {
        StringBuilder sb = new StringBuilder();
        int n = 0, all = 0;
        for (int cx = Math.min(x0, x1) >> 4; cx <= Math.max(x0, x1) >> 4; cx++)
         for (int cz = Math.min(z0, z1) >> 4; cz <= Math.max(z0, z1) >> 4; cz++) {
            long k = View.key(cx, cz);
            if (CHUNKS.containsKey(k)) continue;
            int d = Math.max(Math.abs(cx - pcx), Math.abs(cz - pcz));
            boolean loaded = LOADED.contains(k);
            if (!loaded && d > r) continue;
            all++;
            // Only the first four are listed, while all counts every one.
            if (n++ < 4) sb.append(' ').append(cx).append(',').append(cz)
                          .append(loaded ? " loaded" : " coming").append(" d=").append(d);
        }
        return all + " not built:" + sb
            + " (loaded " + LOADED.size() + ", built " + CHUNKS.size() + ", pending " + pending + ")";
    }

    /** Everything in `r` of (x, z) is built and has no queued or in-flight
     *  rebuild. */
    public static boolean settled(int x, int z, int r) {
        // This also requires no dirty or in-flight chunk, whether loaded or not.
        if (!builtAround(x, z, r)) return false;
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            long k = View.key((x >> 4) + dx, (z >> 4) + dz);
            if (DIRTY.contains(k) || IN_FLIGHT.containsKey(k)) return false;
        }
        return true;
    }

    /** The column's stamp, or -1 if its chunk isn't built. */
    public static long columnStamp(int x, int z) {
        ChunkFloors c = CHUNKS.get(View.key(x >> 4, z >> 4));
        // The & 15 gives local coordinates for negative x as well. For example, x=-1 is in chunk
        // -1 at local 15.
        return c == null ? -1 : c.columnStamp(x & 15, z & 15);
    }

    public static int chunkCount() { return CHUNKS.size(); }
    public static long bytes() {
        long b = 0;
        for (ChunkFloors c : CHUNKS.values()) b += c.bytes();
        return b;
    }

    /** Sections the build job already copied, as the scan's column source. */
    private record Sections(PalettedContainer<BlockState>[] copies, int minY, int cx, int cz)
            implements ColumnScan.Source {
        /**
         * For example, minY -64 with 24 sections gives 320.
         */
        @Override public int maxY() { return minY + copies.length * 16; }
        @Override public void column(int lx, int lz, int[] ids) {
            final int air = Palette.AIR.id;
            BlockState below = null; // the state directly under y
            for (int s = 0; s < copies.length; s++) {
                var c = copies[s];
                int base = s * 16;
                // ids is indexed from minY, so index base + y. below is cleared so a trapdoor
                // check never looks through a missing section.
                if (c == null) { Arrays.fill(ids, base, base + 16, air); below = null; continue; }
                for (int y = 0; y < 16; y++) {
                    BlockState st = c.get(lx, y, lz);
                    // Trapdoor-over-ladder counts as climbable; blocks with an
                    // offset function are resolved at their world position.
                    int id = below != null && Block.getId(st) != 0
                            && WorldSnapshot.trapdoorLadder(st, below)
                        ? McKinds.climbableId(st)
                        : st.hasOffsetFunction()
                        ? McKinds.idAt(st, cx * 16 + lx, minY + base + y, cz * 16 + lz)
                        : McKinds.id(st);
                    ids[base + y] = id;
                    // Kept across section boundaries, so the bottom block of a section sees the
                    // top block of the one below.
                    below = st;
                }
            }
        }
    }
}
