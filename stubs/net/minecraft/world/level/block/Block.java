// Stand-in for Minecraft's Block: id, physical factors, tags, fluid and collision shape.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    final String id;
    boolean requiresTool;
    float friction = 0.6f, speedFactor = 1f, jumpFactor = 1f, bounce = 0f, destroyTime = 1.5f;
    Set<TagKey<Block>> tags = Set.of();
    FluidState fluid = FluidState.EMPTY;
    Function<BlockState, VoxelShape> shape = s -> Shapes.block();
    Map<Property<?>, Object> defaults = Map.of();
    private BlockState defaultState;
    /** Ids of the states seen so far, in order of first use; air is 0. */
    private static final Map<BlockState, Integer> IDS = new HashMap<>();

    public Block(String id) { this.id = id; }

    public String id() { return id; }
    /**
     * Ids here are handed out in order of first request, so a state's id depends on call order; in
     * Minecraft they come from a fixed registry.
     */
    public static synchronized int getId(BlockState s) { return s.isAir() ? 0 : IDS.computeIfAbsent(s, k -> IDS.size() + 1); }
    /**
     * A literal of the id here; Minecraft gives a translatable name.
     */
    public Component getName() { return Component.literal(id); }
    public float getFriction() { return friction; }
    public float getSpeedFactor() { return speedFactor; }
    public float getJumpFactor() { return jumpFactor; }
    public float getBounceRestitution() { return bounce; }
    public float defaultDestroyTime() { return destroyTime; }
    public boolean requiresTool() { return requiresTool; }
    public Set<TagKey<Block>> tags() { return tags; }
    public FluidState fluid() { return fluid; }
    public VoxelShape shape(BlockState s) { return shape.apply(s); }
    public Map<Property<?>, Object> defaults() { return defaults; }

    public BlockState defaultBlockState() {
        if (defaultState == null) defaultState = new BlockState(this, defaults);
        return defaultState;
    }

    @Override public String toString() { return id; }
}
