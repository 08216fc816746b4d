// Stand-in for Minecraft's DamageTypes keys (those Kine reads).
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;

public final class DamageTypes {
    public static final ResourceKey<DamageType> ARROW = ResourceKey.create("arrow");
}
