// Stand-in for Minecraft's registry Holder: a value with its key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public record Holder<T>(ResourceKey<T> key, T value) {
    public static <T> Holder<T> direct(String path, T value) { return new Holder<>(ResourceKey.create(path), value); }
    public boolean is(ResourceKey<T> k) { return key.equals(k); }
}
