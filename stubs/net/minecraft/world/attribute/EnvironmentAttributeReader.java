// Stand-in for Minecraft's per-level environment attribute values.
package net.minecraft.world.attribute;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

public final class EnvironmentAttributeReader {
    public final Map<EnvironmentAttribute<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getValue(EnvironmentAttribute<T> a, BlockPos pos) {
        // The position is ignored here, whereas the game's reader can give different values at
        // different positions.
        return (T) values.getOrDefault(a, a.defaultValue());
    }
}
