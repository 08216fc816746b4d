// Stand-in for Minecraft's AbstractContainerMenu: a container's slots, the stack on the cursor, and clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }

    public ItemStack getCarried() { return carried; }

    public Slot getSlot(int i) { return slots.get(i); }

    /** A click on a slot, as the server carries it out. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        Slot s = slots.get(slotId);
        ItemStack in = s.getItem();
        // Any input other than SWAP acts as a full-stack left click, whatever the button. In
        // Minecraft, a right click picks up half the stack or puts down one item.
        if (input == ContainerInput.SWAP) {
            Inventory inv = player.getInventory();
            ItemStack other = button == 40 ? player.getOffhandItem() : inv.getItem(button);
            if (!other.isEmpty() && !s.mayPlace(other)) return;
            s.set(other);
            if (button == 40) player.setItemSlot(EquipmentSlot.OFFHAND, in);
            else inv.setItem(button, in);
        } else if (carried.isEmpty()) {
            carried = in;
            s.set(ItemStack.EMPTY);
        } else if (in.isEmpty() || in.is(carried.getItem()) && in.getCount() < in.getMaxStackSize()) {
            if (!s.mayPlace(carried)) return;
            int n = in.isEmpty() ? carried.getCount() : Math.min(carried.getCount(), in.getMaxStackSize() - in.getCount());
            if (in.isEmpty()) {
                ItemStack put = carried.copy();
                put.setCount(n);
                s.set(put);
            } else {
                in.setCount(in.getCount() + n);
            }
            carried.shrink(n);
            if (carried.isEmpty()) carried = ItemStack.EMPTY;
        } else if (s.mayPlace(carried)) {
            s.set(carried);
            carried = in;
        }
    }
}
