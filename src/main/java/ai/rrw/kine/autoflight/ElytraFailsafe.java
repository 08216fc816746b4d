/*
 * Runs at the end of each client tick while gliding with the setting on. It scans the main
 * inventory and hotbar slots of the player's inventory menu for gliders. When the worn one is
 * spent and no screen is open, it swaps in the freshest spare with three pickup clicks. Otherwise
 * it checks whether the wings left, in Durability's order, outlast the reserve that a landing from
 * the current height needs. When they do not, it asks Autopilot.landNear for a spot, retrying
 * every SPOT_WAIT ticks and warning once on the action bar when there is none.
 */
package ai.rrw.kine.autoflight;

import ai.rrw.kine.Kine;
import ai.rrw.kine.Settings;
import ai.rrw.kine.combat.WeaponSelect;
import ai.rrw.kine.compat.Compat;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The elytra durability failsafe, while gliding: a worn glider down to its last {@link Durability#FLOOR}
 * points is swapped for the freshest spare in the inventory, and once the wings left cannot keep the
 * glide up longer than a landing from this height takes, the autopilot lands on a safe spot below.
 */
public final class ElytraFailsafe {
    private ElytraFailsafe() {}

    /** The chest slot of the player's inventory menu, and its main inventory and hotbar slots. */
    private static final int CHEST = 6, FIRST = 9, LAST = 44;

    /**
     * Ticks until another landing search may start.
     */
    private static int wait;
    /**
     * Whether the no-landing warning has been shown; cleared on every tick the check does not
     * apply, so each new glide may warn once.
     */
    private static boolean warned;

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(ElytraFailsafe::tick);
    }

    private static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || mc.isPaused() || !Settings.elytraDuraFailsafe || !p.isFallFlying()) {
            warned = false;
            return;
        }
        // Counts down only while gliding with the failsafe on.
        if (wait > 0) wait--;
        ItemStack worn = p.getItemBySlot(EquipmentSlot.CHEST);
        // A chest item that is not a glider, or one that cannot be damaged, skips both the swap
        // and the landing check.
        if (!Compat.isGlider(worn) || !worn.isDamageableItem()) return;
        AbstractContainerMenu menu = p.inventoryMenu;
        List<Durability.Wing> spares = new ArrayList<>();
        List<Integer> slots = new ArrayList<>();
        for (int i = FIRST; i <= LAST; i++) {
            ItemStack s = menu.slots.get(i).getItem();
            if (Compat.isGlider(s)) {
                spares.add(wing(s));
                slots.add(i);
            }
        }
        Durability.Wing w = wing(worn);
        // An index into spares and slots, which are filled in the same order; negative when no
        // spare qualifies.
        int best = Durability.freshest(spares);
        // Only with no screen open, since the clicks go through the player's own inventory menu.
        if (w.spent() && best >= 0 && Compat.screen(mc) == null) {
            // Three clicks: the spare onto the cursor, onto the chest (the worn one comes off onto the
            // cursor), and the worn one down where the spare was.
            int slot = slots.get(best), id = menu.containerId;
            mc.gameMode.handleContainerInput(id, slot, 0, ContainerInput.PICKUP, p);
            mc.gameMode.handleContainerInput(id, CHEST, 0, ContainerInput.PICKUP, p);
            mc.gameMode.handleContainerInput(id, slot, 0, ContainerInput.PICKUP, p);
            Kine.LOGGER.info("Kine elytra failsafe: swapped the worn elytra ({} left) for the one in slot {} ({} left)",
                    w.left(), slot, spares.get(best).left());
            // This tick ends here; the landing check runs next tick against the new wings.
            return;
        }
        // A guardian's rescue runs to its hand-back first.
        if (!Settings.autopilot || Nav.landing() || Takeoff.active() || Guardian.rescuing() || wait > 0) return;
        // The height above the top motion-blocking block in the player's own column.
        double height = p.getY() - mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, p.getBlockX(), p.getBlockZ());
        int reserve = Durability.reservePoints(LandingTime.seconds(height));
        // Any endurance above zero means the wings outlast the reserve, and nothing is done.
        if (Durability.endurance(Durability.order(w, spares), reserve) > 0) return;
        // Set before the search, so a failed search waits SPOT_WAIT ticks before the next one.
        wait = Autopilot.SPOT_WAIT;
        if (Autopilot.landNear(mc.level, p, p.getX(), p.getZ())) {
            Kine.LOGGER.info("Kine elytra failsafe: landing, {} points left", w.left());
        } else if (!warned) {
            warned = true;
            Compat.actionBar(mc, Component.literal("Elytra failsafe: no safe landing below"));
        }
    }

    /** A glider's points left, its Unbreaking level and whether it wears at all (also for takeoff and RNG/END). */
    public static Durability.Wing wing(ItemStack s) {
        // Points left are max damage minus damage taken; the last field is true for an item that
        // cannot be damaged.
        return new Durability.Wing(s.getMaxDamage() - s.getDamageValue(), WeaponSelect.level(s, Enchantments.UNBREAKING),
                !s.isDamageableItem());
    }
}
