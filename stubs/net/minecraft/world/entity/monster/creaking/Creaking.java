// Stand-in for Minecraft's Creaking.
package net.minecraft.world.entity.monster.creaking;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creaking extends net.minecraft.world.entity.monster.Monster {
    public boolean heartBound;

    public Creaking(EntityType<?> type, Level level) { super(type, level); }

    public boolean isHeartBound() { return heartBound; }
}
