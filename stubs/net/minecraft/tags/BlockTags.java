// Stand-in for Minecraft's block tags (those Kine reads).
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> CLIMBABLE = TagKey.of("climbable");
    public static final TagKey<Block> BEDS = TagKey.of("beds");
    public static final TagKey<Block> FIRE = TagKey.of("fire");
    public static final TagKey<Block> FENCES = TagKey.of("fences");
    public static final TagKey<Block> WALLS = TagKey.of("walls");
    public static final TagKey<Block> WOODEN_DOORS = TagKey.of("wooden_doors");
    public static final TagKey<Block> SUPPRESSES_BOUNCE = TagKey.of("suppresses_bounce");
    public static final TagKey<Block> BLOCKS_MOTION_IN_HEIGHTMAP = TagKey.of("blocks_motion_in_heightmap");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = TagKey.of("mineable/pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_AXE = TagKey.of("mineable/axe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = TagKey.of("mineable/shovel");
    public static final TagKey<Block> NEEDS_DIAMOND_TOOL = TagKey.of("needs_diamond_tool");
}
