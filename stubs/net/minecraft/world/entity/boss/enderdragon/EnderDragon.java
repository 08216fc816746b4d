// Stand-in for Minecraft's EnderDragon.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob {
    public EnderDragon(EntityType<?> type, Level level) { super(type, level); }

    private final net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager phases =
            new net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager();

    public net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager getPhaseManager() { return phases; }
}
