// Stand-in for the game's InputConstants: key names, codes and the held keys of the stand-in keyboard.
// Codes follow the release: GLFW key codes and 0-based buttons before 26.3, SDL keycodes and 1-based buttons on 26.3.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standin.game.Host;

public final class InputConstants {
    /** Codes of the keys and buttons held down now. */
    public static final Set<Key> HELD = new HashSet<>();

    public enum Type { KEYSYM, SCANCODE, MOUSE, KEYBOARD }

    public record Key(Type getType, int getValue) {}

    private static final Map<String, int[]> NAMED = Map.ofEntries(
            Map.entry("space", new int[]{32, 32}), Map.entry("escape", new int[]{256, 27}),
            Map.entry("enter", new int[]{257, 13}), Map.entry("tab", new int[]{258, 9}),
            Map.entry("backspace", new int[]{259, 8}), Map.entry("right", new int[]{262, 0x4000004F}),
            Map.entry("left", new int[]{263, 0x40000050}), Map.entry("down", new int[]{264, 0x40000051}),
            Map.entry("up", new int[]{265, 0x40000052}), Map.entry("left.shift", new int[]{340, 0x400000E1}),
            Map.entry("left.control", new int[]{341, 0x400000E0}), Map.entry("minus", new int[]{45, 45}),
            Map.entry("period", new int[]{46, 46}));

    /** A key by its translation name: key.keyboard.k, key.keyboard.space, key.mouse.left ... */
    public static Key getKey(String name) {
        boolean sdl = Host.atLeast("26.3");
        if (name.startsWith("key.mouse.")) {
            int b = switch (name.substring(10)) {
                case "left" -> 0;
                case "right" -> 1;
                case "middle" -> 2;
                default -> throw new IllegalArgumentException("unknown key " + name);
            };
            // SDL numbers buttons from 1 with middle before right.
            return new Key(Type.MOUSE, sdl ? new int[]{1, 3, 2}[b] : b);
        }
        String k = name.substring("key.keyboard.".length());
        int code;
        if (k.length() == 1) code = sdl ? Character.toLowerCase(k.charAt(0)) : Character.toUpperCase(k.charAt(0));
        else if (NAMED.containsKey(k)) code = NAMED.get(k)[sdl ? 1 : 0];
        else throw new IllegalArgumentException("unknown key " + name);
        return new Key(sdl ? Type.KEYBOARD : Type.KEYSYM, code);
    }

    /**
     * The window is ignored and only HELD is read, while the game asks the windowing library about
     * that window.
     */
    public static boolean isKeyDown(Window window, int code) { return isKeyDown(code); }

    public static boolean isKeyDown(int code) {
        for (Key k : HELD) if (k.getType() != Type.MOUSE && k.getValue() == code) return true;
        return false;
    }
}
