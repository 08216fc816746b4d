// Stand-in for Minecraft's BlockState: a block with property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values;

    public BlockState(Block block, Map<Property<?>, Object> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }
    public boolean is(Block b) { return block == b; }
    public boolean is(TagKey<Block> tag) { return block.tags().contains(tag); }
    public boolean isAir() { return block == Blocks.AIR; }
    public FluidState getFluidState() { return block.fluid(); }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Property<T> p) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("no property " + p.name() + " on " + block);
        return (T) values.get(p);
    }

    public <T> BlockState setValue(Property<T> p, T v) {
        Map<Property<?>, Object> m = new HashMap<>(values);
        m.put(p, v);
        // Each call builds a fresh state, so states match only by equals; Minecraft reuses one
        // shared instance per combination of values.
        return new BlockState(block, m);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.shape(this); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return block.shape(this); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return block.shape(this); }
    public boolean blocksMotion() { return !block.shape(this).isEmpty() && block != Blocks.COBWEB; }
    /**
     * Always false here; in Minecraft, blocks with a random offset, such as flowers, return true.
     */
    public boolean hasOffsetFunction() { return false; }
    /** One box of the collision shape covers the whole face. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // Only a single box counts here; in Minecraft several boxes that together fill the face
        // also make it sturdy.
        int a = face.getAxis().ordinal();
        for (AABB b : getCollisionShape(level, pos).toAabbs()) {
            double[] lo = {b.minX, b.minY, b.minZ}, hi = {b.maxX, b.maxY, b.maxZ};
            boolean covers = face.getStepX() + face.getStepY() + face.getStepZ() < 0 ? lo[a] <= 0 : hi[a] >= 1;
            for (int i = 0; i < 3; i++) if (i != a && (lo[i] > 0 || hi[i] < 1)) covers = false;
            if (covers) return true;
        }
        return false;
    }
    /**
     * Only the top is checked; Minecraft also counts a shape reaching below 0 or past 1 on any
     * axis.
     */
    public boolean hasLargeCollisionShape() { return block.shape(this).max(Direction.Axis.Y) > 1; }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.defaultDestroyTime(); }
    /**
     * The share of the block one tick of breaking does: the player's speed on it over the hardness, over 30
     * with the right tool or where none is needed, else over 100; at once for hardness 0, never for
     * unbreakable (-1).
     */
    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        float hardness = getDestroySpeed(level, pos);
        if (hardness < 0) return 0;
        return hardness == 0 ? 1 : player.getDestroySpeed(this) / hardness / (player.hasCorrectToolForDrops(this) ? 30 : 100);
    }
    /** Stone-like blocks drop only when mined with the right tool. */
    public boolean requiresCorrectToolForDrops() { return block.requiresTool(); }

    @Override public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }
    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }
    @Override public String toString() { return values.isEmpty() ? block.id() : block.id() + values.values(); }
}
