// The stand-in host's event log: one readable line per thing the game saw the mod do.
package standin.game;

import java.util.ArrayList;
import java.util.List;

public final class Log {
    public static final List<String> LINES = new ArrayList<>();
    /** While false, events are kept but not printed. */
    public static boolean echo = true;

    public static void event(String kind, String text) {
        String line = "[" + kind + "] " + text;
        LINES.add(line);
        if (echo) System.out.println(line);
    }
}
