/*
 * Lets Kine's projectile glow add entities to the game's glow-outline check.
 */
package ai.rrw.kine.mixin;

import ai.rrw.kine.combat.ProjectileGlow;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Which entities the game draws with the glow outline: also Kine's glowing projectiles. */
@Mixin(Minecraft.class)
public class GlowMixin {
    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void kine$projectileGlow(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Only ever forces true; when glows is false, the game's own check runs as usual.
        if (ProjectileGlow.glows(entity)) cir.setReturnValue(true);
    }
}
