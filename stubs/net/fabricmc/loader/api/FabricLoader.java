// Stand-in for Fabric Loader: the config directory and the mod containers "kine" and "minecraft".
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import standin.game.Host;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return Host.configDir(); }

    public Optional<ModContainer> getModContainer(String id) {
        return switch (id) {
            // The game's container has no root, so its findPath finds nothing.
            case "minecraft" -> Optional.of(new ModContainer(Host.release(), null));
            case "kine" -> Optional.of(new ModContainer("1.0.0", Host.modRoot()));
            default -> Optional.empty();
        };
    }
}
