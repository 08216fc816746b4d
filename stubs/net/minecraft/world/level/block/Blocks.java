// Stand-in for Minecraft's Blocks: the blocks scenarios and Kine use, by id path.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    private static final Map<String, Block> BY_ID = new HashMap<>();
    private static final Function<BlockState, VoxelShape> NONE = s -> Shapes.empty();

    public static final Block AIR = add(new Block("air"), 0, NONE);
    public static final Block STONE = add(new Block("stone"), 1.5f, null);
    public static final Block DIRT = add(new Block("dirt"), 0.5f, null);
    public static final Block GRASS_BLOCK = add(new Block("grass_block"), 0.6f, null);
    public static final Block OAK_PLANKS = add(new Block("oak_planks"), 2, null);
    public static final Block BEDROCK = add(new Block("bedrock"), -1, null);
    public static final Block OBSIDIAN = add(new Block("obsidian"), 50, null);
    public static final Block WATER = fluid(add(new Block("water"), 100, NONE), FluidTags.WATER);
    public static final Block LAVA = fluid(add(new Block("lava"), 100, NONE), FluidTags.LAVA);
    public static final Block BUBBLE_COLUMN = fluid(add(new Block("bubble_column"), 0, NONE), FluidTags.WATER);
    public static final Block OAK_DOOR = tag(add(new DoorBlock("oak_door"), 3, s -> panel(s, 3)), BlockTags.WOODEN_DOORS);
    /**
     * Closed, this panel always lies at the bottom; Minecraft's trapdoor sits at the top or bottom
     * according to its half property.
     */
    public static final Block OAK_TRAPDOOR = add(new TrapDoorBlock("oak_trapdoor"), 3,
            s -> s.getValue(BlockStateProperties.OPEN) ? panel(s, 3) : Shapes.box(0, 0, 0, 1, 3 / 16.0, 1));
    public static final Block OAK_FENCE_GATE = add(new FenceGateBlock("oak_fence_gate"), 2,
            s -> s.getValue(BlockStateProperties.OPEN) ? Shapes.empty() : Shapes.box(0, 0, 6 / 16.0, 1, 1.5, 10 / 16.0));
    public static final Block LADDER = tag(add(new Block("ladder"), 0.4f, s -> panel(s, 3)), BlockTags.CLIMBABLE);
    public static final Block VINE = tag(add(new Block("vine"), 0.2f, NONE), BlockTags.CLIMBABLE);
    /**
     * One fixed top plate for every entity; Minecraft's scaffolding picks its collision from where
     * the entity is and whether it is descending.
     */
    public static final Block SCAFFOLDING = tag(add(new ScaffoldingBlock("scaffolding"), 0,
            s -> Shapes.box(0, 14 / 16.0, 0, 1, 1, 1)), BlockTags.CLIMBABLE);
    /**
     * Fences and walls get only the centre post here; Minecraft's versions also reach arms toward
     * connected neighbours.
     */
    public static final Block OAK_FENCE = tag(add(new Block("oak_fence"), 2, s -> Shapes.box(6 / 16.0, 0, 6 / 16.0, 10 / 16.0, 1.5, 10 / 16.0)), BlockTags.FENCES);
    public static final Block COBBLESTONE_WALL = tag(add(new Block("cobblestone_wall"), 2, s -> Shapes.box(4 / 16.0, 0, 4 / 16.0, 12 / 16.0, 1.5, 12 / 16.0)), BlockTags.WALLS);
    public static final Block RED_BED = tag(add(new Block("red_bed"), 0.2f, s -> Shapes.box(0, 0, 0, 1, 9 / 16.0, 1)), BlockTags.BEDS);
    public static final Block SLIME_BLOCK = add(new Block("slime_block"), 0, null);
    public static final Block HONEY_BLOCK = add(new Block("honey_block"), 0, s -> Shapes.box(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 15 / 16.0, 15 / 16.0));
    public static final Block SOUL_SAND = add(new Block("soul_sand"), 0.5f, s -> Shapes.box(0, 0, 0, 1, 14 / 16.0, 1));
    public static final Block ICE = add(new Block("ice"), 0.5f, null);
    public static final Block HAY_BLOCK = add(new Block("hay_block"), 0.5f, null);
    public static final Block SNOW = add(new Block("snow"), 0.1f, NONE);
    public static final Block POWDER_SNOW = add(new Block("powder_snow"), 0.25f, NONE);
    public static final Block COBWEB = add(new Block("cobweb"), 4, NONE);
    public static final Block CACTUS = add(new Block("cactus"), 0.4f, s -> Shapes.box(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 15 / 16.0, 15 / 16.0));
    public static final Block MAGMA_BLOCK = add(new Block("magma_block"), 0.5f, null);
    public static final Block CAMPFIRE = add(new Block("campfire"), 2, s -> Shapes.box(0, 0, 0, 1, 7 / 16.0, 1));
    public static final Block SOUL_CAMPFIRE = add(new Block("soul_campfire"), 2, s -> Shapes.box(0, 0, 0, 1, 7 / 16.0, 1));
    public static final Block FIRE = tag(add(new Block("fire"), 0, NONE), BlockTags.FIRE);
    public static final Block SWEET_BERRY_BUSH = add(new Block("sweet_berry_bush"), 0, NONE);
    public static final Block WITHER_ROSE = add(new Block("wither_rose"), 0, NONE);
    public static final Block POINTED_DRIPSTONE = add(new Block("pointed_dripstone"), 1.5f, s -> Shapes.box(5 / 16.0, 0, 5 / 16.0, 11 / 16.0, 1, 11 / 16.0));
    public static final Block NETHER_PORTAL = add(new Block("nether_portal"), -1, NONE);
    public static final Block END_PORTAL = add(new Block("end_portal"), -1, NONE);
    public static final Block END_GATEWAY = add(new Block("end_gateway"), -1, NONE);

    static {
        STONE.requiresTool = OBSIDIAN.requiresTool = COBBLESTONE_WALL.requiresTool = MAGMA_BLOCK.requiresTool = true;
        SLIME_BLOCK.friction = 0.8f;
        SLIME_BLOCK.bounce = 1f;
        ICE.friction = 0.98f;
        HONEY_BLOCK.speedFactor = 0.4f;
        HONEY_BLOCK.jumpFactor = 0.5f;
        SOUL_SAND.speedFactor = 0.4f;
        RED_BED.bounce = 0.66f;
        HAY_BLOCK.tags = Set.of(BlockTags.BLOCKS_MOTION_IN_HEIGHTMAP, BlockTags.SUPPRESSES_BOUNCE);
        for (Block b : BY_ID.values()) {
            if (b.shape != NONE && b.fluid.isEmpty() && !b.tags.contains(BlockTags.BLOCKS_MOTION_IN_HEIGHTMAP)) {
                Set<TagKey<Block>> t = new java.util.HashSet<>(b.tags);
                t.add(BlockTags.BLOCKS_MOTION_IN_HEIGHTMAP);
                b.tags = Set.copyOf(t);
            }
        }
        facing(OAK_DOOR); facing(OAK_TRAPDOOR); facing(OAK_FENCE_GATE); facing(LADDER);
        // Doors, trapdoors and gates carry only facing and open here; Minecraft's also have
        // properties such as half, hinge or powered.
        OAK_DOOR.defaults = Map.of(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH, BlockStateProperties.OPEN, false);
        OAK_TRAPDOOR.defaults = OAK_DOOR.defaults;
        OAK_FENCE_GATE.defaults = OAK_DOOR.defaults;
        WATER.defaults = Map.of(BlockStateProperties.LEVEL, 0);
        LAVA.defaults = WATER.defaults;
        SCAFFOLDING.defaults = Map.of(ScaffoldingBlock.DISTANCE, 7, ScaffoldingBlock.BOTTOM, false);
    }

    static {
        also(BlockTags.MINEABLE_WITH_PICKAXE, STONE, OBSIDIAN, COBBLESTONE_WALL, MAGMA_BLOCK, ICE, POINTED_DRIPSTONE);
        also(BlockTags.NEEDS_DIAMOND_TOOL, OBSIDIAN);
        also(BlockTags.MINEABLE_WITH_SHOVEL, DIRT, GRASS_BLOCK, SNOW, POWDER_SNOW, SOUL_SAND);
        also(BlockTags.MINEABLE_WITH_AXE, OAK_PLANKS, OAK_DOOR, OAK_TRAPDOOR, OAK_FENCE_GATE, OAK_FENCE, LADDER, CAMPFIRE);
    }

    /** Adds a tag to blocks, keeping the ones they have. */
    private static void also(TagKey<Block> tag, Block... blocks) {
        for (Block b : blocks) {
            Set<TagKey<Block>> t = new java.util.HashSet<>(b.tags);
            t.add(tag);
            b.tags = Set.copyOf(t);
        }
    }

    /** The block with this id path, e.g. "stone". */
    public static Block byId(String id) {
        Block b = BY_ID.get(id);
        if (b == null) throw new IllegalArgumentException("unknown block " + id);
        return b;
    }

    private static Block add(Block b, float destroyTime, Function<BlockState, VoxelShape> shape) {
        b.destroyTime = destroyTime;
        if (shape != null) b.shape = shape;
        BY_ID.put(b.id(), b);
        return b;
    }

    private static Block tag(Block b, TagKey<Block> tag) {
        b.tags = Set.of(tag);
        return b;
    }

    private static Block fluid(Block b, TagKey<net.minecraft.world.level.material.Fluid> kind) {
        // Every state gives a full source whatever its level; in Minecraft the fluid state follows
        // the level property.
        b.fluid = new FluidState(kind, 8);
        return b;
    }

    private static void facing(Block b) {
        b.defaults = Map.of(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
    }

    /** A panel `px` sixteenths thick against the side the state faces away from (doors swing to the side). */
    private static VoxelShape panel(BlockState s, int px) {
        Direction f = s.getValue(BlockStateProperties.HORIZONTAL_FACING);
        if (s.hasProperty(BlockStateProperties.OPEN) && s.getValue(BlockStateProperties.OPEN)) f = clockwise(f);
        double t = px / 16.0;
        return switch (f) {
            case NORTH -> Shapes.box(0, 0, 1 - t, 1, 1, 1);
            case SOUTH -> Shapes.box(0, 0, 0, 1, 1, t);
            case WEST -> Shapes.box(1 - t, 0, 0, 1, 1, 1);
            default -> Shapes.box(0, 0, 0, t, 1, 1);
        };
    }

    private static Direction clockwise(Direction d) {
        return switch (d) {
            case NORTH -> Direction.EAST;
            case EAST -> Direction.SOUTH;
            case SOUTH -> Direction.WEST;
            default -> Direction.NORTH;
        };
    }
}
