/*
 * Changes fog setup two ways. Every effect check in it goes through Sight.sees, so an effect the
 * view drops adds no fog. The finished FogData is then cleared when Sight asks.
 */
package ai.rrw.kine.mixin;

import ai.rrw.kine.compat.f26.Fog26;
import ai.rrw.kine.view.Sight;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The fog of each frame: no blindness or darkness fog, and no fog of a kind switched off. */
@Mixin(FogRenderer.class)
public class FogMixin {

    /** The effect checks of the fog setup see only the effects the view keeps. */
    @Redirect(method = "setupFog", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;hasEffect(Lnet/minecraft/core/Holder;)Z"))
    private boolean kine$seesEffect(LivingEntity viewer, Holder<MobEffect> effect) {
        // Replaces every hasEffect call in setupFog.
        return Sight.sees(viewer, effect);
    }

    @Inject(method = "setupFog", at = @At("RETURN"))
    private void kine$clearFog(Camera camera, float renderDistance, float partialTick, CallbackInfoReturnable<FogData> cir) {
        // At the return, the cleared values are written into the FogData the game is about to use.
        if (Sight.clearsFog(camera, partialTick)) Fog26.clearFog(cir.getReturnValue(), renderDistance);
    }
}
