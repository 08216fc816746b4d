// Stand-in for Minecraft's player Inventory: 36 main slots (0-8 the hotbar) and the selected one.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) { this.player = player; }

    public NonNullList<ItemStack> getNonEquipmentItems() { return items; }
    public int getSelectedSlot() { return selected; }
    /**
     * Any slot is taken here, while Minecraft's inventory throws for a slot outside the hotbar, 0
     * to 8.
     */
    public void setSelectedSlot(int slot) {
        if (slot != selected) standin.game.Log.event("slot", "selected hotbar slot " + slot);
        selected = slot;
    }
    public ItemStack getSelectedItem() { return items.get(selected); }
    public ItemStack getItem(int slot) { return items.get(slot); }
    public void setItem(int slot, ItemStack s) { items.set(slot, s); }
}
