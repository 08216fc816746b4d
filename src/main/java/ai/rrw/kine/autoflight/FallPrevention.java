/*
 * Two handlers bracket each client tick, sharing pressed and cost. The start handler runs before
 * input is read. It steps GlideSim over a block snapshot around and below the player to predict
 * where the current fall lands, and sets the jump key down when that landing would hurt. The end
 * handler puts the jump key back to its physical state and logs the save if the glide opened.
 */
package ai.rrw.kine.autoflight;

import ai.rrw.kine.Kine;
import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.guard.GlideSim;
import ai.rrw.kine.move.BlockGrid;
import ai.rrw.kine.move.MoveState;
import ai.rrw.kine.move.WorldSnapshot;
import ai.rrw.kine.util.GameModes;

import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Fall prevention: falling where the landing would hurt, with a glider worn that can open, Kine
 * presses jump in mid-air, which opens the glide. The landing is foreseen with the mod's movement
 * model over the blocks below, falling with no keys held.
 */
public final class FallPrevention {
    private FallPrevention() {}

    /** How far below the feet and to each side the blocks are read, and the ticks of falling flown. */
    static final int DEPTH = 64, SIDE = 4, TICKS = 100;

    /** Where a fall lands (the feet), after how many ticks, and what it costs. */
    record Impact(int ticks, double damage, double x, double y, double z) {}

    /** Jump was set down at this tick's start and goes back to the key's own state at its end. */
    private static boolean pressed;
    /** What the landing would have cost, for the log. */
    private static double cost;

    public static void register() {
        ClientTickEvents.START_CLIENT_TICK.register(FallPrevention::startTick);
        ClientTickEvents.END_CLIENT_TICK.register(FallPrevention::endTick);
    }

    /** Coming down through the air: not on the ground, gliding, climbing or in a fluid. */
    static boolean falling(LocalPlayer p) {
        // The velocity must point downward, so the rising part of a jump does not count as
        // falling.
        return !p.onGround() && !p.isFallFlying() && !p.isInWater() && !p.isInLava() && !p.onClimbable()
                && p.getDeltaMovement().y < 0;
    }

    /** On, in a mode that takes fall damage, falling, with a glider worn that can open. */
    static boolean canOpen(Minecraft mc, LocalPlayer p) {
        return Settings.fallPrevention && GameModes.survivalLike(mc) && falling(p)
                && Compat.glidesWith(p.getItemBySlot(EquipmentSlot.CHEST), EquipmentSlot.CHEST);
    }

    /**
     * The landing if nothing is done, when it hurts; null when it does not, or comes later than
     * TICKS. Below the blocks read the ground counts as reached, so a deeper fall hurts; a fall
     * already below the world is not judged.
     */
    static Impact impact(Level level, LocalPlayer p) {
        // The bottom of the snapshot is clamped to the world's minimum height; at block y 100 it
        // spans y 36 to 102, 67 layers.
        int minY = Compat.minY(level), by = p.getBlockY(), y0 = Math.max(minY, by - DEPTH);
        if (by < minY) return null;
        BlockGrid g = WorldSnapshot.blocks(level, p, p.getBlockX() - SIDE, y0, p.getBlockZ() - SIDE,
                2 * SIDE + 1, by + 3 - y0, 2 * SIDE + 1);
        // The player's safe fall distance is passed in, so the predicted damage follows the same
        // attribute as the real fall.
        GlideSim sim = new GlideSim(g, WorldSnapshot.body(p), minY, p.getAttributeValue(Attributes.SAFE_FALL_DISTANCE));
        MoveState s = WorldSnapshot.state(p);
        for (int t = 1; t <= TICKS; t++) {
            // Steps with the look held as it is now and the last argument false, matching the
            // class comment's fall with no keys held.
            double d = sim.step(s, p.getYRot(), p.getXRot(), false);
            // The first tick with positive damage is the impact: ground hit on tick 40 costing 6
            // gives Impact(40, 6, ...).
            if (d > 0) return new Impact(t, d, s.x, s.y, s.z);
            // A landing without damage, water, or an opened glide ends the prediction with no
            // impact.
            if (s.onGround || s.inWater || s.fallFlying) return null;
        }
        return null;
    }

    /** Before input: a fall that would hurt gets a fresh press of jump (a jump held last tick is let go first). */
    private static void startTick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || mc.isPaused() || !canOpen(mc, p)) return;
        Impact i = impact(mc.level, p);
        if (i == null) return;
        // The key is set down only if jump was not held last tick; otherwise it is set up now, and
        // the next tick's call presses it fresh.
        mc.options.keyJump.setDown(!Compat.lastKeys(p).jump());
        pressed = true;
        cost = i.damage();
    }

    /**
     * Runs only on ticks when startTick changed the key, and restores the physical key state so
     * the player's own jump is not left stuck.
     */
    private static void endTick(Minecraft mc) {
        if (!pressed) return;
        pressed = false;
        mc.options.keyJump.setDown(Compat.held(mc, mc.options.keyJump));
        LocalPlayer p = mc.player;
        // Logs only when the glide actually opened in this tick.
        if (p != null && p.isFallFlying()) {
            Kine.LOGGER.info(String.format(Locale.ROOT, "Kine fall prevention: opened the glide at %.1f %.1f %.1f; the landing would have cost %.1f",
                    p.getX(), p.getY(), p.getZ(), cost));
        }
    }
}
