// Stand-in for Minecraft's ChargedProjectiles component: what a loaded crossbow holds.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record ChargedProjectiles(List<ItemStack> items) {
    public boolean isEmpty() { return items.isEmpty(); }
}
