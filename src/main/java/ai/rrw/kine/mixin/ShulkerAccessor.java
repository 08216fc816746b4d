/*
 * Calls the shulker's private getRawPeekAmount.
 */
package ai.rrw.kine.mixin;

import net.minecraft.world.entity.monster.Shulker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** How far a shulker's shell is open (0 closed). */
@Mixin(Shulker.class)
public interface ShulkerAccessor {
    @Invoker("getRawPeekAmount")
    int invokeGetRawPeekAmount();
}
