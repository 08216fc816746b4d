/*
 * Rates items as melee weapons for the combat planner. weaponOf turns an item's main-hand
 * attribute modifiers and Sweeping Edge level into a SwingPlan.Weapon. bonus adds enchantment
 * damage against one target. best scores each of the nine hotbar slots through SwingPlan.bestCycle
 * and keeps the held slot unless another clearly wins.
 */
package ai.rrw.kine.combat;

import ai.rrw.kine.compat.Compat;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

/** Melee weapons: what an item deals in the main hand, and the best one in the hotbar. */
public final class WeaponSelect {
    private WeaponSelect() {}

    /**
     * The item as a weapon: the player's base attack damage and speed with the item's main-hand modifiers, the ticks a
     * swing takes to charge (20 over the speed), whether it sweeps as a sword, and its Sweeping Edge share.
     */
    static SwingPlan.Weapon weaponOf(LocalPlayer p, ItemStack stack) {
        // modified treats a null result here as no modifiers and returns the player's base value
        // unchanged.
        ItemAttributeModifiers mods = Compat.component(stack, DataComponents.ATTRIBUTE_MODIFIERS);
        double damage = modified(p.getAttributeBaseValue(Attributes.ATTACK_DAMAGE), mods, Attributes.ATTACK_DAMAGE);
        // An attack speed of 1.6 becomes a 20 / 1.6 = 12.5 tick charge below; a speed of zero
        // would divide to infinity.
        double speed = modified(p.getAttributeBaseValue(Attributes.ATTACK_SPEED), mods, Attributes.ATTACK_SPEED);
        int sweep = level(stack, Enchantments.SWEEPING_EDGE);
        // Sweeping Edge I to III give 1/2, 2/3 and 3/4 of the hit to each swept neighbour.
        return new SwingPlan.Weapon(damage, (float) (20 / speed), stack.is(ItemTags.SWORDS), sweep / (sweep + 1.0));
    }

    /** The attribute's value from its base: added values first, then the multiples of that, then the totals. */
    private static double modified(double base, ItemAttributeModifiers mods, Holder<Attribute> a) {
        if (mods == null) return base;
        // add starts at the base so ADD_VALUE amounts sum onto it, share sums the
        // ADD_MULTIPLIED_BASE amounts, and total multiplies in each ADD_MULTIPLIED_TOTAL as 1 +
        // amount.
        double add = base, share = 0, total = 1;
        for (ItemAttributeModifiers.Entry e : mods.modifiers()) {
            // Only modifiers for this attribute whose slot group includes the main hand count.
            if (!e.attribute().equals(a) || !e.slot().test(EquipmentSlot.MAINHAND)) continue;
            double x = e.modifier().amount();
            switch (e.modifier().operation()) {
                case ADD_VALUE -> add += x;
                case ADD_MULTIPLIED_BASE -> share += x;
                case ADD_MULTIPLIED_TOTAL -> total *= 1 + x;
            }
        }
        // Worked: base 1, add +5, share +0.5, one total of +0.1 gives 6 × 1.5 × 1.1 = 9.9.
        return add * (1 + share) * total;
    }

    /**
     * Extra damage of the item against this target: Sharpness 0.5 per level plus 0.5, and 2.5 per level for Smite on
     * the undead and Bane of Arthropods on arthropods.
     */
    static double bonus(ItemStack held, LivingEntity target) {
        int sharp = level(held, Enchantments.SHARPNESS);
        // Sharpness III gives 0.5 × 3 + 0.5 = 2.0; without Sharpness the bonus stays 0, not 0.5.
        double b = sharp > 0 ? 0.5 * sharp + 0.5 : 0;
        if (target.getType().is(EntityTypeTags.SENSITIVE_TO_SMITE)) b += 2.5 * level(held, Enchantments.SMITE);
        if (target.getType().is(EntityTypeTags.SENSITIVE_TO_BANE_OF_ARTHROPODS)) b += 2.5 * level(held, Enchantments.BANE_OF_ARTHROPODS);
        return b;
    }

    /** The item's level of this enchantment, 0 without it. */
    public static int level(ItemStack stack, ResourceKey<Enchantment> key) {
        // Returns the level of the first entry whose holder matches the key.
        for (var e : stack.getEnchantments().entrySet()) if (e.getKey().is(key)) return e.getIntValue();
        return 0;
    }

    /**
     * The hotbar slot whose weapon removes the most damage a tick from this mob, fought among {@code n}: the best
     * repeating cycle of swings ({@link SwingPlan#bestCycle}). The selected slot keeps its place unless another beats
     * it by more than 2%, since changing weapons starts the charge again.
     */
    static int best(LocalPlayer p, SwingPlan.Mob mob, LivingEntity target, int n) {
        var items = Compat.mainItems(p.getInventory());
        // best starts at the held slot, so it is returned when no other slot passes the bar.
        int sel = Compat.selectedSlot(p.getInventory()), best = sel;
        // The held slot's rate raised by 2% is the bar to beat; with a held rate of 1.0, another
        // slot needs more than 1.02.
        double top = rate(p, items.get(sel), mob, target, n) * 1.02;
        // Only hotbar slots 0 to 8 are scored, and the held slot is scored again among them.
        for (int i = 0; i < 9; i++) {
            double r = rate(p, items.get(i), mob, target, n);
            if (r > top) {
                top = r;
                best = i;
            }
        }
        return best;
    }

    /**
     * Scores one item on a fresh Mob built from the caller's health, armour and toughness, so each
     * item gets its own enchantment bonus and the caller's mob is left as it was.
     */
    private static double rate(LocalPlayer p, ItemStack s, SwingPlan.Mob mob, LivingEntity target, int n) {
        SwingPlan.Mob m = new SwingPlan.Mob(mob.health, mob.armour);
        m.toughness = mob.toughness;
        m.bonus = bonus(s, target);
        return SwingPlan.bestCycle(weaponOf(p, s), m, n).rate();
    }
}
