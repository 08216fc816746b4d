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
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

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
    /** Ticks before a swing at nothing may be repeated; block breaking waits for it too. */
    public int missTime;
    /** Ticks before a held use key uses again. */
    private int rightClickDelay;
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode(this);
    /** What the crosshair points at, picked each tick; null for nothing. */
    public HitResult hitResult;

    public static Minecraft getInstance() { return INSTANCE; }

    public Window getWindow() { return window; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    /** 26.1's way to the main render target, which lives in the game renderer. */
    public RenderTarget getMainRenderTarget() { return gameRenderer.mainRenderTarget(); }
    /**
     * Always null, so nothing here ever reports a loading overlay, which the game returns while
     * one is shown.
     */
    public Object getOverlay() { return null; }
    /**
     * Always false, whereas the game reports true while a single-player world is paused by a pause
     * screen.
     */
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

    /** What the crosshair points at: the nearest block outline within 4.5 blocks of the eyes, unless a living
     *  entity's box lies nearer on the ray within 3 blocks; else nothing. */
    private void pick(float partialTick) {
        hitResult = null;
        if (player == null || level == null) return;
        Vec3 from = player.getEyePosition(), dir = player.getViewVector(partialTick);
        // The block range of 4.5 and the entity range of 3 below are fixed here, whereas the game
        // reads them from the player's interaction range attributes, which default to those
        // values.
        double best = 4.5;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(from.x - 4.5); x <= (int) Math.floor(from.x + 4.5); x++)
            for (int y = (int) Math.floor(from.y - 4.5); y <= (int) Math.floor(from.y + 4.5); y++)
                for (int z = (int) Math.floor(from.z - 4.5); z <= (int) Math.floor(from.z + 4.5); z++)
                    for (AABB b : level.getBlockState(p.set(x, y, z)).getShape(level, p, CollisionContext.empty()).toAabbs()) {
                        double[] lo = {x + b.minX, y + b.minY, z + b.minZ}, hi = {x + b.maxX, y + b.maxY, z + b.maxZ};
                        double[] o = {from.x, from.y, from.z}, d = {dir.x, dir.y, dir.z};
                        double t0 = 0, t1 = best;
                        int axis = -1;
                        for (int a = 0; a < 3 && t0 <= t1; a++) {
                            if (Math.abs(d[a]) < 1e-9) {
                                if (o[a] < lo[a] || o[a] > hi[a]) t0 = Double.MAX_VALUE;
                                continue;
                            }
                            double ta = ((d[a] > 0 ? lo[a] : hi[a]) - o[a]) / d[a], tb = ((d[a] > 0 ? hi[a] : lo[a]) - o[a]) / d[a];
                            if (ta > t0) { t0 = ta; axis = a; }
                            t1 = Math.min(t1, tb);
                        }
                        if (axis < 0 || t0 > t1) continue;
                        best = t0;
                        Direction face = axis == 0 ? (d[0] > 0 ? Direction.WEST : Direction.EAST)
                                : axis == 1 ? (d[1] > 0 ? Direction.DOWN : Direction.UP) : (d[2] > 0 ? Direction.NORTH : Direction.SOUTH);
                        hitResult = new BlockHitResult(from.add(dir.scale(t0)), face, p.immutable());
                    }
        Vec3 to = from.add(dir.scale(Math.min(3, best)));
        double near = Double.MAX_VALUE;
        for (Entity e : level.entitiesForRendering()) {
            // Only living entities can be picked here, whereas the game picks any pickable entity,
            // such as boats or item frames.
            if (e == player || !(e instanceof net.minecraft.world.entity.LivingEntity)) continue;
            var at = e.getBoundingBox().clip(from, to);
            if (at.isPresent() && at.get().distanceTo(from) < near) {
                near = at.get().distanceTo(from);
                hitResult = new EntityHitResult(e, at.get());
            }
        }
    }

    /** Whether the entity is drawn with the glow outline; no stand-in entity has the glowing effect. */
    public boolean shouldEntityAppearGlowing(Entity e) { return false; }

    /**
     * One client tick: start event, the key bindings (only with no screen open), the player and the
     * other entities, end event. The player's own tick reads its input and moves.
     */
    public void tick() {
        for (ClientTickEvents.StartTick l : ClientTickEvents.START_CLIENT_TICK.listeners()) l.onStartTick(this);
        if (rightClickDelay > 0) rightClickDelay--;
        if (missTime > 0) missTime--;
        if (screen == null && player != null) {
            pick(1);
            handleKeybinds();
        }
        if (level != null) {
            for (Entity e : level.entitiesForRendering()) e.tick();
            level.removeDead();
            level.gameTime++;
            level.dayTime++;
        }
        for (ClientTickEvents.EndTick l : ClientTickEvents.END_CLIENT_TICK.listeners()) l.onEndTick(this);
    }

    /** One frame: the level (camera, light, fog, render events), screen effects, the HUD elements in order, then the open screen. */
    public void frame(int mouseX, int mouseY) {
        if (player != null) {
            gameRenderer.renderLevel(this, deltaTracker.partialTick);
            for (Entity e : level.entitiesForRendering())
                if (shouldEntityAppearGlowing(e))
                    standin.game.Log.event("outline", e.getType().id() + " " + e.getId() + " glows, drawn with the "
                            + net.fabricmc.fabric.api.resource.v1.ResourceLoader.postEffect("entity_outline"));
            ScreenEffectRenderer.renderScreenEffect(this);
            if (!options.hideGui) {
                GuiGraphicsExtractor g = new GuiGraphicsExtractor("hud");
                for (HudElementRegistry.Entry e : HudElementRegistry.ELEMENTS) e.element().extractRenderState(g, deltaTracker);
            }
        }
        if (screen != null) screen.extractRenderState(new GuiGraphicsExtractor("screen"), mouseX, mouseY, deltaTracker.partialTick);
    }

    /**
     * The attack and use keys: while an item is in use, letting go of use releases it; otherwise
     * each attack click attacks, each use click uses, and a held use key uses again every 4 ticks.
     */
    private void handleKeybinds() {
        if (player.isUsingItem()) {
            if (!options.keyUse.isDown()) player.releaseUsingItem();
            while (options.keyAttack.consumeClick()) {}
            while (options.keyUse.consumeClick()) {}
        } else {
            while (options.keyAttack.consumeClick()) startAttack();
            while (options.keyUse.consumeClick()) startUseItem();
            if (options.keyUse.isDown() && rightClickDelay == 0 && !player.isUsingItem()) startUseItem();
        }
        continueAttack(options.keyAttack.isDown());
    }

    /** An attack click: the entity under the crosshair is attacked, a block starts breaking, and at nothing the
     *  swing waits 10 ticks. */
    private void startAttack() {
        // Entities are attacked even while missTime runs, whereas the game checks missTime first
        // and ignores the click at entities too.
        if (hitResult instanceof EntityHitResult h) {
            gameMode.attack(player, h.getEntity());
            player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            return;
        }
        if (missTime > 0) return;
        player.swing();
        if (hitResult instanceof BlockHitResult b) {
            gameMode.startDestroyBlock(b.getBlockPos(), b.getDirection());
            return;
        }
        missTime = 10;
        standin.game.Log.event("attack", "swing at nothing");
    }

    /** The attack key held or not this tick: held at a block it goes on breaking it; letting go clears the miss wait. */
    private void continueAttack(boolean down) {
        if (!down) missTime = 0;
        if (down && missTime == 0 && hitResult instanceof BlockHitResult b) {
            gameMode.continueDestroyBlock(b.getBlockPos(), b.getDirection());
            player.swing();
        } else {
            gameMode.stopDestroyBlock();
        }
    }

    /** The use key on the main hand's item, else the off hand's. */
    private void startUseItem() {
        rightClickDelay = 4;
        // Only the held items are used, never the block or entity under the crosshair, whereas the
        // game tries those first for each hand.
        if (!player.useItem(EquipmentSlot.MAINHAND)) player.useItem(EquipmentSlot.OFFHAND);
    }
}
