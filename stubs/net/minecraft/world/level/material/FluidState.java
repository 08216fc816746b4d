// Stand-in for Minecraft's FluidState: none, water or lava, with its amount (8 = source).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public record FluidState(TagKey<Fluid> kind, int getAmount) {
    public static final FluidState EMPTY = new FluidState(null, 0);

    public boolean isEmpty() { return kind == null; }
    public boolean is(TagKey<Fluid> tag) { return tag.equals(kind); }
    public boolean isSource() { return getAmount == 8; }
    public float getOwnHeight() { return getAmount / 9f; }
}
