// Stand-in for Minecraft's EnderDragonPhaseManager: the dragon's current phase.
package net.minecraft.world.entity.boss.enderdragon.phases;

public class EnderDragonPhaseManager {
    /**
     * The phase starts as one with no behaviour, while Minecraft's dragon starts hovering.
     */
    public DragonPhaseInstance phase = new DragonPhaseInstance() {};

    public DragonPhaseInstance getCurrentPhase() { return phase; }
}
