// Stand-in for Minecraft's AbstractThrownPotion.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class AbstractThrownPotion extends Entity {
    public ItemStack item = ItemStack.EMPTY;

    public AbstractThrownPotion(EntityType<?> type, Level level) { super(type, level); }

    public ItemStack getItem() { return item; }
}
