// Stand-in for Minecraft 26.2+'s Hud: hidden state and the action bar message.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Hud {
    private final Minecraft mc;

    public Hud(Minecraft mc) { this.mc = mc; }

    public boolean isHidden() { return mc.options.hideGui; }

    public void setOverlayMessage(Component text, boolean animate) {
        standin.game.Log.event("actionbar", text.getString());
    }
}
