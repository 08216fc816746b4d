/*
 * Draws three flight readouts through the HUD layer registered as "flight", each shown only when
 * its setting allows. The altitude is the rounded player y. The flight path vector projects the
 * direction of the last tick's movement, from the camera, onto the screen. The firework count adds
 * up rockets in the off hand and the nine hotbar slots, converts them into boost time, and turns
 * red at zero.
 */
package ai.rrw.kine.hud;

import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Gui2D;
import ai.rrw.kine.util.KineTime;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * The plain flight readouts: the altitude ("ALT", the player's height) right of the screen centre;
 * the flight path vector, a ring with wings where the last tick's move points, projected onto the
 * screen; and the firework fuel ("FW", the rockets in the hotbar and the off hand and the boost time
 * they give) centred on the range/endurance row, red with none.
 */
public final class FlightHud {
    private FlightHud() {}

    /** Boost ticks a rocket is counted for, as takeoff counts them: about the shortest burn of a
     *  flight-duration-1 rocket. */
    private static final int BURN = 20;
    private static final int WHITE = 0xFFFFFFFF, GREEN = 0xFF44FF44, RED = 0xFFFF3030;

    public static void register() { Compat.hud("flight", FlightHud::render); }

    private static void render(Gui2D g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return;
        Font font = mc.font;
        // Positions are in GUI-scaled pixels, so the layout follows the GUI scale.
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight(), cx = w / 2;
        if (Settings.shows(Settings.displayAltitude)) {
            // The text is centred vertically on the screen middle, at the left edge given by
            // HudLayout.
            g.text(font, "ALT " + Math.round(p.getY()), HudLayout.apLeftEdge(cx, 0), h / 2 - font.lineHeight / 2, WHITE, true);
        }
        if (Settings.shows(Settings.displayFlightPathVector)) pathVector(g, mc, p, w, h);
        if (Settings.shows(Settings.displayFireworkFuel)) {
            int n = rockets(p);
            // Ticks are divided by 20 to give seconds; for example, 3 rockets give 60 ticks,
            // formatted as 3.0 seconds.
            String s = "FW " + n + " " + KineTime.format(n * BURN / 20.0);
            g.text(font, s, cx - font.width(s) / 2, HudLayout.rangeEnduranceRow(h), n == 0 ? RED : WHITE, true);
        }
    }

    /** The ring at a point 100 blocks from the camera along the move; nothing when standing still or
     *  moving away from the view. */
    private static void pathVector(Gui2D g, Minecraft mc, LocalPlayer p, int w, int h) {
        // The movement between the previous and current tick positions, which is the direction the
        // marker shows.
        double dx = p.getX() - p.xOld, dy = p.getY() - p.yOld, dz = p.getZ() - p.zOld;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Under 0.001 blocks of movement there is no reliable direction, so nothing is drawn.
        if (len < 1e-3) return;
        Vec3 cam = Compat.cameraPos(mc);
        // A point 100 blocks out along the unit direction from the camera is projected, so only
        // the direction matters and not the speed.
        float[] s = ScreenProjection.project(Compat.viewProjection(mc), cam, cam.x + dx / len * 100,
                cam.y + dy / len * 100, cam.z + dz / len * 100, w, h, 0.05f);
        // A null projection means the point could not be placed on screen, for example when moving
        // away from the view.
        if (s == null) return;
        int x = Math.round(s[0]), y = Math.round(s[1]);
        // A 7-pixel square centred on the point, wings from 4 to 9 pixels out on each side, and a
        // fin 3 pixels long above it.
        g.outline(x - 3, y - 3, 7, 7, GREEN);
        HudDraw.line(g, x - 9, y, x - 4, y, GREEN);
        HudDraw.line(g, x + 4, y, x + 9, y, GREEN);
        HudDraw.line(g, x, y - 4, x, y - 7, GREEN);
    }

    private static int rockets(LocalPlayer p) {
        NonNullList<ItemStack> items = Compat.mainItems(p.getInventory());
        ItemStack off = p.getItemBySlot(EquipmentSlot.OFFHAND);
        int n = off.is(Items.FIREWORK_ROCKET) ? off.getCount() : 0;
        // Only the first nine main-inventory slots, the hotbar, are counted.
        for (int i = 0; i < 9; i++) if (items.get(i).is(Items.FIREWORK_ROCKET)) n += items.get(i).getCount();
        return n;
    }
}
