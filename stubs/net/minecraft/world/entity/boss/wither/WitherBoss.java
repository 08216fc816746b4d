// Stand-in for Minecraft's WitherBoss.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class WitherBoss extends Mob {
    public WitherBoss(EntityType<?> type, Level level) { super(type, level); }

    public int invulnerableTicks;
    public boolean powered;

    public int getInvulnerableTicks() { return invulnerableTicks; }
    /**
     * This is a plain flag here, while Minecraft's wither is powered when its health is at or
     * below half its maximum.
     */
    public boolean isPowered() { return powered; }
}
