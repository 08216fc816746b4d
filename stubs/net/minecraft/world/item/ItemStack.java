// Stand-in for Minecraft's ItemStack: an item, a count, damage and components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
        this.components = new HashMap<>(item.components);
    }

    /** The same item, count, damage and components. */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a.item == b.item && a.getCount() == b.getCount() && a.damage == b.damage && a.components.equals(b.components);
    }

    public Item getItem() { return item; }
    public boolean is(Item i) { return item == i; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int c) { count = c; }
    public void shrink(int n) { count -= n; }
    public boolean isEmpty() { return item == Items.AIR || count <= 0; }
    public int getMaxStackSize() { return item.maxStackSize; }
    public int getDamageValue() { return damage; }
    public void setDamageValue(int d) { damage = d; }
    public int getMaxDamage() { return item.maxDamage; }
    public boolean isDamageableItem() { return item.maxDamage > 0 && !has(net.minecraft.core.component.DataComponents.UNBREAKABLE); }
    public boolean nextDamageWillBreak() { return isDamageableItem() && damage >= item.maxDamage - 1; }
    /**
     * Minecraft's copy returns EMPTY for an empty stack. This one copies the stack whatever its
     * count or item.
     */
    public ItemStack copy() {
        ItemStack s = new ItemStack(item, count);
        s.damage = damage;
        s.components.putAll(components);
        return s;
    }

    /** The tool's speed on its own blocks, 1 elsewhere. */
    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState s) {
        return item.mineable != null && s.is(item.mineable) ? item.speed : 1;
    }

    /** A tool of the block's kind and of the tier it needs. */
    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState s) {
        // Only the diamond-tier tag is checked here. Minecraft also denies drops below the
        // needs_stone_tool and needs_iron_tool tags, so here a wooden pickaxe counts as correct
        // for blocks that need stone or iron.
        return item.mineable != null && s.is(item.mineable)
                && (item.tier >= 3 || !s.is(net.minecraft.tags.BlockTags.NEEDS_DIAMOND_TOOL));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<T> type, T def) { T v = get(type); return v != null ? v : def; }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    public <T> void set(DataComponentType<T> type, T v) { components.put(type, v); }
    public net.minecraft.world.item.enchantment.ItemEnchantments getEnchantments() {
        return getOrDefault(net.minecraft.core.component.DataComponents.ENCHANTMENTS, net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY);
    }
    /** Tag membership by the item's id path: the stand-in's item tags. */
    public boolean is(net.minecraft.tags.TagKey<Item> tag) { return net.minecraft.tags.ItemTags.contains(tag, item.id()); }

    @Override public String toString() {
        if (isEmpty()) return "empty";
        return (count > 1 ? count + " " : "") + item.id() + (isDamageableItem() ? " (" + (item.maxDamage - damage) + "/" + item.maxDamage + ")" : "");
    }
}
