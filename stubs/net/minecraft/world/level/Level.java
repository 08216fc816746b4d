// Stand-in for Minecraft's Level: blocks in chunks of sections, entities, time and registries.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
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

    public int getMinY() { return -64; }
    public int getHeight() { return 384; }
    public int getMaxY() { return getMinY() + getHeight() - 1; }
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public int getSkyDarken() { return 0; }
    public float getRainLevel(float partial) { return rainLevel; }
    public boolean isThundering() { return thundering; }
    public DimensionType dimensionType() { return new DimensionType(false); }
    public RegistryAccess registryAccess() { return registries; }
    public EnvironmentAttributeReader environmentAttributes() { return attributes; }
    public List<Entity> entities() { return entities; }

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
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) ? 15 - getSkyDarken() : 0;
    }

    /** Sets a block in a loaded chunk; false where there is none. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        int y = pos.getY() - getMinY();
        LevelChunk c = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (c == null || y < 0 || y >= getHeight()) return false;
        c.getSections()[y >> 4].setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
        return true;
    }
}
