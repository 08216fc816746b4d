// Stand-in for Minecraft's BlockHitResult: the block a ray met and the face it entered, or a miss.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss;

    /**
     * The flag means a miss here; in Minecraft this constructor's flag means the ray started
     * inside.
     */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean miss) {
        super(location);
        this.direction = direction;
        this.blockPos = blockPos;
        this.miss = miss;
    }

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos) { this(location, direction, blockPos, false); }

    public Direction getDirection() { return direction; }
    public BlockPos getBlockPos() { return blockPos; }
    @Override public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
