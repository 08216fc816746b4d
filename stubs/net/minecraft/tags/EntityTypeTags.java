// Stand-in for Minecraft's entity type tags.
package net.minecraft.tags;

import net.minecraft.world.entity.EntityType;

public final class EntityTypeTags {
    public static final TagKey<EntityType<?>> DEFLECTS_PROJECTILES = TagKey.of("deflects_projectiles");
    public static final TagKey<EntityType<?>> SENSITIVE_TO_SMITE = TagKey.of("sensitive_to_smite");
    public static final TagKey<EntityType<?>> SENSITIVE_TO_BANE_OF_ARTHROPODS = TagKey.of("sensitive_to_bane_of_arthropods");

    /** The stand-in's members of each tag, by entity id path. */
    public static boolean contains(TagKey<EntityType<?>> tag, String id) {
        // Fixed members; Minecraft fills tags from data, and its smite tag holds more undead.
        return tag == SENSITIVE_TO_SMITE ? java.util.Set.of("zombie", "skeleton", "wither").contains(id)
                : tag == SENSITIVE_TO_BANE_OF_ARTHROPODS && id.equals("spider");
    }
}
