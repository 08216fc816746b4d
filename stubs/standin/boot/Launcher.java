// The stand-in host's launcher: does Fabric Loader's part (mixins, class loading, the client entrypoint)
// through standin.game.Scenario, which plays the game's part from a scenario file.
//   java -cp <class path> standin.boot.Launcher scenario.txt
// A line "restart" starts the game anew in a fresh class loader (the config folder is kept).
package standin.boot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Launcher {
    public static void main(String[] args) throws Exception {
        run(Files.readAllLines(Path.of(args[0])));
    }

    public static void run(List<String> script) throws Exception {
        // The stand-in has no native window (Window.handle() is 0): LWJGL's null checks would refuse the
        // mouse-button reads that Kine makes through GLFW on 26.1 and 26.2; unchecked, they read "released".
        System.setProperty("org.lwjgl.util.NoChecks", "true");
        for (String line : script) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("release")) System.setProperty("standin.release", w[1]);
        }
        List<String> part = new ArrayList<>();
        for (String line : script) {
            if (line.trim().equals("restart")) {
                play(part);
                part = new ArrayList<>();
                System.out.println("[host] restart");
            } else {
                part.add(line);
            }
        }
        play(part);
    }

    /** One run of the game: a fresh class loader through the shared Mixin transformer. */
    private static void play(List<String> lines) throws Exception {
        GameLoader loader = new GameLoader();
        MixinHost.loader = loader;
        loader.transformWith(MixinHost.transformer(mixinConfigs()));
        Thread.currentThread().setContextClassLoader(loader);
        Class.forName("standin.game.Scenario", true, loader).getMethod("play", List.class).invoke(null, lines);
    }

    /** The mixin configs fabric.mod.json lists. */
    private static List<String> mixinConfigs() throws Exception {
        try (InputStream in = Launcher.class.getResourceAsStream("/fabric.mod.json")) {
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<String> configs = new ArrayList<>();
            // Only string entries, and only from this one fabric.mod.json; Fabric Loader also
            // takes objects with "config" and "environment" entries, and gathers configs from
            // every mod.
            if (mod.has("mixins")) for (JsonElement e : mod.getAsJsonArray("mixins")) configs.add(e.getAsString());
            return configs;
        }
    }
}
