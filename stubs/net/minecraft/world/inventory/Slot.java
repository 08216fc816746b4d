// Stand-in for Minecraft's Slot: one place of a container menu, over the inventory or equipment it shows.
package net.minecraft.world.inventory;

import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;

public class Slot {
    private final Supplier<ItemStack> get;
    private final Consumer<ItemStack> set;
    private final Predicate<ItemStack> accepts;

    public Slot(Supplier<ItemStack> get, Consumer<ItemStack> set, Predicate<ItemStack> accepts) {
        this.get = get;
        this.set = set;
        this.accepts = accepts;
    }

    public ItemStack getItem() { return get.get(); }
    public void set(ItemStack s) { set.accept(s); }
    public boolean mayPlace(ItemStack s) { return accepts.test(s); }
}
