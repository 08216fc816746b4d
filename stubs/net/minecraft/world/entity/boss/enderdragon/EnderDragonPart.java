// Stand-in for Minecraft's EnderDragonPart: a named box of its dragon, which takes the hits for it.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * There is no hurt override here, while Minecraft's part passes the damage it takes on to its
 * dragon.
 */
public class EnderDragonPart extends Entity {
    public final EnderDragon parentMob;
    private final String name;
    private final float width, height;

    public EnderDragonPart(EnderDragon parent, String name, float width, float height) {
        super(parent.getType(), parent.level());
        this.parentMob = parent;
        this.name = name;
        this.width = width;
        this.height = height;
    }

    @Override public float getBbWidth() { return width; }
    @Override public float getBbHeight() { return height; }
    @Override public AABB getBoundingBox() {
        return new AABB(getX() - width / 2, getY(), getZ() - width / 2, getX() + width / 2, getY() + height, getZ() + width / 2);
    }
    @Override public Component getName() { return Component.literal(parentMob.getType().id() + " " + name); }
}
