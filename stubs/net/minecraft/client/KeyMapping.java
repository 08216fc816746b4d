// Stand-in for Minecraft's KeyMapping: a named binding with its held state and queued clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    public static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    public InputConstants.Key key;
    private final Category category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int code, Category category) {
        this(name, keyOf(code), category);
    }

    public KeyMapping(String name, InputConstants.Key key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    private static InputConstants.Key keyOf(int code) {
        return new InputConstants.Key(standin.game.Host.atLeast("26.3") ? InputConstants.Type.KEYBOARD : InputConstants.Type.KEYSYM, code);
    }

    public String getName() { return name; }
    public Category getCategory() { return category; }
    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { isDown = down; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** A press of the physical key: every mapping bound to it counts a click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : ALL) if (m.key.equals(key)) m.clickCount++;
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : ALL) if (m.key.equals(key)) m.setDown(down);
    }

    /** Re-reads every mapping's held state from the keyboard and mouse. */
    public static void setAll() {
        for (KeyMapping m : ALL) m.isDown = InputConstants.HELD.contains(m.key);
    }

    public static void releaseAll() {
        for (KeyMapping m : ALL) m.isDown = false;
    }

    /**
     * Does nothing here; the game's version restores the held state of toggled keys once a screen
     * closes.
     */
    public static void restoreToggleStatesOnScreenClosed() {}

    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }
}
