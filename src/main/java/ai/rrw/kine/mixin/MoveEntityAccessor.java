/*
 * Exposes the entity's onGroundNoBlocks flag for the physics snapshot.
 */
package ai.rrw.kine.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Entity movement state the physics snapshot reads. */
@Mixin(Entity.class)
public interface MoveEntityAccessor {
    @Accessor("onGroundNoBlocks")
    boolean kine$onGroundNoBlocks();
}
