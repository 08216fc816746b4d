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
    /** What the crosshair points at, from the last pick. */
    public HitResult hitResult;
    public MultiPlayerGameMode gameMode = new MultiPlayerGameMode(this);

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

    /**
     * What the crosshair points at: the first block whose outline the look ray meets within reach
     * (4.5 blocks, 5 in creative), with the face it enters; fluids are looked through.
     */
    private void pick(float partialTick) {
        hitResult = null;
        if (player == null || level == null) return;
        double reach = player.isCreative() ? 5 : 4.5;
        Vec3 eye = player.getEyePosition(), dir = player.getViewVector(partialTick), prev = eye;
        for (double t = 0; t <= reach; t += 0.01) {
            Vec3 q = eye.add(dir.scale(t));
            BlockPos pos = BlockPos.containing(q.x, q.y, q.z);
            for (AABB b : level.getBlockState(pos).getShape(level, pos, CollisionContext.empty()).toAabbs()) {
                double x = q.x - pos.getX(), y = q.y - pos.getY(), z = q.z - pos.getZ();
                if (x < b.minX || x > b.maxX || y < b.minY || y > b.maxY || z < b.minZ || z > b.maxZ) continue;
                double px = prev.x - pos.getX(), py = prev.y - pos.getY(), pz = prev.z - pos.getZ();
                Direction face = px < b.minX ? Direction.WEST : px > b.maxX ? Direction.EAST : py < b.minY ? Direction.DOWN
                        : py > b.maxY ? Direction.UP : pz < b.minZ ? Direction.NORTH : Direction.SOUTH;
                hitResult = new BlockHitResult(q, face, pos, false);
                return;
            }
            prev = q;
        }
        Vec3 end = eye.add(dir.scale(reach));
        hitResult = BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end.x, end.y, end.z));
    }

    /**
     * One client tick: start event, the key bindings (only with no screen open), the player and the
     * other entities, end event. The player's own tick reads its input and moves.
     */
    public void tick() {
        for (ClientTickEvents.StartTick l : ClientTickEvents.START_CLIENT_TICK.listeners()) l.onStartTick(this);
        if (rightClickDelay > 0) rightClickDelay--;
        if (missTime > 0) missTime--;
        pick(1f);
        if (screen == null && player != null) handleKeybinds();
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

    /** An attack click: on a block it starts breaking it; at nothing it swings and waits 10 ticks. */
    private void startAttack() {
        if (missTime > 0) return;
        if (hitResult instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK
                && !level.getBlockState(b.getBlockPos()).isAir()) {
            gameMode.startDestroyBlock(b.getBlockPos(), b.getDirection());
            player.swing();
            return;
        }
        missTime = 10;
        player.swing();
        standin.game.Log.event("attack", "swing at nothing");
    }

    /** The attack key held or not this tick: held on a block it goes on breaking it; letting go clears the miss wait. */
    private void continueAttack(boolean down) {
        if (!down) missTime = 0;
        if (missTime > 0 || player.isUsingItem()) return;
        if (down && hitResult instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK) {
            if (!level.getBlockState(b.getBlockPos()).isAir() && gameMode.continueDestroyBlock(b.getBlockPos(), b.getDirection())) player.swing();
        } else {
            gameMode.stopDestroyBlock();
        }
    }

    /** The use key on the main hand's item, else the off hand's. */
    private void startUseItem() {
        rightClickDelay = 4;
        if (!player.useItem(EquipmentSlot.MAINHAND)) player.useItem(EquipmentSlot.OFFHAND);
    }
}
