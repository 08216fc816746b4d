package ai.rrw.kine.compat.f26;

import net.minecraft.client.renderer.fog.FogData;

/* Pushes environmental fog out of sight and ends sky and cloud fog at the render distance. */
public final class Fog26 {
    private Fog26() {}

    public static void clearFog(FogData fog, float renderDistance) {
        // MAX_VALUE for both start and end keeps environmental fog beyond any render distance.
        fog.environmentalStart = Float.MAX_VALUE;
        fog.environmentalEnd = Float.MAX_VALUE;
        fog.skyEnd = renderDistance;
        fog.cloudEnd = renderDistance;
    }
}
