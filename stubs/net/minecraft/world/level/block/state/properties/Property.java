// Stand-in for Minecraft's block state Property.
package net.minecraft.world.level.block.state.properties;

public record Property<T>(String name, T defaultValue) {}
