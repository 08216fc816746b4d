// Stand-in for Minecraft's Attributes (those Kine and the stand-in's movement read), with the player's defaults.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    /**
     * Minecraft registers this at 0.7 and sets players to 0.1.
     */
    public static final Holder<Attribute> MOVEMENT_SPEED = of("movement_speed", 0.1);
    public static final Holder<Attribute> SNEAKING_SPEED = of("sneaking_speed", 0.3);
    public static final Holder<Attribute> JUMP_STRENGTH = of("jump_strength", 0.42);
    public static final Holder<Attribute> MOVEMENT_EFFICIENCY = of("movement_efficiency", 0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = of("knockback_resistance", 0);
    public static final Holder<Attribute> WATER_MOVEMENT_EFFICIENCY = of("water_movement_efficiency", 0);
    public static final Holder<Attribute> OXYGEN_BONUS = of("oxygen_bonus", 0);
    public static final Holder<Attribute> MINING_EFFICIENCY = of("mining_efficiency", 0);
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = of("block_break_speed", 1);
    public static final Holder<Attribute> SUBMERGED_MINING_SPEED = of("submerged_mining_speed", 0.2);
    /**
     * Minecraft sets players to 1, not this default of 2.
     */
    public static final Holder<Attribute> ATTACK_DAMAGE = of("attack_damage", 2);
    public static final Holder<Attribute> ATTACK_SPEED = of("attack_speed", 4);
    public static final Holder<Attribute> ARMOR = of("armor", 0);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = of("armor_toughness", 0);
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = of("safe_fall_distance", 3);
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = of("block_interaction_range", 4.5);

    private static Holder<Attribute> of(String id, double value) { return Holder.direct(id, new Attribute(value)); }
}
