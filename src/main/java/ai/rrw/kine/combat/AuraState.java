package ai.rrw.kine.combat;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Weapon and damage readings for the combat modules. */
public final class AuraState {
	private AuraState() {}

	/** The main-hand weapon, with the player's current attack delay. */
	public static SwingPlan.Weapon weapon(LocalPlayer p) {
		// Damage, sword flag and sweep ratio come from the held item; only the attack delay is
		// read from the player.
		var w = WeaponSelect.weaponOf(p, p.getMainHandItem());
		return new SwingPlan.Weapon(w.damage(), p.getCurrentItemAttackStrengthDelay(), w.sword(), w.sweepRatio());
	}

	/** Extra damage the held item adds against this target. */
	public static double bonus(ItemStack held, LivingEntity target) {
		return WeaponSelect.bonus(held, target);
	}
}
