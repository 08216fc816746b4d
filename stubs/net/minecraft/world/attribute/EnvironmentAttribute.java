// Stand-in for Minecraft's environment attribute key.
package net.minecraft.world.attribute;

public record EnvironmentAttribute<T>(String name, T defaultValue) {}
