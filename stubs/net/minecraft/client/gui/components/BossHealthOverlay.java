// Stand-in for Minecraft's BossHealthOverlay: the boss bars, of which the ender dragon's fogs the world.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class BossHealthOverlay {
    /** While an ender dragon is in the level, its bar fogs the world. */
    public boolean shouldCreateWorldFog() {
        // Scans the level's entities here; Minecraft checks each bar's own fog flag.
        for (Entity e : Minecraft.getInstance().level.entitiesForRendering()) if (e instanceof EnderDragon) return true;
        return false;
    }
}
