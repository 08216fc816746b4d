// Stand-in for Minecraft's FenceGateBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class FenceGateBlock extends Block {
    public static final Property<Boolean> OPEN = BlockStateProperties.OPEN;

    public FenceGateBlock(String id) { super(id); }
}
