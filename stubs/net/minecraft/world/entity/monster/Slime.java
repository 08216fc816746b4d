// Stand-in for Minecraft 26.1's Slime.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Slime extends Mob implements Enemy {
    public Slime(EntityType<?> type, Level level) { super(type, level); }

    public int size = 1;

    public int getSize() { return size; }
}
