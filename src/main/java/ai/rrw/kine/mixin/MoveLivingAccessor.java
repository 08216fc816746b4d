/*
 * Exposes the living entity's noJumpDelay counter for the physics snapshot.
 */
package ai.rrw.kine.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Living-entity movement state the physics snapshot reads. */
@Mixin(LivingEntity.class)
public interface MoveLivingAccessor {
    @Accessor("noJumpDelay")
    int kine$noJumpDelay();
}
