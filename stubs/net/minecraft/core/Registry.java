// Stand-in for Minecraft's Registry: holders by key.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registry<T> {
    private final Map<ResourceKey<T>, Holder<T>> byKey = new HashMap<>();
    private final Function<T, String> idOf;

    public Registry(Function<T, String> idOf) { this.idOf = idOf; }

    public Holder<T> getOrThrow(ResourceKey<T> key) {
        Holder<T> h = byKey.get(key);
        if (h == null) throw new IllegalStateException("Missing key in registry: " + key);
        return h;
    }

    public Registry<T> add(ResourceKey<T> key, T value) {
        byKey.put(key, new Holder<>(key, value));
        return this;
    }

    /**
     * Gives a minecraft-namespace id for any value, registered or not, unlike Minecraft's lookup.
     */
    public Identifier getKey(T value) { return Identifier.withDefaultNamespace(idOf.apply(value)); }
}
