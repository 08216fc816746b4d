// Stand-in for Minecraft's Items: those scenarios and Kine use, by id path.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public final class Items {
    private static final Map<String, Item> BY_ID = new HashMap<>();

    public static final Item AIR = add("air", 64, 0, Map.of());
    public static final Item STONE = add("stone", 64, 0, Map.of());
    public static final Item ELYTRA = add("elytra", 1, 432, Map.of(DataComponents.GLIDER, Unit.INSTANCE));
    public static final Item FIREWORK_ROCKET = add("firework_rocket", 64, 0, Map.of());
    public static final Item TOTEM_OF_UNDYING = add("totem_of_undying", 1, 0, Map.of());
    public static final Item SHIELD = add("shield", 1, 336, Map.of(DataComponents.BLOCKS_ATTACKS,
            new BlocksAttacks(List.of(new BlocksAttacks.DamageReduction(90, Optional.empty(), 0, 1)), Optional.empty())));
    /**
     * Unlike Minecraft's trident, this one has no attribute modifiers, so it strikes like an empty
     * hand.
     */
    public static final Item TRIDENT = add("trident", 1, 250, Map.of(DataComponents.PIERCING_WEAPON, Unit.INSTANCE));
    public static final Item BOW = add("bow", 1, 384, Map.of());
    public static final Item CROSSBOW = add("crossbow", 1, 465, Map.of());
    public static final Item ARROW = add("arrow", 64, 0, Map.of());
    public static final Item SPLASH_POTION = add("splash_potion", 1, 0, Map.of());
    public static final Item WOODEN_SWORD = tool("wooden_sword", 59, 3, -2.4);
    public static final Item STONE_SWORD = tool("stone_sword", 131, 4, -2.4);
    public static final Item IRON_SWORD = tool("iron_sword", 250, 5, -2.4);
    public static final Item DIAMOND_SWORD = tool("diamond_sword", 1561, 6, -2.4);
    public static final Item IRON_AXE = tool("iron_axe", 250, 8, -3.1);
    public static final Item IRON_PICKAXE = tool("iron_pickaxe", 250, 3, -2.8);
    public static final Item DIAMOND_PICKAXE = tool("diamond_pickaxe", 1561, 4, -2.8);
    public static final Item IRON_SHOVEL = tool("iron_shovel", 250, 3.5, -3.0);
    public static final Item WATER_BUCKET = add("water_bucket", 1, 0, Map.of());
    public static final Item BUCKET = add("bucket", 16, 0, Map.of());
    public static final Item TURTLE_HELMET = add("turtle_helmet", 1, 275, Map.of());
    public static final Item GOLDEN_HELMET = add("golden_helmet", 1, 77, Map.of());
    public static final Item CARVED_PUMPKIN = add("carved_pumpkin", 64, 0, Map.of());
    public static final Item COOKED_BEEF = food("cooked_beef", 8, 0.8f);
    public static final Item BEEF = food("beef", 3, 0.3f);
    public static final Item BREAD = food("bread", 5, 0.6f);
    public static final Item CHICKEN = food("chicken", 2, 0.3f);
    public static final Item ROTTEN_FLESH = food("rotten_flesh", 4, 0.1f);
    public static final Item SPIDER_EYE = food("spider_eye", 2, 0.8f);
    public static final Item POISONOUS_POTATO = food("poisonous_potato", 2, 0.3f);
    public static final Item PUFFERFISH = food("pufferfish", 1, 0.1f);
    public static final Item CHORUS_FRUIT = food("chorus_fruit", 4, 0.3f);
    public static final Item SUSPICIOUS_STEW = food("suspicious_stew", 6, 0.6f);
    public static final Item GOLDEN_APPLE = food("golden_apple", 4, 1.2f);
    public static final Item ENCHANTED_GOLDEN_APPLE = food("enchanted_golden_apple", 4, 1.2f);

    /**
     * Unlike Minecraft's, these two pickaxes have no attribute modifiers and attack like an empty
     * hand. They get only mining data in the static block below.
     */
    public static final Item WOODEN_PICKAXE = add("wooden_pickaxe", 1, 59, Map.of());
    public static final Item STONE_PICKAXE = add("stone_pickaxe", 1, 131, Map.of());

    static {
        tool(WOODEN_PICKAXE, BlockTags.MINEABLE_WITH_PICKAXE, 2, 0);
        tool(STONE_PICKAXE, BlockTags.MINEABLE_WITH_PICKAXE, 4, 1);
        tool(IRON_PICKAXE, BlockTags.MINEABLE_WITH_PICKAXE, 6, 2);
        tool(DIAMOND_PICKAXE, BlockTags.MINEABLE_WITH_PICKAXE, 8, 3);
        tool(IRON_AXE, BlockTags.MINEABLE_WITH_AXE, 6, 2);
        tool(IRON_SHOVEL, BlockTags.MINEABLE_WITH_SHOVEL, 6, 2);
    }

    private static void tool(Item i, TagKey<Block> mineable, float speed, int tier) {
        i.mineable = mineable;
        i.speed = speed;
        i.tier = tier;
    }

    /** The item with this id path, e.g. "elytra". */
    public static Item byId(String id) {
        Item i = BY_ID.get(id);
        if (i == null) throw new IllegalArgumentException("unknown item " + id);
        return i;
    }

    private static Item add(String id, int stack, int damage, Map<DataComponentType<?>, Object> c) {
        Item i = new Item(id, stack, damage, c);
        BY_ID.put(id, i);
        return i;
    }

    /** A tool or weapon: its attack damage and speed as main-hand modifiers on the player's 1 and 4. */
    private static Item tool(String id, int durability, double damage, double speed) {
        return add(id, 1, durability, Map.of(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(List.of(
                new ItemAttributeModifiers.Entry(Attributes.ATTACK_DAMAGE, new AttributeModifier(Identifier.withDefaultNamespace("base_attack_damage"),
                        damage, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND),
                new ItemAttributeModifiers.Entry(Attributes.ATTACK_SPEED, new AttributeModifier(Identifier.withDefaultNamespace("base_attack_speed"),
                        speed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)))));
    }

    private static Item food(String id, int nutrition, float saturation) {
        // canAlwaysEat is always false here, and no food gives effects. In Minecraft, golden
        // apples and chorus fruit can be eaten at full hunger, and foods such as rotten flesh or
        // golden apples give effects.
        return add(id, 64, 0, Map.of(DataComponents.FOOD, new FoodProperties(nutrition, saturation, false)));
    }
}
