/*
 * Exposes the client's private block-breaking fields: the block being mined, its progress and the
 * delay before the next.
 */
package ai.rrw.kine.mixin;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The client's block-breaking state: the block being mined, its progress and the delay before the next. */
@Mixin(MultiPlayerGameMode.class)
public interface GameModeAccessor {
    @Accessor("destroyBlockPos")
    BlockPos kine$destroyBlockPos();

    /**
     * Read by the mining HUD as a fraction scaled to a percentage.
     */
    @Accessor("destroyProgress")
    float kine$destroyProgress();

    @Accessor("destroyDelay")
    int kine$destroyDelay();
}
