/*
 * Binds a settings hotkey and, at the end of each client tick, opens the settings screen once for
 * each queued press.
 */
package ai.rrw.kine.ui;

import ai.rrw.kine.compat.Compat;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.KeyMapping;

/** Registers the hotkey that opens the Kine settings screen. */
public class KineMenu {

    public static void register() {
        KeyMapping open = Compat.key("key.kine.settings", "k");
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Looping drains every press queued since the last tick, so none linger into later
            // ticks.
            while (open.consumeClick()) {
                Compat.setScreen(mc, Compat.settingsScreen(Compat.screen(mc)));
            }
        });
    }
}
