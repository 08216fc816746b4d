package ai.rrw.kine.mixin;

import ai.rrw.kine.walk.WalkTable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Client block changes: each block update the server sends, once the client's level holds it. */
@Mixin(ClientLevel.class)
public class BlockChangeMixin {
    /**
     * At the tail, so WalkTable is told of the change only after the client's level stores the new
     * state.
     */
    @Inject(method = "setServerVerifiedBlockState", at = @At("TAIL"))
    private void kine$blockChanged(BlockPos pos, BlockState state, int flags, CallbackInfo ci) {
        WalkTable.blockChanged((ClientLevel) (Object) this, pos.getX(), pos.getY(), pos.getZ());
    }
}
