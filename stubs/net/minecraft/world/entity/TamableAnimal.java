// Stand-in for Minecraft's TamableAnimal: an owner by reference.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class TamableAnimal extends Mob {
    public EntityReference<LivingEntity> owner;

    public TamableAnimal(EntityType<?> type, Level level) { super(type, level); }

    public EntityReference<LivingEntity> getOwnerReference() { return owner; }
}
