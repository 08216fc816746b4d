// Stand-in for Minecraft 26.1's MagmaCube, a Slime.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MagmaCube extends Slime {
    public MagmaCube(EntityType<?> type, Level level) { super(type, level); }
}
