// Stand-in for Minecraft's LivingEntity: health, hurt time, equipment, effects, item use and movement.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import standin.game.Log;

/**
 * Drives health, damage, effects, equipment, item use and movement for the stub's living entities;
 * tick runs the timers, and aiStep runs the movement from xxa, zza and jumping.
 */
public class LivingEntity extends Entity {
    private float health;
    public int hurtTime;
    /** 26.1/26.2 name the swing flag a field; 26.3 reads it through isSwinging(). */
    public boolean swinging;
    public int damageCooldownTime;
    protected float yHeadRot;
    private int noJumpDelay;
    protected boolean fallFlying;
    private int fallFlyTicks, swingTime, useItemRemaining, useDuration;
    /** Strafe (left positive) and forward input of this tick's movement. */
    public float xxa, zza;
    protected boolean jumping;
    private ItemStack useItem = ItemStack.EMPTY;
    private EquipmentSlot useHand = EquipmentSlot.MAINHAND;
    /** Remaining burn ticks of each firework rocket pulling this entity. */
    private final List<int[]> rockets = new ArrayList<>();
    protected final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    protected final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private static final Identifier SPRINTING = Identifier.withDefaultNamespace("sprinting");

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
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public int getTicksUsingItem() { return isUsingItem() ? useDuration - useItemRemaining : 0; }
    /**
     * Always null, so nothing here blocks with a shield; the game returns the raised shield while
     * blocking.
     */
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

    public AttributeInstance getAttribute(Holder<Attribute> a) {
        return attributes.computeIfAbsent(a, k -> {
            AttributeInstance i = new AttributeInstance(k, x -> {});
            i.setBaseValue(getAttributeBaseValue(k));
            return i;
        });
    }

