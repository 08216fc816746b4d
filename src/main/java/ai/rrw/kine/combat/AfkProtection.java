/*
 * Keeps two tick hooks in step through shared fields so that the game is left when damage lands
 * after a long spell with no input. At the end of each tick it counts an idle tick, works out the
 * health lost since the previous end of tick, and stores health, yaw and pitch. At the start of
 * the next tick it compares the view with that stored snapshot and checks the keys, and any change
 * resets the count. A NaN health means no snapshot exists yet, so the start check waits for the
 * first end tick after joining.
 */
package ai.rrw.kine.combat;

import ai.rrw.kine.Kine;
import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * AFK damage protection: once the player has given no input for {@link #AWAY_TICKS} ticks, taking damage makes Kine
 * leave the world, logging why. Input is a movement or action key held, or the view turned between ticks (the mouse
 * turns it while frames are drawn; Kine's own turning happens inside the tick).
 */
public final class AfkProtection {
    private AfkProtection() {}

    /** Thirty seconds without input counts as away. */
    static final int AWAY_TICKS = 600;

    private static int idle;
    /**
     * NaN health marks that no snapshot has been taken; it also makes the first lost value NaN,
     * which fails the lost > 0 test.
     */
    private static float health = Float.NaN, yaw, pitch;

    /**
     * Registered before the parts that turn the view, so that its start-of-tick check sees only the mouse's turning
     * (a part turning it at the end of a tick could only make the player seem present).
     */
    public static void register() {
        ClientTickEvents.START_CLIENT_TICK.register(AfkProtection::startTick);
        ClientTickEvents.END_CLIENT_TICK.register(AfkProtection::endTick);
    }

    private static void startTick(Minecraft mc) {
        LocalPlayer p = mc.player;
        // Without a snapshot from endTick, yaw and pitch hold nothing worth comparing, so presence
        // is not judged yet.
        if (p == null || Float.isNaN(health)) return;
        if (p.getYRot() != yaw || p.getXRot() != pitch || anyKey(mc)) idle = 0;
    }

    private static void endTick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null) {
            // Clearing the snapshot and the count makes the next world start fresh, with no damage
            // carried over from the last one.
            health = Float.NaN;
            idle = 0;
            return;
        }
        // Counted on every tick, so a reset at the start leaves idle at 1 by the end, and it
        // reaches AWAY_TICKS after 600 ticks in a row with no input.
        idle++;
        // Taken before health is overwritten: healing gives a negative value and the first tick
        // gives NaN, and both fail !(lost > 0) below.
        float lost = health - p.getHealth();
        health = p.getHealth();
        yaw = p.getYRot();
        pitch = p.getXRot();
        if (!Settings.afkDamageProtection || idle < AWAY_TICKS || !(lost > 0) || mc.level == null) return;
        // Integer division gives whole seconds at 20 ticks a second: 600 idle ticks reads as 30 s.
        String why = String.format("took %.1f damage after %d s without input", lost, idle / 20);
        Kine.LOGGER.info("Kine AFK protection: {}; leaving the world", why);
        mc.level.disconnect(Component.literal("Kine AFK protection: " + why));
    }

    private static boolean anyKey(Minecraft mc) {
        Options o = mc.options;
        // The ternary binds after the ||, so keyboard mappings and toggled mouse mappings are read
        // through Compat.held, and the remaining mouse mappings by their own isDown.
        for (KeyMapping k : new KeyMapping[]{o.keyUp, o.keyDown, o.keyLeft, o.keyRight, o.keyJump, o.keyShift, o.keySprint,
                o.keyAttack, o.keyUse})
            // A mouse button by its mapping's state, which follows the button unless the game's toggle option for
            // it is on; Kine's own presses there can only make the player seem present.
            if (Compat.isKeyboard(k) || toggled(o, k) ? Compat.held(mc, k) : k.isDown()) return true;
        return false;
    }

    /** Whether the game's Toggle Attack or Toggle Use has this mapping flip on each press rather than follow the key. */
    private static boolean toggled(Options o, KeyMapping k) {
        // Only the attack mapping consults Toggle Attack and only the use mapping consults Toggle
        // Use; any other mapping gives false.
        return k == o.keyAttack ? Compat.toggleAttack(o) : k == o.keyUse && Compat.toggleUse(o);
    }
}
