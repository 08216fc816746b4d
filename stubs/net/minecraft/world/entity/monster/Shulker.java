// Stand-in for Minecraft's Shulker.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Shulker extends Mob implements Enemy {
    public Shulker(EntityType<?> type, Level level) { super(type, level); }

    private int rawPeekAmount;

    /**
     * This always gives 0 in this stub, since nothing sets the field; the game reads the peek
     * amount from the shulker's synced entity data.
     */
    private int getRawPeekAmount() { return rawPeekAmount; }
}
