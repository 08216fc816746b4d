// Stand-in for Minecraft's DataComponents (those Kine reads).
package net.minecraft.core.component;

import net.minecraft.util.Unit;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.BlocksAttacks;

public final class DataComponents {
    public static final DataComponentType<BlocksAttacks> BLOCKS_ATTACKS = new DataComponentType<>("blocks_attacks");
    public static final DataComponentType<Unit> PIERCING_WEAPON = new DataComponentType<>("piercing_weapon");
    public static final DataComponentType<Unit> GLIDER = new DataComponentType<>("glider");
    /** An item that never wears (set by a scenario's "unbreakable"). */
    public static final DataComponentType<Unit> UNBREAKABLE = new DataComponentType<>("unbreakable");
    public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>("food");
    public static final DataComponentType<net.minecraft.world.item.component.ItemAttributeModifiers> ATTRIBUTE_MODIFIERS =
            new DataComponentType<>("attribute_modifiers");
    public static final DataComponentType<net.minecraft.world.item.enchantment.ItemEnchantments> ENCHANTMENTS =
            new DataComponentType<>("enchantments");
    public static final DataComponentType<net.minecraft.world.item.component.ChargedProjectiles> CHARGED_PROJECTILES =
            new DataComponentType<>("charged_projectiles");
}
