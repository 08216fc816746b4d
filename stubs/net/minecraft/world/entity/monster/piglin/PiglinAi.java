// Stand-in for Minecraft's PiglinAi: gold armour keeps piglins calm.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class PiglinAi {
    public static boolean isWearingSafeArmor(LivingEntity e) {
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
            if (e.getItemBySlot(s).getItem().id().startsWith("golden_")) return true;
        return false;
    }
}
