// Stand-in for Minecraft's Screen: title, size, and the input and render calls the game makes.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /** Called by the game when the screen is shown or resized. */
    public final void init(Minecraft mc, int width, int height) {
        this.minecraft = mc;
        this.font = mc.font;
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {}

    /** The vanilla background and title. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        g.text(font, title.getString(), width / 2 - font.width(title.getString()) / 2, 8, 0xFFFFFFFF, true);
    }

    /** Escape closes the screen. */
    public boolean keyPressed(KeyEvent event) {
        // Escape always closes here; Minecraft asks shouldCloseOnEsc first and also moves focus on
        // tab and arrows.
        if (event.key() == com.mojang.blaze3d.platform.InputConstants.getKey("key.keyboard.escape").getValue()) {
            onClose();
            return true;
        }
        return false;
    }

    /**
     * Mouse input reaches no widgets here; Minecraft passes it to the screen's children.
     */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return false; }
    public boolean mouseReleased(MouseButtonEvent event) { return false; }
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) { return false; }

    public void onClose() { minecraft.setScreen(null); }

    public boolean isPauseScreen() { return true; }
}
