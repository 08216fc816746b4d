/*
 * Finds the folder of a pack bundled under the mod's resourcepacks directory that suits the
 * running release. Candidates are named `<name>_<range>`, and covers checks the range against
 * GameVersion. The bare name is returned when the directory is missing, nothing matches, or
 * listing fails.
 */
package ai.rrw.kine.compat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.loader.api.ModContainer;

public final class Packs {
    private Packs() {}

    public static String folder(ModContainer mod, String name) {
        Optional<Path> dir = mod.findPath("resourcepacks");
        if (dir.isEmpty()) {
            return name;
        }

        String release = GameVersion.minecraft();
        try (Stream<Path> folders = Files.list(dir.get())) {
            // A trailing slash is stripped from each entry name before matching. For example, name
            // "hud" and entry "hud_1.21.2-1.21.4" give the suffix "1.21.2-1.21.4", which covers
            // 1.21.3.
            return folders.map(p -> p.getFileName().toString().replaceAll("/$", ""))
                    .filter(f -> f.startsWith(name + "_") && covers(f.substring(name.length() + 1), release))
                    .findFirst().orElse(name);
        } catch (IOException e) {
            return name;
        }
    }

    /*
     * Does a `<from>-<to>` range (to optional) span the release?
     */
    private static boolean covers(String range, String release) {
        // A range that has no dash, or that starts with one, is rejected. An empty upper bound, as
        // in "26.1-", leaves the range open above.
        int dash = range.indexOf('-');
        if (dash <= 0) {
            return false;
        }

        String from = range.substring(0, dash);
        String to = range.substring(dash + 1);
        if (!from.matches("[0-9.]+") || !to.matches("[0-9.]*")) {
            return false;
        }

        return GameVersion.compare(release, from) >= 0
                && (to.isEmpty() || GameVersion.compare(release, to) <= 0);
    }
}
