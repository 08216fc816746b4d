// Stand-in for Minecraft's LivingEntity: health, hurt time, equipment, effects and gliding.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private float health;
    public int hurtTime;
    /** 26.1/26.2 name the swing flag a field; 26.3 reads it through isSwinging(). */
    public boolean swinging;
    public int damageCooldownTime;
    protected float yHeadRot;
    private int noJumpDelay;
    protected boolean fallFlying;
    protected final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    protected final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        health = type.maxHealth;
    }

    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0, Math.min(getMaxHealth(), h)); }
    public float getMaxHealth() { return getType().maxHealth; }
    public boolean isDeadOrDying() { return health <= 0; }
    public boolean isSwinging() { return swinging; }
    public float getYHeadRot() { return yHeadRot; }
    public boolean isFallFlying() { return fallFlying; }
    public boolean isUsingItem() { return false; }
    public ItemStack getItemBlockingWith() { return null; }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public boolean hasEffect(Holder<MobEffect> e) { return effects.containsKey(e); }
    public MobEffectInstance getEffect(Holder<MobEffect> e) { return effects.get(e); }
    public void addEffect(MobEffectInstance e) { effects.put(e.getEffect(), e); }

    /** A glider in the slot that is not about to break. */
    public static boolean canGlideUsing(ItemStack stack, EquipmentSlot slot) {
        return stack.has(DataComponents.GLIDER) && slot == EquipmentSlot.CHEST && !stack.nextDamageWillBreak();
    }

    /** Takes damage unless still invulnerable from the last hit; returns whether it landed. */
    public boolean hurt(float amount, String cause) {
        if (invulnerableTime > 10 || damageCooldownTime > 0 || isDeadOrDying()) return false;
        setHealth(health - amount);
        hurtTime = 10;
        invulnerableTime = 20;
        damageCooldownTime = 10;
        standin.game.Log.event("hurt", getType().id() + " took " + amount + " (" + cause + "), health " + health);
        if (isDeadOrDying()) discard();
        return true;
    }

    @Override public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        if (damageCooldownTime > 0) damageCooldownTime--;
        if (noJumpDelay > 0) noJumpDelay--;
        effects.values().removeIf(MobEffectInstance::tickDown);
    }
}
