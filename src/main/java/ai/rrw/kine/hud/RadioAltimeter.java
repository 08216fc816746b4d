package ai.rrw.kine.hud;

import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Gui2D;

import java.util.function.IntToDoubleFunction;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Radio altimeter: height above the terrain directly beneath the
 * player (collision-shape aware), in blocks, shown as a small yellow
 * number on its own HUD row.
 */
public class RadioAltimeter {
    /**
     * -1 is set each tick when there is no player or level, or when nothing lies below.
     */
    private static int agl = -1;

    /** Height above the surface in blocks, or -1 when there is nothing below. */
    public static int agl() {
        return agl;
    }

    public static void register() {
        Compat.hud("radalt", RadioAltimeter::render);
        ClientTickEvents.END_CLIENT_TICK.register(RadioAltimeter::tick);
    }

    private static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) { agl = -1; return; }
        int x = p.getBlockX(), z = p.getBlockZ();
        // One mutable position is reused for every cell of the scan.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // collision top of the column cell at y: NaN = air (keep scanning),
        // 1.0 for an empty collision shape, else the shape's top height
        agl = agl(p.getY(), Compat.minY(mc.level), y -> {
            pos.set(x, y, z);
            BlockState state = mc.level.getBlockState(pos);
            if (state.isAir()) return Double.NaN;
            VoxelShape shape = state.getCollisionShape(mc.level, pos);
            // A non-air block with no collision shape counts as a full block top (1.0).
            return shape.isEmpty() ? 1.0 : shape.max(Direction.Axis.Y);
        });
    }

    /**
     * Column scan downward from {@code y} for the nearest surface; AGL =
     * y minus surface top, clamped at 0. {@code topAt(by)} is the top of the
     * column cell at block y relative to that block: {@code NaN} for no
     * surface, otherwise the top fraction.
     * Returns -1 when nothing is found down to minY.
     */
    static int agl(double y, int minY, IntToDoubleFunction topAt) {
        // The scan starts in the player's own cell, so a shape there reaching above y gives a
        // negative height, clamped to 0. For example, feet at 72.6 over a full block at 69 (top
        // 70) give 2.6, shown as 3.
        for (int by = (int) Math.floor(y); by >= minY; by--) {
            double top = topAt.applyAsDouble(by);
            if (!Double.isNaN(top)) return Math.max(0, (int) Math.round(y - (by + top)));
        }
        return -1;
    }

    private static void render(Gui2D g, DeltaTracker delta) {
        // Hidden while there is no surface below.
        if (agl < 0 || !Settings.shows(Settings.displayHeightAboveGround)) return;
        Minecraft mc = Minecraft.getInstance();
        String text = agl + "";
        int w = mc.font.width(text);
        int W = mc.getWindow().getGuiScaledWidth();
        int H = mc.getWindow().getGuiScaledHeight();
        int x = W / 2 - w / 2;
        int y = HudLayout.radioAltimeterRow(H);
        // yellow readout
        g.text(mc.font, text, x, y, 0xFFFFC400, true);
    }
}
