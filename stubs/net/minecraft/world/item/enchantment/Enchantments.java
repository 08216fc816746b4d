// Stand-in for Minecraft's Enchantments keys (those Kine reads).
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    public static final ResourceKey<Enchantment> SHARPNESS = ResourceKey.create("sharpness");
    public static final ResourceKey<Enchantment> SMITE = ResourceKey.create("smite");
    public static final ResourceKey<Enchantment> BANE_OF_ARTHROPODS = ResourceKey.create("bane_of_arthropods");
    public static final ResourceKey<Enchantment> SWEEPING_EDGE = ResourceKey.create("sweeping_edge");
    public static final ResourceKey<Enchantment> POWER = ResourceKey.create("power");
    public static final ResourceKey<Enchantment> PIERCING = ResourceKey.create("piercing");
    public static final ResourceKey<Enchantment> UNBREAKING = ResourceKey.create("unbreaking");
}
