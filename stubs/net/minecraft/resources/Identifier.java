// Stand-in for Minecraft's Identifier (namespace:path).
package net.minecraft.resources;

public record Identifier(String getNamespace, String getPath) {
    /**
     * Unchecked here; Minecraft rejects invalid characters.
     */
    public static Identifier fromNamespaceAndPath(String ns, String path) { return new Identifier(ns, path); }

    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }

    @Override public String toString() { return getNamespace + ":" + getPath; }
}
