/*
 * Answers the compat layer's version-specific queries for one client build, mostly by forwarding
 * each to a single game, LWJGL or SDL call. Queries about screens, the HUD, the camera, keys,
 * entities and block states take their arguments and return the game's answer. The mouse query
 * reads SDL's live button mask, not the game's input state. World drawing goes through one World
 * instance that is created on first use and then kept.
 */
package ai.rrw.kine.compat.v26_3;

import ai.rrw.kine.compat.WorldDraw;
import ai.rrw.kine.compat.f26.Base26;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.PositionAndRotation;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;
import net.minecraft.world.entity.monster.cubemob.MagmaCube;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.sdl.SDLMouse;
import org.lwjgl.system.MemoryStack;

/**
 * 26.3 backend: forwards each compat call to the matching game or LWJGL API.
 */
public final class EpochImpl extends Base26 {
    @Override public Screen screen(Minecraft mc) { return mc.gui.screen(); }

    @Override public void setScreen(Minecraft mc, Screen s) { mc.gui.setScreen(s); }

    @Override public boolean overlayOpen(Minecraft mc) { return mc.gui.overlay() != null; }

    @Override public boolean hudHidden(Minecraft mc) { return mc.gui.hud.isHidden(); }

    @Override public void actionBar(Minecraft mc, Component text) { mc.gui.hud.setOverlayMessage(text, false); }

    @Override public Camera camera(Minecraft mc) { return mc.gameRenderer.mainCamera(); }

    @Override public boolean isKeyboard(InputConstants.Key k) { return k.getType() == InputConstants.Type.KEYBOARD; }

    @Override public boolean keyDown(Minecraft mc, int keyCode) { return InputConstants.isKeyDown(keyCode); }

    // Reads the button mask straight from SDL; button numbers are 1-based (1..32).
    @Override public boolean mouseDown(Minecraft mc, int button) {
        // The two float buffers only receive the cursor position, which is ignored, and the try
        // block frees them again on exit.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            int mask = SDLMouse.SDL_GetMouseState(stack.mallocFloat(1), stack.mallocFloat(1));
            // Button 3 tests bit 1 << 2 = 4, so a mask of 5 gives true. The range check matters
            // because Java reduces a shift of 32 to 0, so button 33 would otherwise test button 1.
            return button >= 1 && button <= 32 && (mask & (1 << (button - 1))) != 0;
        }
    }

    @Override public boolean isEnderman(Entity e) { return e instanceof Enderman; }

    @Override public boolean isSlime(Entity e) { return e instanceof Slime || e instanceof MagmaCube; }

    @Override public boolean isMagmaCube(Entity e) { return e instanceof MagmaCube; }

    @Override public int slimeSize(Entity e) {
        // Slimes and magma cubes both go through isSlime before the cast, and every other entity
        // reports size 0.
        return isSlime(e) ? ((AbstractCubeMob) e).getSize() : 0;
    }

    @Override public Vec3 interpolationTarget(Entity e) {
        // An entity with no interpolation, or with one that has no target, yields its current
        // position.
        PositionAndRotation t = e.getInterpolation() != null ? e.getInterpolation().target() : null;
        return t != null ? t.position() : e.position();
    }

    @Override public boolean swinging(LivingEntity e) { return e.isSwinging(); }

    @Override public int invulnerableTime(Entity e) {
        // Living entities report their damageCooldownTime field, and all others report
        // getInvulnerableTime().
        return e instanceof LivingEntity l ? l.damageCooldownTime : e.getInvulnerableTime();
    }

    @Override public float bounceRestitution(BlockState st) { return st.getBlock().getBounceRestitution(); }

    @Override public boolean suppressesBounce(BlockState st) { return st.is(BlockTags.SUPPRESSES_BOUNCE); }

    @Override public boolean blocksMotion(BlockState st) { return st.is(BlockTags.BLOCKS_MOTION_IN_HEIGHTMAP); }

    private WorldDraw world;

    @Override public WorldDraw world() {
        // Built lazily and cached, so repeated calls return the same World and share its staging
        // buffers.
        if (world == null) world = new World();
        return world;
    }
}
