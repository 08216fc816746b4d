/*
 * Each frame, shows the player's speed from the last tick's change in position: the full
 * three-axis move as SPD and the horizontal part as GS. Each readout has its own setting and is
 * anchored to one hotbar edge.
 */
package ai.rrw.kine.hud;

import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Gui2D;
import ai.rrw.kine.util.Readouts;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Speed readouts in blocks per second over the last tick, on the radio altimeter's row: the speed
 * through the air ("SPD") at the hotbar's left edge, the ground speed ("GS", horizontal only) at
 * its right edge.
 */
public class SpeedHud {
    public static void register() { Compat.hud("speed", SpeedHud::render); }

    private static void render(Gui2D g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return;
        // One tick's move, times 20 ticks a second.
        double dx = p.getX() - p.xOld, dy = p.getY() - p.yOld, dz = p.getZ() - p.zOld;
        int cx = mc.getWindow().getGuiScaledWidth() / 2;
        int y = HudLayout.radioAltimeterRow(mc.getWindow().getGuiScaledHeight());
        if (Settings.shows(Settings.displaySpeed)) {
            String s = "SPD " + Readouts.speed(Math.sqrt(dx * dx + dy * dy + dz * dz) * 20);
            g.text(mc.font, s, cx - HudLayout.HOTBAR_HALF, y, 0xFFFFFFFF, true);
        }
        if (Settings.shows(Settings.displayGroundSpeed)) {
            String s = "GS " + Readouts.speed(Math.sqrt(dx * dx + dz * dz) * 20);
            // Right-aligned by subtracting the text width from the hotbar's right edge.
            g.text(mc.font, s, cx + HudLayout.HOTBAR_HALF - mc.font.width(s), y, 0xFFFFFFFF, true);
        }
    }
}
