// Stand-in for Minecraft's EquipmentSlotGroup: the slots an item's modifiers apply in.
package net.minecraft.world.entity;

/**
 * HAND takes both hands, ARMOR the four worn slots, the rest match by name.
 */
public enum EquipmentSlotGroup {
    ANY, MAINHAND, OFFHAND, HAND, FEET, LEGS, CHEST, HEAD, ARMOR, BODY;

    public boolean test(EquipmentSlot s) {
        return switch (this) {
            case ANY -> true;
            case HAND -> s == EquipmentSlot.MAINHAND || s == EquipmentSlot.OFFHAND;
            case ARMOR -> s == EquipmentSlot.FEET || s == EquipmentSlot.LEGS || s == EquipmentSlot.CHEST || s == EquipmentSlot.HEAD;
            default -> name().equals(s.name());
        };
    }
}
