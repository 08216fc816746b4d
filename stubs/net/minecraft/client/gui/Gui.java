// Stand-in for Minecraft's Gui. 26.1 keeps the screen on Minecraft and the action bar here; 26.2+ keep both here.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.Hud;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public class Gui {
    private final Minecraft mc;
    public final Hud hud;

    public Gui(Minecraft mc) {
        this.mc = mc;
        this.hud = new Hud(mc);
    }

    public Screen screen() { return mc.screen; }
    public void setScreen(Screen s) { mc.setScreen(s); }
    public Object overlay() { return mc.getOverlay(); }
    public void setOverlayMessage(Component text, boolean animate) { hud.setOverlayMessage(text, animate); }

    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();

    public BossHealthOverlay getBossOverlay() { return bossOverlay; }

    /**
     * Vanilla's misc overlays, drawn before the HUD elements attached after them: the carved pumpkin's
     * blur while wearing one, the frost while in powder snow, the swirl while in a nether portal.
     */
    public void extractMiscOverlays(GuiGraphicsExtractor g, DeltaTracker delta) {
        LocalPlayer p = mc.player;
        // Frost and swirl follow the block at the feet here; Minecraft fades them by frozen ticks
        // and portal intensity, and shows the pumpkin only in first person.
        if (p.getItemBySlot(EquipmentSlot.HEAD).is(Items.CARVED_PUMPKIN)) extractPumpkinOverlay(g);
        if (p.level().getBlockState(p.blockPosition()).is(Blocks.POWDER_SNOW)) extractFrostOverlay(g);
        if (p.level().getBlockState(p.blockPosition()).is(Blocks.NETHER_PORTAL)) extractPortalOverlay(g);
    }

    /**
     * Each logs instead of drawing.
     */
    private void extractPumpkinOverlay(GuiGraphicsExtractor g) { standin.game.Log.event("overlay", "pumpkin (extractPumpkinOverlay)"); }
    private void extractFrostOverlay(GuiGraphicsExtractor g) { standin.game.Log.event("overlay", "frost (extractFrostOverlay)"); }
    private void extractPortalOverlay(GuiGraphicsExtractor g) { standin.game.Log.event("overlay", "portal (extractPortalOverlay)"); }
}
