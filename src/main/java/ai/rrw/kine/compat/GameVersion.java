/*
 * Reads the game's version string from Fabric once, at class load, and orders releases part by
 * part; atLeast is what Compat and ReleaseMixins use to pick their package.
 */
package ai.rrw.kine.compat;

import net.fabricmc.loader.api.FabricLoader;

/** The running game release, read once from the loader, and release ordering. */
public final class GameVersion {
    private GameVersion() {}

    /**
     * Throws at class load if the loader has no minecraft mod container.
     */
    private static final String RUNNING = FabricLoader.getInstance().getModContainer("minecraft")
            .orElseThrow().getMetadata().getVersion().getFriendlyString();

    public static String minecraft() {
        return RUNNING;
    }

    /**
     * Dotted numeric compare: 1.21.10 after 1.21.9, missing parts count as 0, and every 26.x
     * after every 1.21.x. A part's leading digits count, so 26.1-rc1 compares as 26.1.
     */
    public static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        if (i >= parts.length) return 0;
        // Keeps only the leading digits: "1-rc1" gives 1, and a part with none, such as "pre",
        // gives 0.
        String digits = parts[i].replaceAll("^([0-9]*).*", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public static boolean atLeast(String version) {
        return compare(minecraft(), version) >= 0;
    }
}
