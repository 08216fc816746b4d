// Stand-in for Minecraft's TrapDoorBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class TrapDoorBlock extends Block {
    public static final Property<Boolean> OPEN = BlockStateProperties.OPEN;

    public TrapDoorBlock(String id) { super(id); }
}
