// Stand-in for Minecraft's text Component: literal or translated text.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String s) { return () -> s; }

    /** Translated through the mod's en_us.json where it has the key, else the key itself. */
    static Component translatable(String key) { return () -> standin.game.Lang.get(key); }
}
