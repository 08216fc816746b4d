// Stand-in for Minecraft's InputQuirks.
package net.minecraft.client.input;

public final class InputQuirks {
    public static final boolean RESTORE_KEY_STATE_AFTER_MOUSE_GRAB = false;
}
