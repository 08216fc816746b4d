// Stand-in for Minecraft's Vec2.
package net.minecraft.world.phys;

public class Vec2 {
    public final float x, y;

    public Vec2(float x, float y) { this.x = x; this.y = y; }

    public Vec2 normalized() {
        float l = (float) Math.sqrt(x * x + y * y);
        return l < 1e-4f ? new Vec2(0, 0) : new Vec2(x / l, y / l);
    }
}
