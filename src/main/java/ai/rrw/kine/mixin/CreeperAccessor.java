/*
 * Exposes the creeper's private swell counter.
 */
package ai.rrw.kine.mixin;

import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** How far a creeper has swelled toward its blast. */
@Mixin(Creeper.class)
public interface CreeperAccessor {
    @Accessor("swell")
    int kine$swell();
}
