// Stand-in for Minecraft's Unit (a component that is only present or absent).
package net.minecraft.util;

public enum Unit { INSTANCE }
