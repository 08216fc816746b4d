// Stand-in for Minecraft's EnderDragon: a hostile boss whose hits land on its parts, which follow it as it moves and
// turns (a plain layout: the head ahead, the body in the middle, a wing each side, the tail behind).
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements Enemy {
    public EnderDragon(EntityType<?> type, Level level) { super(type, level); }

    private final net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager phases =
            new net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager();

    public net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager getPhaseManager() { return phases; }

    /**
     * There are five parts here, while Minecraft's dragon has eight: head, neck, body, three tail
     * pieces and two wings.
     */
    public final EnderDragonPart[] parts = {new EnderDragonPart(this, "head", 1, 1), new EnderDragonPart(this, "body", 5, 3),
            new EnderDragonPart(this, "wing", 4, 2), new EnderDragonPart(this, "wing", 4, 2), new EnderDragonPart(this, "tail", 2, 2)};
    /** Each part's feet from the dragon's: ahead, sideways, up. */
    private static final double[][] AT = {{6, 0, 3}, {0, 0, 2}, {0, 5, 3}, {0, -5, 3}, {-5, 0, 2}};

    @Override public void snapTo(double x, double y, double z, float yRot, float xRot) {
        super.snapTo(x, y, z, yRot, xRot);
        place(true);
    }

    @Override public void tick() {
        super.tick();
        place(false);
    }

    private void place(boolean snap) {
        double yaw = Math.toRadians(getYRot()), fx = -Math.sin(yaw), fz = Math.cos(yaw);
        for (int i = 0; i < parts.length; i++) {
            double x = getX() + fx * AT[i][0] + fz * AT[i][1], y = getY() + AT[i][2], z = getZ() + fz * AT[i][0] - fx * AT[i][1];
            if (snap) {
                parts[i].snapTo(x, y, z, 0, 0);
            } else {
                parts[i].tick();
                parts[i].setPos(x, y, z);
            }
        }
    }
}
