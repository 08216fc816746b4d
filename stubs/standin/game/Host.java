// Stand-in host settings: the release the stand-in reports, the config folder and the mod's root.
package standin.game;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Host {
    /** The release the stand-in game reports, "26.1", "26.2" or "26.3". */
    public static String release() { return System.getProperty("standin.release", "26.3"); }

    public static boolean atLeast(String v) {
        return Double.parseDouble(release()) >= Double.parseDouble(v);
    }

    public static Path configDir() {
        Path p = Path.of(System.getProperty("standin.config", "run/config"));
        try {
            Files.createDirectories(p);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return p;
    }

    /** The folder that holds fabric.mod.json. */
    public static Path modRoot() {
        URL u = Host.class.getResource("/fabric.mod.json");
        try {
            return u == null ? null : Path.of(u.toURI()).getParent();
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
