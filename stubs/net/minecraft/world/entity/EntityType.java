// Stand-in for Minecraft's EntityType: id path, size and how to make one.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.Level;

/**
 * Types register themselves by id when built, and byId throws on an unknown id, while the game's
 * lookup by name returns an empty Optional.
 */
public final class EntityType<T extends Entity> {
    private static final Map<String, EntityType<?>> BY_ID = new HashMap<>();
    private final String id;
    public final float width, height, maxHealth;
    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(String id, float width, float height, float maxHealth, BiFunction<EntityType<T>, Level, T> factory) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
        this.factory = factory;
        BY_ID.put(id, this);
    }

    public String id() { return id; }
    public T create(Level level) { return factory.apply(this, level); }
    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) { return net.minecraft.tags.EntityTypeTags.contains(tag, id); }

    public static EntityType<?> byId(String id) {
        EntityTypes.init();
        EntityType<?> t = BY_ID.get(id);
        if (t == null) throw new IllegalArgumentException("unknown entity " + id);
        return t;
    }
}
