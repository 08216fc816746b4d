// Stand-in for Minecraft's AttributeInstance: an entity's base value of an attribute and its modifiers by id.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Consumer<AttributeInstance> onDirty;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();
    private double base;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        base = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() { return attribute; }

    public void setBaseValue(double v) {
        base = v;
        onDirty.accept(this);
    }

    /** The base value times (1 + amount) of each modifier. */
    public double getValue() {
        double v = base;
        // Every modifier multiplies here, whatever its operation, with no clamp; Minecraft adds
        // ADD_VALUE amounts, then base multiples, then multiplies by ADD_MULTIPLIED_TOTAL ones.
        for (AttributeModifier m : modifiers.values()) v *= 1 + m.amount();
        return v;
    }

    public void addTransientModifier(AttributeModifier m) {
        modifiers.put(m.id(), m);
        onDirty.accept(this);
    }

    public void removeModifier(Identifier id) {
        if (modifiers.remove(id) != null) onDirty.accept(this);
    }

    /** Takes the other instance's base value and modifiers. */
    public void replaceFrom(AttributeInstance other) {
        base = other.base;
        modifiers.clear();
        modifiers.putAll(other.modifiers);
        onDirty.accept(this);
    }
}
