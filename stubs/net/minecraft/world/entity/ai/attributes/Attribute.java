// Stand-in for Minecraft's Attribute: a named value with its default.
package net.minecraft.world.entity.ai.attributes;

public final class Attribute {
    private final double defaultValue;

    public Attribute(double defaultValue) { this.defaultValue = defaultValue; }

    public double getDefaultValue() { return defaultValue; }
}
