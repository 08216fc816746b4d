/*
 * Decides what the view leaves out. sees gives the effect state the renderers use, hiding darkness
 * or blindness when its setting is on. clearsFog picks the single kind of fog the camera is in by
 * a fixed order and reports whether that kind is switched off. clearsFog uses sees, so a hidden
 * effect does not block fog clearing either.
 */
package ai.rrw.kine.view;

import ai.rrw.kine.Settings;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * What the view leaves out: the darkness and blindness effects (the renderers do not see them), and
 * the fog of the kinds switched off.
 */
public final class Sight {
    private Sight() {}

    /** Whether the renderers see the viewer having the effect. */
    public static boolean sees(LivingEntity viewer, Holder<MobEffect> effect) {
        // Only the settings decide these two cases: with the setting on, the answer is false even
        // if the viewer has the effect.
        if (effect.equals(MobEffects.DARKNESS) && Settings.noDarkness) return false;
        if (effect.equals(MobEffects.BLINDNESS) && Settings.noBlindness) return false;
        // Every other effect, or these with their setting off, gives the viewer's real state.
        return viewer.hasEffect(effect);
    }

    /**
     * Whether the fog the camera is in is of a kind switched off. An effect's own fog is none of
     * them; then the fluid at the camera decides, then the nether, a boss's fog, rain, and else the
     * plain distance fog.
     */
    public static boolean clearsFog(Camera camera, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // With no player or level the fog is kept.
        if (mc.player == null || mc.level == null) return false;
        // A blindness or darkness the renderers still see keeps its own fog, and no setting clears
        // it.
        if (sees(mc.player, MobEffects.BLINDNESS) || sees(mc.player, MobEffects.DARKNESS)) return false;
        // The fluid at the camera decides first, so in water the water setting applies even in the
        // nether.
        return switch (camera.getFluidInCamera()) {
            case WATER -> Settings.noWaterFog;
            case LAVA -> Settings.noLavaFog;
            case POWDER_SNOW -> Settings.noPowderSnowFog;
            // The first true case decides. For example, in rain in the overworld with no boss fog,
            // noRainFog decides. Any rain level above 0 counts.
            default -> mc.level.dimension() == Level.NETHER ? Settings.noNetherFog
                    : mc.gui.getBossOverlay().shouldCreateWorldFog() ? Settings.noBossFog
                    : mc.level.getRainLevel(partialTick) > 0 ? Settings.noRainFog
                    : Settings.noDistanceFog;
        };
    }
}
