/*
 * Runs one open of the player's own inventory over client ticks. requestOpen sets a flag, and the
 * next start of a tick turns it into an open for that whole tick and releases every key. On that
 * tick a module checks available, takes the clicks with claimBatch, makes them and calls
 * closeAsVanilla. If no module closes, the start of the following tick closes it. A request made
 * during an open tick is answered by the tick after it.
 */
package ai.rrw.kine.util;

import ai.rrw.kine.compat.Compat;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Clicks in the player's own inventory menu, done the way a player does them: a requested open takes effect at the
 * start of a later tick, letting go of the keys as an opened screen does. On that tick one module may click
 * ({@link #claimBatch}) and then closes as the game closes its inventory, which tells the server and restores the keys.
 */
public final class InventoryClicks {
    private InventoryClicks() {}

    /**
     * requested waits for the next tick; open, claimed and closed describe the current tick only.
     */
    private static boolean requested, open, claimed, closed;

    public static void register() {
        ClientTickEvents.START_CLIENT_TICK.register(InventoryClicks::startTick);
    }

    private static void startTick(Minecraft mc) {
        // An open that nobody closed ends with its tick.
        if (open && !closed && mc.player != null) closeAsVanilla(mc, mc.player);
        // Every request is answered by the next tick, so a module waiting for its open tick never waits forever.
        open = requested;
        // Each tick starts with no claim and no close, and a request is answered once.
        requested = claimed = closed = false;
        // Keys are let go so held movement or attack stops, as when a screen opens.
        if (open) KeyMapping.releaseAll();
    }

    /** Asks for an open on a later tick. */
    public static void requestOpen() {
        requested = true;
    }

    /** True for the whole tick on which a requested open is in effect. */
    public static boolean isOpenTick() {
        return open;
    }

    /** Clicks can be made: no screen, the player's own menu and nothing on the cursor. */
    public static boolean available(Minecraft mc, LocalPlayer p) {
        // A screen, another container or a carried stack would make the clicks act on something
        // other than the player's own inventory.
        return mc.gameMode != null && Compat.screen(mc) == null && p.containerMenu == p.inventoryMenu
                && p.containerMenu.getCarried().isEmpty();
    }

    /** Claims this open tick's clicks; false when it is not an open tick or another module has them. */
    public static boolean claimBatch() {
        // Only the first caller on an open tick gets true; later calls on the same tick get false.
        if (!open || claimed) return false;
        claimed = true;
        return true;
    }

    /** Ends the open as the game closes its inventory: the close goes to the server and the keys come back. */
    public static void closeAsVanilla(Minecraft mc, LocalPlayer p) {
        // The guard keeps the close to once per open tick, whether a module or the next tick's
        // start calls it.
        if (!open || closed) return;
        closed = true;
        p.closeContainer();
        // The keys are restored only after the close has been sent.
        Compat.keysAfterInventoryClose(mc);
    }
}
