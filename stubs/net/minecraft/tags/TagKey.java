// Stand-in for Minecraft's TagKey.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

/**
 * Unlike the game's TagKey, this holds no registry, so two tags with the same path compare equal
 * whatever registry they belong to.
 */
public record TagKey<T>(Identifier location) {
    public static <T> TagKey<T> of(String path) { return new TagKey<>(Identifier.withDefaultNamespace(path)); }
}
