// Stand-in for Minecraft 26.2+'s AbstractCubeMob, the base of slimes and magma cubes.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class AbstractCubeMob extends Mob implements net.minecraft.world.entity.monster.Enemy {
    public int size = 1;

    protected AbstractCubeMob(EntityType<?> type, Level level) { super(type, level); }

    public int getSize() { return size; }
}
