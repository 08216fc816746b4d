// Stand-in for Minecraft's Player: inventory, food, game mode, item use and sneaking at edges.
package net.minecraft.world.entity.player;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import standin.game.Log;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final FoodData food = new FoodData();
    public final InventoryMenu inventoryMenu = new InventoryMenu(this);
    public GameType gameMode = GameType.SURVIVAL;
    /** The open menu: the player's own when no container is open. */
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private final Abilities abilities = new Abilities();
    /** Ticks since the last attack or change of held item. */
    protected int attackStrengthTicker;
    private ItemStack lastHeld = ItemStack.EMPTY;

    public Player(EntityType<?> type, Level level) { super(type, level); }

    public Inventory getInventory() { return inventory; }
    public FoodData getFoodData() { return food; }
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    /** Creative and spectator players may fly; the stand-in's players never do. */
    public Abilities getAbilities() {
        abilities.mayfly = isCreative() || isSpectator();
        abilities.instabuild = isCreative();
        return abilities;
    }

    /** Ticks a swing takes to charge fully: 20 over the attack speed. */
    public float getCurrentItemAttackStrengthDelay() { return (float) (20 / getAttributeValue(Attributes.ATTACK_SPEED)); }
    public float getAttackStrengthScale(float partial) {
        return Math.max(0, Math.min(1, (attackStrengthTicker + partial) / getCurrentItemAttackStrengthDelay()));
    }
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /** The charge counts up each tick and starts again when the held item changes. */
    @Override public void tick() {
        ItemStack held = getMainHandItem();
        // Stacks are compared by identity here, while Minecraft resets the charge only when the
        // held item differs, not for another stack of the same item.
        if (held != lastHeld) resetAttackStrengthTicker();
        lastHeld = held;
        attackStrengthTicker++;
        super.tick();
    }

    /** Letting go of a drawn bow looses an arrow: power ((t/20)^2 + 2 t/20) / 3 up to 1, speed 3 times it, plus the
     *  player's motion (not the vertical part on the ground); none below power 0.1. Base damage 2, plus 0.5 per Power
     *  level and 0.5. An arrow is used up outside creative. */
    @Override public void releaseUsingItem() {
        ItemStack bow = getUseItem();
        float f = getTicksUsingItem() / 20f;
        f = Math.min(1, (f * f + f * 2) / 3);
        if (bow.is(Items.BOW) && f >= 0.1f && (getMainHandItem() == bow || getOffhandItem() == bow)) {
            AbstractArrow a = (AbstractArrow) EntityType.byId("arrow").create(level());
            a.setOwner(this);
            a.setPos(getX(), getEyeY() - 0.1, getZ());
            Vec3 m = getDeltaMovement();
            // There is no random spread and no critical arrow at full draw, both of which
            // Minecraft's bow adds.
            a.setDeltaMovement(getViewVector(1).scale(f * 3).add(m.x, onGround() ? 0 : m.y, m.z));
            for (var e : bow.getEnchantments().entrySet())
                if (e.getKey().is(net.minecraft.world.item.enchantment.Enchantments.POWER)) a.baseDamage += 0.5 * e.getIntValue() + 0.5;
            level().entities().add(a);
            if (!isCreative()) arrows().shrink(1);
            Log.event("use", String.format("loosed an arrow at power %.2f, look %.1f %.1f", f, getYRot(), getXRot()));
        }
        super.releaseUsingItem();
    }

    /** The first arrows in the inventory, or an empty stack. */
    private ItemStack arrows() {
        // Only the 36 main slots are searched, while Minecraft looks in the offhand and main hand
        // first.
        for (int i = 0; i < 36; i++) if (inventory.getItem(i).is(Items.ARROW)) return inventory.getItem(i);
        return ItemStack.EMPTY;
    }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    /** The use key on the item in this hand: food starts eating, a rocket boosts a glide; false when nothing happens. */
    public boolean useItem(EquipmentSlot hand) {
        ItemStack s = getItemBySlot(hand);
        FoodProperties f = s.get(DataComponents.FOOD);
        if (f != null && (food.needsFood() || f.canAlwaysEat() || isCreative())) {
            startUsingItem(hand);
            return true;
        }
        if (s.is(Items.BOW) && (isCreative() || !arrows().isEmpty())) {
            startUsingItem(hand);
            return true;
        }
        if (s.is(Items.FIREWORK_ROCKET) && isFallFlying()) {
            boost();
            if (!isCreative()) s.shrink(1);
            Log.event("use", "firework rocket boost, " + s.getCount() + " left");
            return true;
        }
        return false;
    }

    @Override protected void completeUsingItem() {
        ItemStack s = getUseItem();
        FoodProperties f = s.get(DataComponents.FOOD);
        if (f != null) {
            food.eat(f.nutrition(), f.saturation());
            if (!isCreative()) s.shrink(1);
            Log.event("use", "ate " + s.getItem() + ", food " + food.getFoodLevel() + " saturation " + food.getSaturationLevel());
        }
        super.completeUsingItem();
    }

    public boolean hasCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState s) {
        return !s.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(s);
    }

    /** The held item's speed on the block, with efficiency, haste, fatigue, the break speed and under water. */
    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState s) {
        float f = getMainHandItem().getDestroySpeed(s);
        if (f > 1) f += (float) getAttributeValue(Attributes.MINING_EFFICIENCY);
        var haste = getEffect(net.minecraft.world.effect.MobEffects.HASTE);
        if (haste != null) f *= 1 + (haste.getAmplifier() + 1) * 0.2f;
        var fatigue = getEffect(net.minecraft.world.effect.MobEffects.MINING_FATIGUE);
        if (fatigue != null) f *= switch (fatigue.getAmplifier()) { case 0 -> 0.3f; case 1 -> 0.09f; case 2 -> 0.0027f; default -> 8.1e-4f; };
        f *= (float) getAttributeValue(Attributes.BLOCK_BREAK_SPEED);
        if (isEyeInFluid(net.minecraft.tags.FluidTags.WATER))
            f *= (float) getAttributeValue(Attributes.SUBMERGED_MINING_SPEED);
        // There is no slowdown off the ground here, while Minecraft divides the speed by 5 for a
        // player not on the ground.
        return f;
    }

    @Override protected void causeFallDamage(double distance) {
        if (!isCreative() && !isSpectator()) super.causeFallDamage(distance);
    }

    /** Sneaking on the ground: the move is cut back in steps of 0.05 until no more than a step lies below it. */
    @Override protected Vec3 maybeBackOffFromEdge(Vec3 m) {
        if (!isCrouching() || !onGround || m.y > 0) return m;
        AABB b = getBoundingBox();
        double dx = m.x, dz = m.z, down = -maxUpStep();
        while (dx != 0 && noCollision(b.move(dx, down, 0))) dx = toward0(dx);
        while (dz != 0 && noCollision(b.move(0, down, dz))) dz = toward0(dz);
        while (dx != 0 && dz != 0 && noCollision(b.move(dx, down, dz))) {
            dx = toward0(dx);
            dz = toward0(dz);
        }
        return new Vec3(dx, m.y, dz);
    }

    private static double toward0(double d) { return Math.abs(d) < 0.05 ? 0 : d - Math.signum(d) * 0.05; }
}
