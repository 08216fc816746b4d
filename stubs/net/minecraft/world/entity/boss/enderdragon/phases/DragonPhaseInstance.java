// Stand-in for Minecraft's DragonPhaseInstance: one phase of the ender dragon's behaviour.
package net.minecraft.world.entity.boss.enderdragon.phases;

public interface DragonPhaseInstance {}
