// Stand-in for Minecraft's Creeper.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Creeper extends Mob {
    public Creeper(EntityType<?> type, Level level) { super(type, level); }

    public boolean powered;

    public boolean isPowered() { return powered; }
}
