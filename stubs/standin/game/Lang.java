// The stand-in's translations: the mod's assets/kine/lang/en_us.json, as the game's language manager reads it.
package standin.game;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Lang {
    private static JsonObject table;

    public static String get(String key) {
        if (table == null) {
            table = new JsonObject();
            // Only the mod's en_us table is read, once; Minecraft merges the tables of every
            // resource pack for the chosen language.
            try (InputStream in = Lang.class.getResourceAsStream("/assets/kine/lang/en_us.json")) {
                if (in != null) table = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return table.has(key) ? table.get(key).getAsString() : key;
    }
}
