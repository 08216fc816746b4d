package ai.rrw.kine.combat;

import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Rules;
import ai.rrw.kine.mixin.ShulkerAccessor;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.phases.AbstractDragonSittingPhase;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Why a target takes no damage from a projectile even though its hitbox was hit.
 */
final class NoDamage {

    private NoDamage() {}

    /** The refusal's name, or null when the target takes the hit. */
    static String reason(Entity entity, Vec3 from, Holder<DamageType> type, boolean piercing) {
        // A dragon part is judged by its parent dragon. The checks run in this order and the first
        // match names the reason, so an enderman that teleports is never reported as anything
        // else.
        Entity target = entity instanceof EnderDragonPart part ? part.parentMob : entity;
        // Endermen teleport away unless the rule lets a riding enderman take the hit.
        if (Compat.isEnderman(target) && (!Rules.ENDERMAN_RIDING_TAKES_PROJECTILES || !target.isPassenger()))
            return "teleports";
        if (Compat.deflectsProjectiles(target))
            return "deflects";

        // A wither is invulnerable while spawning and armoured when powered.
        if (target instanceof WitherBoss wither) {
            if (wither.getInvulnerableTicks() > 0)
                return "invulnerable";
            if (wither.isPowered())
                return "armoured";
        }
        // Only a fully closed shell, with a peek amount of 0, refuses the hit; any opening lets it
        // through.
        if (target instanceof Shulker shulker
                && ((ShulkerAccessor) shulker).invokeGetRawPeekAmount() == 0)
            return "shell closed";
        if (Compat.heartBoundCreaking(target))
            return "invulnerable";
        if (target instanceof EnderDragon dragon
                && dragon.getPhaseManager().getCurrentPhase() instanceof AbstractDragonSittingPhase)
            return "perched";

        if (target instanceof Player player && Compat.isCreative(player))
            return "creative";

        // A raised shield stops projectiles that don't pierce.
        if (!piercing && target instanceof LivingEntity living && Compat.shieldStops(living, from, type))
            return "shield up";
        // A piercing projectile skips only the shield check; every earlier refusal still applies
        // to it.
        return null;
    }
}
