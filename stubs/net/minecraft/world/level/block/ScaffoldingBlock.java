// Stand-in for Minecraft's ScaffoldingBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class ScaffoldingBlock extends Block {
    public static final Property<Integer> DISTANCE = new Property<>("distance", 7);
    public static final Property<Boolean> BOTTOM = new Property<>("bottom", false);

    public ScaffoldingBlock(String id) { super(id); }
}
