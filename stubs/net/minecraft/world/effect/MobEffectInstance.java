// Stand-in for Minecraft's MobEffectInstance: an effect, its amplifier and ticks left.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private final int amplifier;
    private int duration;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getAmplifier() { return amplifier; }
    public int getDuration() { return duration; }
    public boolean isInfiniteDuration() { return duration == -1; }

    /** Counts one tick down; true once the effect has run out. */
    public boolean tickDown() { return duration != -1 && --duration <= 0; }
}
