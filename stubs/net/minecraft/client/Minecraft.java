// Stand-in for the Minecraft client: the tick loop and frame that the launcher drives, and what Kine reads of it.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    private final Window window = new Window();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    public ClientLevel level;
    public LocalPlayer player;
    /** The open screen; 26.2+ read it through gui.screen(). */
    public Screen screen;

    public static Minecraft getInstance() { return INSTANCE; }

    public Window getWindow() { return window; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    /** 26.1's way to the main render target, which lives in the game renderer. */
    public RenderTarget getMainRenderTarget() { return gameRenderer.mainRenderTarget(); }
    public Object getOverlay() { return null; }
    public boolean isPaused() { return false; }

    public void setScreen(Screen s) {
        screen = s;
        if (s != null) {
            KeyMapping.releaseAll();
            s.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else {
            KeyMapping.setAll();
        }
        standin.game.Log.event("screen", s == null ? "closed" : "opened " + s.getClass().getName());
    }

    /** What the crosshair points at; the stand-in has no targets to pick yet. */
    private void pick(float partialTick) {}

    /** One client tick: start event, key bindings, the player and the world, end event. */
    public void tick() {
        for (ClientTickEvents.StartTick l : ClientTickEvents.START_CLIENT_TICK.listeners()) l.onStartTick(this);
        if (level != null) {
            for (Entity e : level.entitiesForRendering()) e.tick();
            level.removeDead();
            level.gameTime++;
            level.dayTime++;
        }
        for (ClientTickEvents.EndTick l : ClientTickEvents.END_CLIENT_TICK.listeners()) l.onEndTick(this);
    }

    /** One frame: the level's render events, screen effects, the HUD elements in order, then the open screen. */
    public void frame(int mouseX, int mouseY) {
        if (player != null) {
            gameRenderer.mainCamera().setup(player, deltaTracker.partialTick);
            net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.renderLevel();
            ScreenEffectRenderer.renderScreenEffect(this);
            if (!options.hideGui) {
                GuiGraphicsExtractor g = new GuiGraphicsExtractor("hud");
                for (HudElementRegistry.Entry e : HudElementRegistry.ELEMENTS) e.element().extractRenderState(g, deltaTracker);
            }
        }
        if (screen != null) screen.extractRenderState(new GuiGraphicsExtractor("screen"), mouseX, mouseY, deltaTracker.partialTick);
    }
}
