// Stand-in for Minecraft's entity type tags.
package net.minecraft.tags;

import net.minecraft.world.entity.EntityType;

public final class EntityTypeTags {
    public static final TagKey<EntityType<?>> DEFLECTS_PROJECTILES = TagKey.of("deflects_projectiles");
}
