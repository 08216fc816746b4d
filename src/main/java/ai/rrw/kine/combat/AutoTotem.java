package ai.rrw.kine.combat;

import ai.rrw.kine.Kine;
import ai.rrw.kine.Settings;
import ai.rrw.kine.util.InventoryClicks;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Items;

/** Keeps a totem of undying in the offhand. */
public final class AutoTotem {
	/**
	 * Button 40 of a SWAP input is the offhand.
	 */
	private static final int OFFHAND = 40;
	// Ticks to wait after a swap before checking again.
	private static final int RETRY_TICKS = 10;

	private AutoTotem() {}

	// An inventory open was requested; the swap runs on the tick it is open.
	private static boolean pending = false;
	private static int wait = 0;

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(AutoTotem::tick);
	}

	private static void tick(Minecraft mc) {
		LocalPlayer p = mc.player;
		if (p == null || !Settings.autoTotem) {
			pending = false; // switched off or no player: drop a requested swap
			return;
		}
		if (pending) {
			// Swap once the requested open has happened; swapIn re-checks everything.
			if (InventoryClicks.isOpenTick()) {
				pending = false;
				swapIn(mc, p);
			}
			return;
		}
		if (wait > 0) {
			wait--;
			return;
		}
		if (needsTotem(p) && totemSlot(p.inventoryMenu) >= 0) {
			// While clicks are unavailable nothing is requested, and this is tried again next
			// tick.
			if (mc.gameMode != null && InventoryClicks.available(mc, p) && !InventoryClicks.isOpenTick()) {
				InventoryClicks.requestOpen();
				pending = true;
			}
		}
	}

	private static boolean needsTotem(LocalPlayer p) {
		return p.isAlive()
			&& !p.getAbilities().instabuild && !p.isSpectator()
			&& !p.getOffhandItem().is(Items.TOTEM_OF_UNDYING);
	}

	private static int totemSlot(AbstractContainerMenu menu) {
		// Menu slots 9 to 44 are the main inventory and hotbar; the crafting, armor and offhand
		// slots are skipped.
		for (int i = 9; i <= 44; i++) {
			if (menu.slots.get(i).getItem().is(Items.TOTEM_OF_UNDYING)) return i;
		}
		return -1;
	}

	private static void swapIn(Minecraft mc, LocalPlayer p) {
		AbstractContainerMenu menu = p.inventoryMenu;
		// Ticks may have passed since the request, so everything is checked again before clicking.
		if (mc.gameMode == null || !InventoryClicks.available(mc, p) || !needsTotem(p)) return;
		int src = totemSlot(menu);
		if (src >= 0 && InventoryClicks.claimBatch()) {
			// Hotbar swap key into the offhand: one packet, no cursor, and the old
			// offhand item lands exactly where the totem came from.
			mc.gameMode.handleContainerInput(menu.containerId, src, OFFHAND, ContainerInput.SWAP, p);
			InventoryClicks.closeAsVanilla(mc, p);
			// The wait is only set after an actual swap, so a failed claim retries next tick.
			wait = RETRY_TICKS;
			Kine.LOGGER.info("Kine auto totem: a totem into the offhand from slot {}", src);
		}
	}
}
