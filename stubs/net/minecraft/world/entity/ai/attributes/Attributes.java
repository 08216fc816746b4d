// Stand-in for Minecraft's Attributes (those Kine reads).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MINING_EFFICIENCY = of("mining_efficiency", 0);
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = of("block_break_speed", 1);
    public static final Holder<Attribute> SUBMERGED_MINING_SPEED = of("submerged_mining_speed", 0.2);

    private static Holder<Attribute> of(String id, double value) { return Holder.direct(id, new Attribute(id, value)); }
}
