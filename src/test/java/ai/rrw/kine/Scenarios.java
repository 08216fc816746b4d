/*
 * Turns a list of script lines into one launcher run. The lines go to a temporary file, and a new
 * JVM from the running java.home and classpath starts standin.boot.Launcher on it, with the config
 * folder in the standin.config property. The whole output comes back as a string.
 */
package ai.rrw.kine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Runs the stand-in launcher on a scenario in a fresh JVM, as the README's command does. */
public final class Scenarios {
    private Scenarios() {}

    /** The launcher's output; the config folder is kept between runs given the same one. */
    public static String run(Path config, String... lines) throws Exception {
        // No extra variables: the child inherits this process's environment unchanged.
        return run(java.util.Map.of(), config, lines);
    }

    /** The same with these environment variables set. */
    public static String run(java.util.Map<String, String> env, Path config, String... lines) throws Exception {
        Path file = Files.createTempFile("scenario", ".txt");
        Files.write(file, List.of(lines));
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstandin.config=" + config, "-cp", System.getProperty("java.class.path"),
                "standin.boot.Launcher", file.toString()).redirectErrorStream(true);
        // Added on top of the inherited environment, replacing entries with the same name.
        pb.environment().putAll(env);
        Process p = pb.start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit fails the calling test, with the run's output as the message.
        assertEquals(0, p.waitFor(), out);
        return out;
    }
}
