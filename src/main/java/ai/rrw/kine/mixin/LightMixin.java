/*
 * Changes the light texture each update: its effect checks go through Sight.sees, and fullbright
 * overwrites the brightness table afterwards.
 */
package ai.rrw.kine.mixin;

import ai.rrw.kine.Settings;
import ai.rrw.kine.view.Sight;

import java.util.Arrays;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The light the world is drawn at each frame: no darkness effect, and fullbright. */
@Mixin(LightTexture.class)
public class LightMixin {
    /**
     * The game's per-level brightness array that the update fills.
     */
    @Shadow @Final private float[] brightness;

    /** The effect checks of the light update see only the effects the view keeps. */
    @Redirect(method = "updateLightTexture", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;hasEffect(Lnet/minecraft/core/Holder;)Z"))
    private boolean kine$seesEffect(LivingEntity viewer, Holder<MobEffect> effect) {
        // Replaces every hasEffect call in updateLightTexture.
        return Sight.sees(viewer, effect);
    }

    /** Fullbright: every light level is drawn at full brightness. */
    @Inject(method = "updateLightTexture", at = @At("TAIL"))
    private void kine$fullbright(CallbackInfo ci) {
        // At the tail, after the game has filled the table, so fullbright replaces every entry
        // rather than being recomputed over.
        if (Settings.fullbright) Arrays.fill(brightness, 1f);
    }
}
