// Stand-in for Minecraft's MobEffects (those Kine and the stand-in read).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> WATER_BREATHING = of("water_breathing");
    public static final Holder<MobEffect> CONDUIT_POWER = of("conduit_power");
    public static final Holder<MobEffect> BREATH_OF_THE_NAUTILUS = of("breath_of_the_nautilus");
    public static final Holder<MobEffect> DARKNESS = of("darkness");
    public static final Holder<MobEffect> BLINDNESS = of("blindness");
    public static final Holder<MobEffect> SLOW_FALLING = of("slow_falling");
    public static final Holder<MobEffect> LEVITATION = of("levitation");
    public static final Holder<MobEffect> JUMP_BOOST = of("jump_boost");
    public static final Holder<MobEffect> SPEED = of("speed");
    public static final Holder<MobEffect> SLOWNESS = of("slowness");
    public static final Holder<MobEffect> NIGHT_VISION = of("night_vision");
    public static final Holder<MobEffect> HASTE = of("haste");
    public static final Holder<MobEffect> MINING_FATIGUE = of("mining_fatigue");
    public static final Holder<MobEffect> DOLPHINS_GRACE = of("dolphins_grace");
    public static final Holder<MobEffect> REGENERATION = of("regeneration");
    public static final Holder<MobEffect> RESISTANCE = of("resistance");

    private static Holder<MobEffect> of(String id) { return Holder.direct(id, new MobEffect(id)); }
}
