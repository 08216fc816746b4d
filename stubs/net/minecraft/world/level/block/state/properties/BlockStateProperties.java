// Stand-in for Minecraft's BlockStateProperties (those Kine reads).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final Property<Direction> HORIZONTAL_FACING = new Property<>("facing", Direction.NORTH);
    public static final Property<Boolean> OPEN = new Property<>("open", false);
    public static final Property<Integer> LEVEL = new Property<>("level", 0);
}
