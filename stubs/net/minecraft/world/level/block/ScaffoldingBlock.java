// Stand-in for Minecraft's ScaffoldingBlock.
package net.minecraft.world.level.block;

public class ScaffoldingBlock extends Block {
    public ScaffoldingBlock(String id) { super(id); }
}
