// Stand-in for Minecraft's ResourceKey: a registry entry's id.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
    public static <T> ResourceKey<T> create(String path) { return new ResourceKey<>(Identifier.withDefaultNamespace(path)); }
}
