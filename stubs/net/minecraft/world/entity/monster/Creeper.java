// Stand-in for Minecraft's Creeper: it swells while the local player is within 3 blocks, and on while he stays within
// 7, else shrinks back; at a swell of 30 it blows, hurting him by up to 20 within 6 blocks.
package net.minecraft.world.entity.monster;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    public Creeper(EntityType<?> type, Level level) { super(type, level); }

    public boolean powered;
    private int swell, swellDir = -1;

    public boolean isPowered() { return powered; }

    public int getSwellDir() { return swellDir; }

    @Override public void tick() {
        super.tick();
        Player p = Minecraft.getInstance().player;
        if (p == null || isDeadOrDying()) return;
        double d = distanceTo(p);
        swellDir = (swellDir > 0 || d < 3) && d < 7 ? 1 : -1;
        swell = Math.max(0, swell + swellDir);
        if (swell < 30) return;
        discard();
        standin.game.Log.event("blast", String.format("creeper blows %.1f blocks from the player", d));
        // A powered creeper blows no harder here, while Minecraft doubles a powered creeper's
        // explosion radius.
        if (d < 6) p.hurtArmoured((float) (20 * (1 - d / 6)), "creeper");
    }
}
