/*
 * Tracks a ground-speed average every client tick. From it, the gliders' durability and a landing
 * reserve, it works out endurance and range, which the HUD layer prints. tick writes the static
 * fields and render, speedEstimate and rangeMeters only read them, so readers see the last tick's
 * values.
 */
package ai.rrw.kine.hud;

import ai.rrw.kine.Settings;
import ai.rrw.kine.autoflight.Durability;
import ai.rrw.kine.autoflight.ElytraFailsafe;
import ai.rrw.kine.autoflight.LandingTime;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Gui2D;
import ai.rrw.kine.util.KineTime;
import ai.rrw.kine.util.Readouts;
import ai.rrw.kine.util.Smoothing;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Range and endurance of the elytra. Endurance is the seconds of flight the worn glider and the spare
 * gliders in the inventory have left while keeping the points a landing from this height takes;
 * range is the blocks that flies at the speed estimate, the ground speed averaged over about one
 * porpoise cycle while gliding, which also times the nav ETA. Shown on the range/endurance row, "RNG"
 * at the hotbar's left edge and "END" at its right, red once nothing is left above the reserve.
 */
public final class RangeEndurance {
    private RangeEndurance() {}

    /** Time constant (s) of the speed average. */
    private static final double SPEED_TC = 15;

    /**
     * -1 marks endurance or range as unknown, and render hides the row while endurance is
     * negative.
     */
    private static double speed, endurance = -1, range = -1;
    /**
     * Consecutive ticks spent gliding; any tick not gliding resets it to 0.
     */
    private static int glideTicks;

    /** Blocks per second; 0 while not gliding. */
    public static double speedEstimate() { return speed; }

    /** Blocks of flight left at the speed estimate; negative when unknown (not gliding, or no glider worn). */
    public static double rangeMeters() { return range; }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(RangeEndurance::tick);
        Compat.hud("range", RangeEndurance::render);
    }

    private static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        // Reset each tick, so a missing player, level or glider leaves them unknown.
        endurance = range = -1;
        if (p == null || mc.level == null) return;
        // This tick's move, 20 ticks a second: the glide's mean so far, for its first SPEED_TC.
        double raw = Math.hypot(p.getX() - p.xOld, p.getZ() - p.zOld) * 20;
        glideTicks = p.isFallFlying() ? glideTicks + 1 : 0;
        // For the first SPEED_TC × 20 = 300 ticks this is the running mean. Samples 20 then 30
        // give 20, then 20 + (30 − 20) / 2 = 25. After that, Smoothing.toward eases it with the
        // SPEED_TC time constant.
        speed = glideTicks == 0 ? 0 : glideTicks < SPEED_TC * 20 ? speed + (raw - speed) / glideTicks
                : Smoothing.toward(speed, raw, 0.05, SPEED_TC);
        ItemStack worn = p.getItemBySlot(EquipmentSlot.CHEST);
        // No glider worn: endurance stays -1 and nothing is shown.
        if (!Compat.isGlider(worn)) return;
        List<Durability.Wing> spares = new ArrayList<>();
        for (ItemStack s : Compat.mainItems(p.getInventory())) if (Compat.isGlider(s)) spares.add(ElytraFailsafe.wing(s));
        // Height above the top of the column under the player, which sets the reserve a landing
        // from here needs.
        double height = p.getY() - mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, p.getBlockX(), p.getBlockZ());
        endurance = Durability.endurance(Durability.order(ElytraFailsafe.wing(worn), spares),
                Durability.reservePoints(LandingTime.seconds(height)));
        // An unbreakable glider goes on for ever, at any speed.
        if (p.isFallFlying()) range = Double.isInfinite(endurance) ? endurance : endurance * speed;
    }

    private static void render(Gui2D g, DeltaTracker delta) {
        if (endurance < 0 || !Settings.shows(Settings.displayRangeEndurance)) return;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int cx = mc.getWindow().getGuiScaledWidth() / 2, y = HudLayout.rangeEnduranceRow(mc.getWindow().getGuiScaledHeight());
        // "--" while not gliding, when endurance is known but range is not.
        String r = "RNG " + (range < 0 ? "--" : Double.isInfinite(range) ? "INF" : Readouts.distance(range));
        String e = "END " + (Double.isInfinite(endurance) ? "INF" : KineTime.format(endurance));
        // Both readouts turn red together once endurance reaches 0.
        int color = endurance == 0 ? 0xFFFF3030 : 0xFFFFFFFF;
        g.text(font, r, cx - HudLayout.HOTBAR_HALF, y, color, true);
        g.text(font, e, cx + HudLayout.HOTBAR_HALF - font.width(e), y, color, true);
    }
}
