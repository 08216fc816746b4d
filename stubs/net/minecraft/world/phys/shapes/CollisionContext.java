// Stand-in for Minecraft's CollisionContext: which shape of a block an entity collides with.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public interface CollisionContext {
    static CollisionContext empty() { return (state, level, pos) -> state.getCollisionShape(level, pos); }

    /** The stand-in's shapes are the same for every entity. */
    static CollisionContext of(Entity e) { return empty(); }

    VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos);
}
