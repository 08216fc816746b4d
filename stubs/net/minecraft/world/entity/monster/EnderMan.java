// Stand-in for Minecraft 26.1 and 26.2's EnderMan.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EnderMan extends Monster {
    public EnderMan(EntityType<?> type, Level level) { super(type, level); }
}
