// Stand-in for Minecraft's AbstractDragonSittingPhase: the phases in which the dragon perches.
package net.minecraft.world.entity.boss.enderdragon.phases;

public abstract class AbstractDragonSittingPhase implements DragonPhaseInstance {}
