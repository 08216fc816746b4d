/*
 * Adapts a fixed set of game queries and actions to calls on the client, entity and block-state
 * objects, as overrides of Base26: the open screen and overlay, HUD visibility and action-bar
 * text, the camera, key and mouse state, mob type tests, and block bounce and motion properties.
 * Nearly every method is a stateless one-line delegation. The only state is the world drawer,
 * which world() builds on its first call and returns on every later call.
 */
package ai.rrw.kine.compat.v26_2;

import ai.rrw.kine.compat.WorldDraw;
import ai.rrw.kine.compat.f26.Base26;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;
import net.minecraft.world.entity.monster.cubemob.MagmaCube;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

// The mc26.2 epoch: direct calls on the unobfuscated game classes.
public final class EpochImpl extends Base26 {
    @Override public Screen screen(Minecraft mc) { return mc.gui.screen(); }
    @Override public void setScreen(Minecraft mc, Screen screen) { mc.gui.setScreen(screen); }
    @Override public boolean overlayOpen(Minecraft mc) { return mc.gui.overlay() != null; }
    @Override public boolean hudHidden(Minecraft mc) { return mc.gui.hud.isHidden(); }
    @Override public void actionBar(Minecraft mc, Component text) { mc.gui.hud.setOverlayMessage(text, false); }
    @Override public Camera camera(Minecraft mc) { return mc.gameRenderer.mainCamera(); }
    /**
     * Only KEYSYM keys count as keyboard keys, so any other key type returns false.
     */
    @Override public boolean isKeyboard(InputConstants.Key key) { return key.getType() == InputConstants.Type.KEYSYM; }
    @Override public boolean keyDown(Minecraft mc, int code) {
        return InputConstants.isKeyDown(mc.getWindow(), code);
    }
    @Override public boolean mouseDown(Minecraft mc, int button) {
        // Polls GLFW directly with the window handle; only GLFW_PRESS counts, so a released button
        // reads false.
        return GLFW.glfwGetMouseButton(mc.getWindow().handle(), button) == GLFW.GLFW_PRESS;
    }
    @Override public boolean isEnderman(Entity e) { return e instanceof EnderMan; }
    /**
     * Magma cubes count as slimes here, so slimeSize and any caller of isSlime treat both mobs
     * alike.
     */
    @Override public boolean isSlime(Entity e) { return e instanceof Slime || e instanceof MagmaCube; }
    @Override public boolean isMagmaCube(Entity e) { return e instanceof MagmaCube; }
    /**
     * The cast runs only after isSlime passes, so it only sees a Slime or MagmaCube; any other
     * entity reports size 0.
     */
    @Override public int slimeSize(Entity e) { return isSlime(e) ? ((AbstractCubeMob) e).getSize() : 0; }
    // The position the entity is interpolating towards, or its current position when it has none.
    @Override public Vec3 interpolationTarget(Entity e) {
        return e.getInterpolation() != null ? e.getInterpolation().position() : e.position();
    }
    @Override public boolean swinging(LivingEntity e) { return e.swinging; }
    @Override public int invulnerableTime(Entity e) { return e.invulnerableTime; }
    @Override public float bounceRestitution(BlockState state) {
        return state.getBlock().getBounceRestitution();
    }
    @Override public boolean suppressesBounce(BlockState state) {
        return state.is(BlockTags.SUPPRESSES_BOUNCE);
    }
    @Override public boolean blocksMotion(BlockState state) { return state.blocksMotion(); }

    /**
     * Null until world() first runs; after that every call returns the same World, so its build
     * memory is shared by all callers.
     */
    private WorldDraw world;
    @Override public WorldDraw world() { return world == null ? (world = new World()) : world; }
}
