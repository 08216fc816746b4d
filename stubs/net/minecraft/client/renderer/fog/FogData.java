// Stand-in for Minecraft's FogData: the distances fog starts and ends at.
package net.minecraft.client.renderer.fog;

public class FogData {
    public float environmentalStart, environmentalEnd, renderDistanceStart, renderDistanceEnd, skyEnd, cloudEnd;
}
