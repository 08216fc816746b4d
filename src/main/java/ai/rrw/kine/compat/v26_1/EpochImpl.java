/*
 * Adapts the shared Base26 contract to this game version by forwarding screen, HUD, camera, input,
 * entity and block queries to the matching client calls, so callers stay free of version-specific
 * members. The methods hold no state except the drawer kept by world(), which is created on first
 * use.
 */
package ai.rrw.kine.compat.v26_1;

import ai.rrw.kine.compat.WorldDraw;
import ai.rrw.kine.compat.f26.Base26;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/** 26.1 implementation; shared parts come from {@link Base26}. */
public final class EpochImpl extends Base26 {

    @Override public Screen screen(Minecraft mc) { return mc.screen; }
    @Override public void setScreen(Minecraft mc, Screen screen) { mc.setScreen(screen); }
    @Override public boolean overlayOpen(Minecraft mc) { return mc.getOverlay() != null; }
    @Override public boolean hudHidden(Minecraft mc) { return mc.options.hideGui; }
    @Override public void actionBar(Minecraft mc, Component text) {
        mc.gui.setOverlayMessage(text, false);
    }
    @Override public Camera camera(Minecraft mc) {
        return mc.gameRenderer.getMainCamera();
    }

    /**
     * KEYSYM marks a keyboard key code; scancode and mouse keys return false.
     */
    @Override public boolean isKeyboard(InputConstants.Key key) {
        return key.getType() == InputConstants.Type.KEYSYM;
    }
    @Override public boolean keyDown(Minecraft mc, int code) {
        return InputConstants.isKeyDown(mc.getWindow(), code);
    }
    /**
     * Reads the button state straight from GLFW on the window handle; only GLFW_PRESS counts as
     * down.
     */
    @Override public boolean mouseDown(Minecraft mc, int button) {
        return GLFW.glfwGetMouseButton(mc.getWindow().handle(), button) == GLFW.GLFW_PRESS;
    }

    @Override public boolean isEnderman(Entity e) { return e instanceof EnderMan; }
    /**
     * MagmaCube is a subclass of Slime, so magma cubes answer true here as well as in isMagmaCube.
     */
    @Override public boolean isSlime(Entity e) { return e instanceof Slime; }
    @Override public boolean isMagmaCube(Entity e) { return e instanceof MagmaCube; }
    /**
     * Any non-slime gives 0; magma cubes report their size through the Slime branch.
     */
    @Override public int slimeSize(Entity e) { return e instanceof Slime s ? s.getSize() : 0; }
    /**
     * While the entity has an active interpolation, returns the position it is moving toward,
     * otherwise its current position.
     */
    @Override public Vec3 interpolationTarget(Entity e) {
        return e.getInterpolation() != null ? e.getInterpolation().position() : e.position();
    }
    @Override public boolean swinging(LivingEntity e) { return e.swinging; }
    @Override public int invulnerableTime(Entity e) { return e.invulnerableTime; }

    /** No surface restitution in this version. */
    @Override public float bounceRestitution(BlockState state) { return 0f; }
    /** Nothing suppresses the bounce in this version. */
    @Override public boolean suppressesBounce(BlockState state) { return false; }
    @Override public boolean blocksMotion(BlockState state) { return state.blocksMotion(); }

    private WorldDraw world;
    /**
     * Built on the first call; later calls return that same drawer.
     */
    @Override public WorldDraw world() {
        if (world == null) world = new World();
        return world;
    }
}
