// Stand-in for Fabric Loader's ModContainer: a version and the mod's root folder.
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public final class ModContainer {
    private final String version;
    private final Path root;

    ModContainer(String version, Path root) {
        this.version = version;
        this.root = root;
    }

    public Optional<Path> findPath(String file) {
        if (root == null) return Optional.empty();
        Path p = root.resolve(file);
        return Files.exists(p) ? Optional.of(p) : Optional.empty();
    }

    /**
     * Metadata holds only a version here; Fabric Loader's also gives id and name.
     */
    public Metadata getMetadata() { return new Metadata(); }

    public final class Metadata {
        public Version getVersion() { return () -> version; }
    }

    public interface Version {
        String getFriendlyString();
    }
}
