// Stand-in for Minecraft's LightTexture: how bright the world is drawn at each light level this frame.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public class LightTexture {
    private final float[] brightness = new float[16];

    /** Level l is drawn at l/15; the darkness effect takes 0.6 off every level. */
    public void updateLightTexture(float partialTick) {
        LivingEntity viewer = Minecraft.getInstance().player;
        float dark = viewer.hasEffect(MobEffects.DARKNESS) ? 0.6f : 0;
        // Linear in level, with no gamma, sky light or night vision, unlike Minecraft's light
        // texture.
        for (int l = 0; l < 16; l++) brightness[l] = Math.max(0, l / 15f - dark);
    }

    /** How bright a block at this light level (0..15) is drawn, 0..1. */
    public float brightness(int level) { return brightness[level]; }
}
