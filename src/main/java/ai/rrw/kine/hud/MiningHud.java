/*
 * Shows the name of the block being broken and its percentage, centred on the mining row, read
 * each frame through the game-mode accessor while the client is destroying a block.
 */
package ai.rrw.kine.hud;

import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Gui2D;
import ai.rrw.kine.mixin.GameModeAccessor;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/** Mining progress: the name of the block being broken and how far along, just under the crosshair. */
public class MiningHud {
    public static void register() { Compat.hud("mining", MiningHud::render); }

    private static void render(Gui2D g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!Settings.displayMiningProgress || mc.level == null || mc.gameMode == null || !mc.gameMode.isDestroying()) return;
        // The game mode carries the accessor's mixin, so the cast gives its private breaking
        // fields.
        GameModeAccessor a = (GameModeAccessor) mc.gameMode;
        BlockPos pos = a.kine$destroyBlockPos();
        // Floored: the block breaks before 100% would show.
        String text = mc.level.getBlockState(pos).getBlock().getName().getString()
                + " " + (int) (a.kine$destroyProgress() * 100) + "%";
        int W = mc.getWindow().getGuiScaledWidth(), H = mc.getWindow().getGuiScaledHeight();
        // Centred by subtracting half the text width from the screen's middle.
        g.text(mc.font, text, W / 2 - mc.font.width(text) / 2, HudLayout.miningRow(H), 0xFFFFFFFF, true);
    }
}