    /** Sprinting adds 30% to the movement speed, through a modifier. */
    @Override public void setSprinting(boolean v) {
        super.setSprinting(v);
        getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(SPRINTING);
        if (v) getAttribute(Attributes.MOVEMENT_SPEED).addTransientModifier(
                new AttributeModifier(SPRINTING, 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    public Pose getPose() { return fallFlying ? Pose.FALL_FLYING : isCrouching() ? Pose.CROUCHING : Pose.STANDING; }

    /** Gliding and swimming 0.6 high, crouching 1.5, else the type's size; the eyes at 0.85 of the height. */
    public EntityDimensions getDimensions(Pose pose) {
        // Every type takes these pose heights, where the game gives them to players; its swimming
        // and gliding eyes sit at 0.4, not 0.51.
        float h = pose == Pose.FALL_FLYING || pose == Pose.SWIMMING ? 0.6f : pose == Pose.CROUCHING ? 1.5f : getType().height;
        return new EntityDimensions(getType().width, h, h * 0.85f);
    }

    @Override public float getBbHeight() { return getDimensions(getPose()).height(); }

    /**
     * Fixed 0.08, where the game reads the gravity attribute, so slow falling and gravity changes
     * do nothing here.
     */
    public double getGravity() { return 0.08; }

    /** 0.1 per level of jump boost. */
    public float getJumpBoostPower() {
        MobEffectInstance e = getEffect(MobEffects.JUMP_BOOST);
        return e == null ? 0 : 0.1f * (e.getAmplifier() + 1);
    }

    /** Starts using (eating) the item in this hand for 32 ticks. */
    public void startUsingItem(EquipmentSlot hand) {
        useHand = hand;
        useItem = getItemBySlot(hand);
        // The use length is fixed, where the game asks the item: dried kelp takes 16 ticks and a
        // honey bottle 40.
        useItemRemaining = useDuration = useItem.is(net.minecraft.world.item.Items.BOW) ? 72000 : 32;
        Log.event("use", getType().id() + " started using " + useItem);
    }

    /** The use key let go before the use finished. */
    public void releaseUsingItem() {
        Log.event("use", getType().id() + " stopped using " + useItem);
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /** The use ran its full time. */
    protected void completeUsingItem() { stopUsingItem(); }

    public void swing(net.minecraft.world.InteractionHand hand) { swing(); }

    public void swing() {
        swinging = true;
        swingTime = 0;
    }

    /** A firework rocket attached to this entity, burning a fixed 16 ticks. */
    public void boost() { rockets.add(new int[]{16}); }

    public boolean onClimbable() { return level().getBlockState(blockPosition()).is(BlockTags.CLIMBABLE); }

    protected float getSpeed() { return (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }

    public void startFallFlying() {
        fallFlying = true;
        fallFlyTicks = 0;
        Log.event("glide", getType().id() + " started fall-flying");
    }

    public void stopFallFlying() {
        fallFlying = false;
        Log.event("glide", getType().id() + " stopped fall-flying");
    }

    /** Three blocks fall safely, and each whole block past them costs a point; landing in water hurts nothing. */
    @Override protected void causeFallDamage(double distance) {
        if (isInWater()) return;
        int d = (int) Math.floor(distance - 3);
        if (d > 0) hurt(d, "fall");
    }

    /** Takes damage unless still invulnerable from the last hit; returns whether it landed. */
    public boolean hurt(float amount, String cause) {
        // A hit during invulnerability is refused outright; the game lets a bigger hit through and
        // deals only the difference over the last one.
        if (invulnerableTime > 10 || damageCooldownTime > 0 || isDeadOrDying()) return false;
        setHealth(health - amount);
        hurtTime = 10;
        invulnerableTime = 20;
        damageCooldownTime = 10;
        Log.event("hurt", getType().id() + " took " + amount + " (" + cause + "), health " + health);
        // Removed at once on death, where the game plays a 20-tick death before removal.
        if (isDeadOrDying()) discard();
        return true;
    }

    /** Attribute bases: the attribute's default, 1 attack damage for players, 3 attack damage and 2 natural armour for zombies. */
    public double getAttributeBaseValue(Holder<Attribute> a) {
        if (a == Attributes.ATTACK_DAMAGE && getType().id().equals("player")) return 1;
        if (a == Attributes.ARMOR && getType().id().equals("zombie")) return 2;
        if (a == Attributes.ATTACK_DAMAGE && getType().id().equals("zombie")) return 3;
        return a.value().getDefaultValue();
    }

    /** The entity's own value plus the main-hand item's added values (the stand-in's items add, and worn armour adds nothing). */
    public double getAttributeValue(Holder<Attribute> a) {
        double v = getAttribute(a).getValue();
        for (ItemAttributeModifiers.Entry e : getMainHandItem().getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers())
            if (e.attribute().equals(a) && e.slot().test(EquipmentSlot.MAINHAND)) v += e.modifier().amount();
        return v;
    }

    public int getArmorValue() { return (int) getAttributeValue(Attributes.ARMOR); }

    /** The stand-in has no absorption hearts. */
    public float getAbsorptionAmount() { return 0; }

    /** Damage that armour reduces: at most 20 armour points count, never fewer than a fifth, less against big hits. */
    public boolean hurtArmoured(float amount, String cause) {
        double armour = getArmorValue(), t = 2 + getAttributeValue(Attributes.ARMOR_TOUGHNESS) / 4;
        double real = Math.min(20, Math.max(armour / 5, armour - amount / t));
        return hurt((float) (amount * (1 - real / 25)), cause);
    }

    @Override public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        if (damageCooldownTime > 0) damageCooldownTime--;
        if (noJumpDelay > 0) noJumpDelay--;
        // The swing always lasts 6 ticks; the game shortens it with haste and stretches it with
        // mining fatigue.
        if (swinging && ++swingTime >= 6) swinging = false;
        effects.values().removeIf(MobEffectInstance::tickDown);
        if (isUsingItem()) {
            if (getItemBySlot(useHand) != useItem) releaseUsingItem();
            else if (--useItemRemaining == 0) completeUsingItem();
        }
    }

    /**
     * The movement of the tick from xxa, zza and jumping: fluids, jumping (10-tick cooldown while
     * held), gliding and its wear, attached rockets, then travel.
     */
    public void aiStep() {
        Vec3 v = deltaMovement;
        deltaMovement = new Vec3(Math.abs(v.x) < 0.003 ? 0 : v.x, Math.abs(v.y) < 0.003 ? 0 : v.y, Math.abs(v.z) < 0.003 ? 0 : v.z);
        boolean water = isInWater(), lava = isInLava();
        if (water) {
            fallDistance = 0;
            remainingFireTicks = 0;
        } else if (lava) {
            fallDistance *= 0.5;
            hurt(4, "lava");
            igniteForSeconds(15);
        }
        if (jumping && (water || lava)) {
            deltaMovement = deltaMovement.add(0, 0.04, 0);
        } else if (jumping && onGround && noJumpDelay == 0) {
            jumpFromGround();
            noJumpDelay = 10;
        } else if (!jumping) {
            noJumpDelay = 0;
        }
        if (fallFlying) {
            ItemStack chest = getItemBySlot(EquipmentSlot.CHEST);
            if (onGround || water || lava || !canGlideUsing(chest, EquipmentSlot.CHEST)) stopFallFlying();
            else if (++fallFlyTicks % 20 == 0 && chest.isDamageableItem()) chest.setDamageValue(chest.getDamageValue() + 1);
        }
        rockets.removeIf(r -> {
            if (fallFlying) {
                Vec3 look = getViewVector(1), m = deltaMovement;
                deltaMovement = m.add(look.x * 0.1 + (look.x * 1.5 - m.x) * 0.5, look.y * 0.1 + (look.y * 1.5 - m.y) * 0.5,
                        look.z * 0.1 + (look.z * 1.5 - m.z) * 0.5);
            }
            return --r[0] <= 0;
        });
        travel(xxa * 0.98f, zza * 0.98f);
    }

    /** Jump strength times the block's jump factor, plus jump boost; a sprint jump adds 0.2 along the yaw. */
    protected void jumpFromGround() {
        float f = level().getBlockState(blockPosition()).getBlock().getJumpFactor();
        double power = getAttributeValue(Attributes.JUMP_STRENGTH) * (f != 1 ? f : blockBelow().getJumpFactor()) + getJumpBoostPower();
        deltaMovement = new Vec3(deltaMovement.x, Math.max(power, deltaMovement.y), deltaMovement.z);
        if (isSprinting()) {
            double r = Math.toRadians(yRot);
            deltaMovement = deltaMovement.add(-Math.sin(r) * 0.2, 0, Math.cos(r) * 0.2);
        }
    }

    /**
     * On the ground the input accelerates by speed * 0.216 / friction^3 and motion keeps friction *
     * 0.91 a tick; in the air 0.02 (0.026 sprinting) and 0.91; gravity (0.08) with vertical drag 0.98.
     * Climbable blocks cap the motion at 0.15 and lift at 0.2 while pushing or jumping.
     */
    protected void travel(float strafe, float forward) {
        if (fallFlying) {
            glide();
            return;
        }
        if (isInWater() || isInLava()) {
            swim(strafe, forward, isInWater());
            return;
        }
        float slip = onGround ? blockBelow().getFriction() : 1;
        moveRelative(onGround ? getSpeed() * (0.21600002f / (slip * slip * slip)) : isSprinting() ? 0.026f : 0.02f, strafe, forward);
        if (onClimbable()) {
            fallDistance = 0;
            Vec3 v = deltaMovement;
            double vy = Math.max(v.y, -0.15);
            if (vy < 0 && isCrouching()) vy = 0;
            deltaMovement = new Vec3(Mth.clamp(v.x, -0.15, 0.15), vy, Mth.clamp(v.z, -0.15, 0.15));
        }
        move(deltaMovement);
        Vec3 v = deltaMovement;
        double vy = (horizontalCollision || jumping) && onClimbable() ? 0.2 : v.y;
        float f = slip * 0.91f;
        deltaMovement = new Vec3(v.x * f, (vy - getGravity()) * 0.98, v.z * f);
    }

    /** Water: accelerate 0.02, drag 0.8 (0.9 sprinting), sink 0.005; lava: drag 0.5, sink 0.02. */
    private void swim(float strafe, float forward, boolean water) {
        // No fluid current acts here, where the game also pushes entities along flowing water.
        double y0 = y;
        moveRelative(0.02f, strafe, forward);
        move(deltaMovement);
        Vec3 v = deltaMovement;
        double h = water ? (isSprinting() ? 0.9 : 0.8) : 0.5;
        v = new Vec3(v.x * h, water ? v.y * 0.8 - 0.005 : v.y * 0.5 - 0.02, v.z * h);
        if (horizontalCollision && noCollision(getBoundingBox().move(v.x, v.y + 0.6 - y + y0, v.z))) v = new Vec3(v.x, 0.3, v.z);
        deltaMovement = v;
    }

    /**
     * The glide law: gravity 0.08 less lift from the pitch, sinking turned into speed along the
     * look, climbing paid from speed, the heading eased toward the look, drag 0.99 and 0.98.
     */
    private void glide() {
        Vec3 v = deltaMovement, look = getViewVector(1);
        if (v.y > -0.5) fallDistance = 1;
        double pitch = Math.toRadians(xRot), cos = Math.cos(pitch), lift = cos * cos;
        double hLook = Math.sqrt(look.x * look.x + look.z * look.z), hVel = v.horizontalDistance();
        double vx = v.x, vy = v.y + 0.08 * (-1 + lift * 0.75), vz = v.z;
        if (vy < 0 && hLook > 0) {
            double d = vy * -0.1 * lift;
            vx += look.x * d / hLook;
            vy += d;
            vz += look.z * d / hLook;
        }
        if (pitch < 0 && hLook > 0) {
            double d = hVel * -Math.sin(pitch) * 0.04;
            vx -= look.x * d / hLook;
            vy += d * 3.2;
            vz -= look.z * d / hLook;
        }
        if (hLook > 0) {
            vx += (look.x / hLook * hVel - vx) * 0.1;
            vz += (look.z / hLook * hVel - vz) * 0.1;
        }
        deltaMovement = new Vec3(vx * 0.99, vy * 0.98, vz * 0.99);
        double before = deltaMovement.horizontalDistance();
        move(deltaMovement);
        double hit = (before - deltaMovement.horizontalDistance()) * 10 - 3;
        if (horizontalCollision && hit > 0) hurt((float) hit, "fly_into_wall");
    }
}
