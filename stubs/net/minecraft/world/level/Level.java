// Stand-in for Minecraft's Level: blocks in chunks of sections, entities, time and registries.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Level implements BlockGetter {
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final RegistryAccess registries = new RegistryAccess();
    private final EnvironmentAttributeReader attributes = new EnvironmentAttributeReader();
    public long gameTime, dayTime = 1000;
    public float rainLevel;
    public boolean thundering;

    public Level() {
        Registry<DamageType> damage = new Registry<>(DamageType::msgId);
        for (String t : new String[]{"generic", "fall", "lava", "in_fire", "on_fire", "drown", "arrow", "mob_attack", "player_attack", "explosion", "fly_into_wall"})
            damage.add(ResourceKey.create(t), new DamageType(t));
        registries.registries.put(Registries.DAMAGE_TYPE, damage);
    }

    /**
     * The bottom and height are fixed at -64 and 384 in every dimension. In Minecraft, the nether
     * starts at 0 with height 256.
     */
    public int getMinY() { return -64; }
    public int getHeight() { return 384; }
    public int getMaxY() { return getMinY() + getHeight() - 1; }
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    /** The sky's darkening: 11 at night, from dusk at 13000 to the clear-weather dawn at 22822, else 0; always 11 in the nether. */
    public int getSkyDarken() {
        if (dimensionKey == NETHER) return 11;
        // In Minecraft, the sky darkens gradually with the sun and more with rain and thunder.
        // Here it is a step, and rainLevel and thundering add nothing.
        long t = Math.floorMod(dayTime, 24000L);
        return t >= 13000 && t < 22822 ? 11 : 0;
    }
    public float getRainLevel(float partial) { return rainLevel; }
    public boolean isThundering() { return thundering; }
    /** The nether's time of day stands still; dayTime is the overworld's clock. */
    public DimensionType dimensionType() { return new DimensionType(dimensionKey == NETHER); }
    public RegistryAccess registryAccess() { return registries; }
    public EnvironmentAttributeReader environmentAttributes() { return attributes; }
    public List<Entity> entities() { return entities; }
    public net.minecraft.world.Difficulty difficulty = net.minecraft.world.Difficulty.NORMAL;
    public net.minecraft.world.Difficulty getDifficulty() { return difficulty; }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> c, AABB area, java.util.function.Predicate<? super T> p) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities)
            if (c.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(area) && p.test(c.cast(e))) out.add(c.cast(e));
        return out;
    }

    private static long key(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xffffffffL); }

    public LevelChunk getChunk(int cx, int cz) { return chunks.get(key(cx, cz)); }
    public boolean hasChunk(int cx, int cz) { return chunks.containsKey(key(cx, cz)); }
    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean hasChunkAt(int x, int z) { return hasChunk(x >> 4, z >> 4); }

    /** Makes the chunk if it is not there yet; true when it is new. */
    public boolean loadChunk(int cx, int cz) {
        if (hasChunk(cx, cz)) return false;
        chunks.put(key(cx, cz), new LevelChunk(this, new ChunkPos(cx, cz)));
        return true;
    }

    @Override public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY() - getMinY();
        LevelChunk c = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (c == null || y < 0 || y >= getHeight()) return Blocks.AIR.defaultBlockState();
        return c.getSections()[y >> 4].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    /** The y just above the highest block that blocks motion or holds a fluid; the bottom where there is none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The type is ignored, so every heightmap follows one rule. In Minecraft, WORLD_SURFACE
        // counts any non-air block and MOTION_BLOCKING_NO_LEAVES skips leaves.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = getMaxY(); y >= getMinY(); y--) {
            BlockState s = getBlockState(pos.set(x, y, z));
            if (s.blocksMotion() || !s.getFluidState().isEmpty()) return y + 1;
        }
        return getMinY();
    }

    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create("overworld");
    public static final ResourceKey<Level> NETHER = ResourceKey.create("the_nether");
    /** Which dimension this level is; set by the scenario's "dimension" line. */
    public ResourceKey<Level> dimensionKey = OVERWORLD;

    public ResourceKey<Level> dimension() { return dimensionKey; }

    /** The light at the position, 0..15: full sky light where nothing above blocks the sky, else none. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        // Minecraft takes the higher of sky light and block light, which spreads from torches or
        // lava. Here block light never counts.
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) ? 15 - getSkyDarken() : 0;
    }

    /** Sets a block in a loaded chunk; false where there is none. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // flags is ignored, and no neighbour or client updates follow, unlike Minecraft's
        // setBlock.
        int y = pos.getY() - getMinY();
        LevelChunk c = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (c == null || y < 0 || y >= getHeight()) return false;
        c.getSections()[y >> 4].setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
        return true;
    }

    /**
     * The first block along the segment whose collision shape the segment enters, a fluid counting as a
     * full block; a miss at the segment's end when there is none. Blocks are visited in the order the
     * segment crosses them.
     */
    public BlockHitResult clip(ClipContext c) {
        Vec3 a = c.getFrom(), d = c.getTo().subtract(a);
        int[] p = {(int) Math.floor(a.x), (int) Math.floor(a.y), (int) Math.floor(a.z)};
        double[] from = {a.x, a.y, a.z}, dir = {d.x, d.y, d.z}, next = new double[3], step = new double[3];
        for (int k = 0; k < 3; k++) {
            step[k] = dir[k] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dir[k]);
            next[k] = dir[k] == 0 ? Double.POSITIVE_INFINITY
                    : (dir[k] > 0 ? p[k] + 1 - from[k] : from[k] - p[k]) * step[k];
        }
        while (true) {
            BlockPos pos = new BlockPos(p[0], p[1], p[2]);
            BlockState s = getBlockState(pos);
            List<AABB> boxes = new ArrayList<>(s.getCollisionShape(this, pos).toAabbs());
            // Minecraft's Fluid.ANY uses the fluid's own shape, which is lower than a full block
            // for flowing fluid. Here any fluid is a full cube.
            if (!s.getFluidState().isEmpty()) boxes.add(new AABB(0, 0, 0, 1, 1, 1));
            double best = Double.POSITIVE_INFINITY;
            int face = -1;
            for (AABB b : boxes) {
                double[] lo = {b.minX + p[0], b.minY + p[1], b.minZ + p[2]}, hi = {b.maxX + p[0], b.maxY + p[1], b.maxZ + p[2]};
                double in = 0, out = 1;
                int axis = -1;
                for (int k = 0; k < 3 && in <= out; k++) {
                    if (dir[k] == 0) {
                        if (from[k] < lo[k] || from[k] > hi[k]) in = 2;
                        continue;
                    }
                    double t1 = (lo[k] - from[k]) / dir[k], t2 = (hi[k] - from[k]) / dir[k];
                    if (Math.min(t1, t2) > in) { in = Math.min(t1, t2); axis = k; }
                    out = Math.min(out, Math.max(t1, t2));
                }
                if (in <= out && in < best) { best = in; face = axis; }
            }
            if (best <= 1) {
                Direction f = switch (face) {
                    case 0 -> dir[0] > 0 ? Direction.WEST : Direction.EAST;
                    case 2 -> dir[2] > 0 ? Direction.NORTH : Direction.SOUTH;
                    default -> dir[1] > 0 ? Direction.DOWN : Direction.UP;
                };
                return new BlockHitResult(a.add(d.scale(best)), f, pos, false);
            }
            int k = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            // A miss always faces UP here. Minecraft's miss faces the direction nearest the
            // reverse of the segment.
            if (next[k] > 1) return new BlockHitResult(c.getTo(), Direction.UP, BlockPos.containing(c.getTo().x, c.getTo().y, c.getTo().z), true);
            p[k] += dir[k] > 0 ? 1 : -1;
            next[k] += step[k];
        }
    }
}
