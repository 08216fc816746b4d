/*
 * Replaces the attack key's down flag at the head of continueAttack with what Walk.holdAttack
 * returns, so Walk can hold or release the attack.
 */
package ai.rrw.kine.mixin;

import ai.rrw.kine.walk.Walk;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** The attack key's hold: whether the key counts as down where the game goes on attacking or breaking. */
@Mixin(Minecraft.class)
public class AttackHoldMixin {
    @ModifyVariable(method = "continueAttack", at = @At("HEAD"), argsOnly = true)
    private boolean kine$holdAttack(boolean down) {
        return Walk.holdAttack(down);
    }
}
