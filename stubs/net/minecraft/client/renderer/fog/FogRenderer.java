// Stand-in for Minecraft's FogRenderer: the fog of the frame for what the camera is in. The blindness and
// darkness effects come first, then the fluid at the camera, then the nether, a boss's fog, rain, and the
// plain distance fog.
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;

public class FogRenderer {
    /** The kind of fog the last setup chose, for the launcher's log. */
    public String kind = "";

    /** renderDistance in blocks. */
    public FogData setupFog(Camera camera, float renderDistance, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        LivingEntity viewer = mc.player;
        FogData f = new FogData();
        f.renderDistanceStart = renderDistance - Math.max(4, Math.min(64, renderDistance / 10));
        f.renderDistanceEnd = renderDistance;
        f.skyEnd = f.cloudEnd = renderDistance;
        FogType in = camera.getFluidInCamera();
        float start, end;
        if (viewer.hasEffect(MobEffects.BLINDNESS)) { kind = "blindness"; start = 0; end = 5; }
        else if (viewer.hasEffect(MobEffects.DARKNESS)) { kind = "darkness"; start = 0; end = 15; }
        else if (in == FogType.LAVA) { kind = "lava"; start = 0.25f; end = 1; }
        else if (in == FogType.WATER) { kind = "water"; start = -8; end = 96; }
        else if (in == FogType.POWDER_SNOW) { kind = "powder snow"; start = 0; end = 2; }
        else if (mc.level.dimension() == Level.NETHER) { kind = "nether"; start = renderDistance * 0.05f; end = Math.min(renderDistance, 192) * 0.5f; }
        else if (mc.gui.getBossOverlay().shouldCreateWorldFog()) { kind = "boss"; start = renderDistance * 0.05f; end = Math.min(renderDistance, 192) * 0.5f; }
        else if (mc.level.getRainLevel(partialTick) > 0) { kind = "rain"; start = renderDistance * 0.5f; end = renderDistance * 0.8f; }
        else { kind = "distance"; start = renderDistance * 0.75f; end = renderDistance; }
        f.environmentalStart = start;
        f.environmentalEnd = end;
        if (end < renderDistance) f.skyEnd = f.cloudEnd = end;
        return f;
    }
}
