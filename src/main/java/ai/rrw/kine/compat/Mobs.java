package ai.rrw.kine.compat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;

/*
 * Entity-type checks by the path of the type's registry id.
 */
public final class Mobs {
    private Mobs() {}

    /**
     * Matches the path alone, so an id with that path in any namespace counts.
     */
    public static boolean is(Entity e, String id) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().equals(id);
    }
}
