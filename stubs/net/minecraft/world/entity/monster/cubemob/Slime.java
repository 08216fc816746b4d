// Stand-in for Minecraft 26.2+'s Slime.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Slime extends AbstractCubeMob {
    public Slime(EntityType<?> type, Level level) { super(type, level); }
}
