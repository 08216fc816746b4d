// Stand-in for Minecraft's InventoryMenu: the player's own menu (0 crafting result, 1-4 crafting grid,
// 5-8 armour head to feet, 9-35 the main inventory, 36-44 the hotbar, 45 the offhand).
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private static final EquipmentSlot[] ARMOUR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    public InventoryMenu(Player player) {
        super(0);
        // The crafting grid is a plain array. Items put in slots 1-4 never fill the result slot 0,
        // whereas Minecraft crafts into it.
        ItemStack[] grid = new ItemStack[5];
        java.util.Arrays.fill(grid, ItemStack.EMPTY);
        for (int i = 0; i < 5; i++) {
            int k = i;
            slots.add(new Slot(() -> grid[k], s -> grid[k] = s, s -> k > 0));
        }
        // The stand-in knows one kind of armour: gliders, worn on the chest.
        for (EquipmentSlot e : ARMOUR)
            slots.add(new Slot(() -> player.getItemBySlot(e), s -> player.setItemSlot(e, s),
                    s -> e == EquipmentSlot.CHEST && s.has(DataComponents.GLIDER)));
        Inventory inv = player.getInventory();
        for (int i = 9; i < 45; i++) {
            int k = i < 36 ? i : i - 36;
            slots.add(new Slot(() -> inv.getItem(k), s -> inv.setItem(k, s), s -> true));
        }
        slots.add(new Slot(player::getOffhandItem, s -> player.setItemSlot(EquipmentSlot.OFFHAND, s), s -> true));
    }
}
