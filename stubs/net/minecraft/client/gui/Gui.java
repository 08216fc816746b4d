// Stand-in for Minecraft's Gui. 26.1 keeps the screen on Minecraft and the action bar here; 26.2+ keep both here.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Hud;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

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
}
