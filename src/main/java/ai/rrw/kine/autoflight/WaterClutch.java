/*
 * Automates a water bucket landing in two steps kept in static state. startTick runs before the
 * key bindings each client tick. Without water pending, it decides whether a clutch is needed,
 * aims at the landing cell with a water bucket selected, and clicks use. After that it hands every
 * tick to scoop, which waits for the player to be on the ground, clicks use again with an empty
 * bucket at the water, and gives back the slot and look on the following tick. A pause, or a
 * missing player or level, drops the pending water without restoring anything.
 */
package ai.rrw.kine.autoflight;

import ai.rrw.kine.Kine;
import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.util.GameModes;

import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * The water bucket clutch: falling where the landing would hurt and no glider can stop it, Kine
 * takes a water bucket from the hotbar and places water on the landing block as soon as that is in
 * reach, just before the impact; once the fall has ended there it scoops the water up again and
 * gives back the slot and the look.
 */
public final class WaterClutch {
    private WaterClutch() {}

    /** Ticks the scoop waits for the fall to end at the water. */
    static final int WAIT = 20;
    /** Kept off the edge of the reach, as the crosshair's ray ends there. */
    static final double MARGIN = 0.2;

    /** The water placed, waiting to be scooped; null when none. */
    private static BlockPos water;
    /** The scoop was clicked this tick; the slot and look go back next tick. */
    private static boolean scooped;
    /**
     * The slot, yaw and pitch are saved just before the placement changes them. waited counts the
     * scoop's ticks since the placement.
     */
    private static int slot, waited;
    private static float yaw, pitch;

    public static void register() {
        ClientTickEvents.START_CLIENT_TICK.register(WaterClutch::startTick);
    }

    /** Before the key bindings, which use the bucket at the look set here. */
    private static void startTick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || mc.isPaused()) {
            // The pending clutch is forgotten here without restore, so the slot and look stay as
            // the clutch left them.
            water = null;
            scooped = false;
            return;
        }
        // While water is pending, no new clutch is considered.
        if (water != null) {
            scoop(mc, p);
            return;
        }
        // A clutch needs the setting on, a survival-like mode, no screen open and a fall under
        // way, and only when FallPrevention finds nothing that can open to stop the fall.
        if (!Settings.waterBucketClutch || !GameModes.survivalLike(mc) || Compat.screen(mc) != null
                || !FallPrevention.falling(p) || FallPrevention.canOpen(mc, p)) return;
        int b = hotbar(p.getInventory(), Items.WATER_BUCKET);
        if (b < 0) return;
        FallPrevention.Impact i = FallPrevention.impact(mc.level, p);
        // A null impact means FallPrevention found no landing to act on.
        if (i == null) return;
        // The feet land in this cell: the water goes there, on the top face of the block below,
        // unless it would evaporate there.
        BlockPos at = BlockPos.containing(i.x(), i.y(), i.z());
        // The aim point is the centre of the cell's floor, the top face of the block below.
        Vec3 face = new Vec3(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        // The cell must be empty over a non-air block, and must not evaporate water. Its face must
        // also lie within the interaction range minus MARGIN; at a reach of 4.5 that is 4.3 from
        // the eyes.
        if (!mc.level.getBlockState(at).isAir() || mc.level.getBlockState(at.below()).isAir() || Compat.waterEvaporates(mc.level, at)
                || p.getEyePosition().distanceTo(face) > p.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) - MARGIN) return;
        slot = Compat.selectedSlot(p.getInventory());
        yaw = p.getYRot();
        pitch = p.getXRot();
        use(mc, p, b, face);
        // The cell is recorded, so the next ticks go to scoop.
        water = at;
        waited = 0;
        Kine.LOGGER.info(String.format(Locale.ROOT, "Kine water clutch: water on %d %d %d, %d tick%s before a landing costing %.1f",
                at.getX(), at.getY(), at.getZ(), i.ticks(), i.ticks() == 1 ? "" : "s", i.damage()));
    }

    /**
     * Once the fall has ended on the ground under the water (not when the water is first reached,
     * before the fall is broken), the empty bucket takes it back; then the slot and look return.
     */
    private static void scoop(Minecraft mc, LocalPlayer p) {
        if (scooped) {
            // This runs on the tick after the scoop click. The water is checked only to log the
            // outcome, and the slot and look are restored either way.
            boolean back = !mc.level.getBlockState(water).getFluidState().is(FluidTags.WATER);
            Kine.LOGGER.info("Kine water clutch: {}", back ? "scooped the water up" : "the water is still there");
            restore(p);
            return;
        }
        int b = hotbar(p.getInventory(), Items.BUCKET);
        boolean there = mc.level.getBlockState(water).getFluidState().is(FluidTags.WATER);
        // The water is left in place when no empty bucket is in the hotbar, when it is already
        // gone, or after WAIT ticks. With waited starting at 0, the 21st call makes it 21 > 20 and
        // gives up.
        if (b < 0 || !there || ++waited > WAIT) {
            Kine.LOGGER.info("Kine water clutch: left the water at {} {} {}", water.getX(), water.getY(), water.getZ());
            restore(p);
        } else if (p.onGround()) {
            // The scoop aims at the middle of the water cell, not its floor as the placement did.
            use(mc, p, b, new Vec3(water.getX() + 0.5, water.getY() + 0.5, water.getZ() + 0.5));
            scooped = true;
        }
    }

    /** Selects the slot, looks at the point and clicks use, which this tick's key bindings carry out. */
    private static void use(Minecraft mc, LocalPlayer p, int b, Vec3 at) {
        Compat.setSelectedSlot(p.getInventory(), b);
        Vec3 d = at.subtract(p.getEyePosition());
        // The yaw uses the same atan2(-dx, dz) form as velYaw. The pitch is positive, looking
        // down, when the point is below the eyes.
        p.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        p.setXRot((float) Math.toDegrees(Math.atan2(-d.y, Math.hypot(d.x, d.z))));
        KeyMapping.click(KeyMappingHelper.getBoundKeyOf(mc.options.keyUse));
    }

    private static void restore(LocalPlayer p) {
        Compat.setSelectedSlot(p.getInventory(), slot);
        p.setYRot(yaw);
        p.setXRot(pitch);
        water = null;
        scooped = false;
    }

    /** The first hotbar slot holding the item, or -1. */
    private static int hotbar(Inventory inv, Item item) {
        // Slots are searched from 0, so the leftmost matching stack is used.
        for (int i = 0; i < 9; i++) if (Compat.mainItems(inv).get(i).is(item)) return i;
        return -1;
    }
}
