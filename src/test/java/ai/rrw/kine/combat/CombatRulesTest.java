/*
 * Checks how WeaponSelect reads a weapon's damage, swing delay and sweep from an item and the
 * enchantment bonus it adds per target. Also checks BowTargets' arrow damage.
 */
package ai.rrw.kine.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.junit.jupiter.api.Test;

/** The rules the combat jobs rest on: weapon readings and arrow damage. */
class CombatRulesTest {
    @Test
    void weaponsReadDamageAndSpeedFromTheirModifiersAndEnchantmentsAddTheirBonus() {
        ClientLevel level = new ClientLevel();
        LocalPlayer p = new LocalPlayer(level);
        SwingPlan.Weapon sword = WeaponSelect.weaponOf(p, new ItemStack(Items.DIAMOND_SWORD, 1));
        // Damage 7 and a 12.5-tick delay, which is 20 ticks divided by the attack speed of 1.6.
        assertEquals(7, sword.damage(), 1e-9);
        assertEquals(12.5, sword.delay(), 1e-4);
        assertTrue(sword.sword());
        SwingPlan.Weapon axe = WeaponSelect.weaponOf(p, new ItemStack(Items.IRON_AXE, 1));
        assertEquals(9, axe.damage(), 1e-9);
        // The axe's speed of 0.9 gives 20 / 0.9 ≈ 22.2 ticks.
        assertEquals(20 / 0.9, axe.delay(), 1e-3);
        assertFalse(axe.sword());

        Object2IntOpenHashMap<Holder<Enchantment>> levels = new Object2IntOpenHashMap<>();
        levels.put(new Holder<>(Enchantments.SMITE, new Enchantment("smite")), 5);
        levels.put(new Holder<>(Enchantments.SHARPNESS, new Enchantment("sharpness")), 2);
        levels.put(new Holder<>(Enchantments.SWEEPING_EDGE, new Enchantment("sweeping_edge")), 3);
        ItemStack enchanted = new ItemStack(Items.IRON_SWORD, 1);
        enchanted.set(DataComponents.ENCHANTMENTS, new ItemEnchantments(levels));
        LivingEntity zombie = (LivingEntity) EntityType.byId("zombie").create(level);
        LivingEntity creeper = (LivingEntity) EntityType.byId("creeper").create(level);
        // Sharpness 2 adds 1.5 against anything. Smite adds 2.5 per level, 12.5 at level 5, but
        // only against the zombie, as the creeper case shows.
        assertEquals(1.5 + 12.5, WeaponSelect.bonus(enchanted, zombie), 1e-9);
        assertEquals(1.5, WeaponSelect.bonus(enchanted, creeper), 1e-9);
        // Sweeping edge 3 gives 1 - 1/(3+1) = 0.75.
        assertEquals(0.75, WeaponSelect.weaponOf(p, enchanted).sweepRatio(), 1e-9);
    }

    @Test
    void arrowDamageIsTheRoundedUpSpeedTimesTheBaseDamageAfterArmour() {
        // 2.7 × 2 = 5.4 rounds up to 6; the second case is 3.0 × 5 = 15 exactly.
        assertEquals(6, BowTargets.arrowDamage(2.7, 0, 0, 0), 1e-9);
        assertEquals(15, BowTargets.arrowDamage(3.0, 5, 0, 0), 1e-9);
        // A zombie's 2 armour takes a fifth of its points, 0.4 of 25.
        assertEquals(6 * (1 - 0.4 / 25), BowTargets.arrowDamage(2.7, 0, 2, 0), 1e-9);
    }
}
