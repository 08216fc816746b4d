// Stand-in for Minecraft's BlocksAttacks component (shields).
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderSet;
import net.minecraft.world.damagesource.DamageType;

public record BlocksAttacks(List<DamageReduction> damageReductions, Optional<HolderSet<DamageType>> bypassedBy) {
    public record DamageReduction(float horizontalBlockingAngle, Optional<HolderSet<DamageType>> type, float base, float factor) {}
}
