// Stand-in for Minecraft's Item: id, stack size, durability and default components.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.component.DataComponentType;

public class Item {
    private final String id;
    final int maxStackSize, maxDamage;
    final Map<DataComponentType<?>, Object> components;
    /** A tool's blocks, its speed on them and its tier (wood 0, stone 1, iron 2, diamond 3). */
    net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> mineable;
    float speed = 1;
    int tier;

    public Item(String id, int maxStackSize, int maxDamage, Map<DataComponentType<?>, Object> components) {
        this.id = id;
        this.maxStackSize = maxStackSize;
        this.maxDamage = maxDamage;
        this.components = components;
    }

    public String id() { return id; }
    public int getDefaultMaxStackSize() { return maxStackSize; }

    @Override public String toString() { return id; }
}
