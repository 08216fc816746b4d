/*
 * Declares, grouped by area, every game call whose form depends on the release, so the rest of the
 * mod is written once against these signatures. Compat builds a single implementation for the
 * running release and forwards to it. Compat.held combines isKeyboard with keyDown or mouseDown,
 * so those three must agree on what counts as a keyboard key.
 */
package ai.rrw.kine.compat;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;

/**
 * One game release's API behind release-neutral calls. Base26 holds what the 26.x releases share;
 * each compat.v26_X.EpochImpl adds what differs. Compat forwards to the one for the running release.
 */
public interface Epoch {
    // Screens and HUD.
    Screen screen(Minecraft mc);
    void setScreen(Minecraft mc, Screen screen);
    boolean overlayOpen(Minecraft mc);
    boolean hudHidden(Minecraft mc);
    void actionBar(Minecraft mc, Component text);
    Screen settingsScreen(Screen parent);
    Screen navScreen();
    /**
     * hud registers a layer under a name; hudAfter also takes the name of a layer to place it
     * after.
     */
    void hud(String name, HudLayer layer);
    void hudAfter(String after, String name, HudLayer layer);

    // Camera and render.
    Camera camera(Minecraft mc);
    Vec3 cameraPos(Minecraft mc);
    /** A new matrix on each call. */
    Matrix4f viewProjection(Minecraft mc);
    float partialTick(Minecraft mc, boolean ignoreFrozen);
    WorldDraw world();
    void pick(Minecraft mc, float partialTick);

    // Input.
    KeyMapping key(String name, String defaultKey);
    /**
     * Compat.held queries keyDown or mouseDown depending on this answer, so a key rejected here is
     * read as a mouse button.
     */
    boolean isKeyboard(InputConstants.Key key);
    /**
     * The code for keyDown and the button for mouseDown are both a bound key's InputConstants
     * value.
     */
    boolean keyDown(Minecraft mc, int code);
    boolean mouseDown(Minecraft mc, int button);
    boolean toggleAttack(Options options);
    boolean toggleUse(Options options);
    int sprintWindow(Options options);
    void keysAfterInventoryClose(Minecraft mc);
    /**
     * The seven movement keys of one tick, packed as an Input record.
     */
    Input lastKeys(LocalPlayer p);

    // Items and inventory.
    NonNullList<ItemStack> mainItems(Inventory inv);
    int selectedSlot(Inventory inv);
    void setSelectedSlot(Inventory inv, int slot);
    ItemStack selectedItem(Inventory inv);
    <T> T component(ItemStack stack, DataComponentType<T> type);
    <T> T componentOr(ItemStack stack, DataComponentType<T> type, T def);
    boolean piercingWeapon(ItemStack stack);
    boolean nextDamageWillBreak(ItemStack stack);
    boolean isGlider(ItemStack stack);
    boolean glidesWith(ItemStack stack, EquipmentSlot slot);

    // Level.
    int minY(Level level);
    int maxY(Level level);
    long gameTime(Level level);
    long overworldTime(ClientLevel level);
    int skyDarken(Level level);
    boolean fixedTime(Level level);
    /**
     * Resolves a damage-type key in the level to the holder that shieldStops takes.
     */
    Holder<DamageType> damageType(Level level, ResourceKey<DamageType> key);
    boolean waterEvaporates(Level level, BlockPos pos);
    List<EnderDragonPart> dragonParts(ClientLevel level);

    // Blocks.
    Direction horizontalFacing(BlockState state);
    VoxelShape collisionShape(CollisionContext ctx, BlockState state, Level level, BlockPos pos);
    float bounceRestitution(BlockState state);
    boolean suppressesBounce(BlockState state);
    boolean blocksMotion(BlockState state);

    // Entities.
    Level level(Entity e);
    Vec3 position(Entity e);
    double fallDistance(Entity e);
    boolean isCreative(Player p);
    boolean enoughFoodToSprint(Player p);
    boolean creeperPowered(Creeper c);
    boolean ownedBy(TamableAnimal animal, Entity self);
    boolean deflectsProjectiles(Entity e);
    boolean heartBoundCreaking(Entity e);
    /** The potion item, or null when the entity is not a thrown potion. */
    ItemStack thrownPotion(Entity e);
    /**
     * from is the point the damage comes from, used with the damage type to decide whether the
     * entity's shield stops it.
     */
    boolean shieldStops(LivingEntity le, Vec3 from, Holder<DamageType> type);
    boolean piglinSafeArmor(LivingEntity e);
    List<Holder<MobEffect>> breathingEffects();
    boolean isEnderman(Entity e);
    boolean isSlime(Entity e);
    boolean isMagmaCube(Entity e);
    int slimeSize(Entity e);
    Vec3 interpolationTarget(Entity e);
    boolean swinging(LivingEntity e);
    int invulnerableTime(Entity e);

    // Resources.
    /** Registers the built-in pack for the running release and returns its id. */
    String builtinPack(String name, String title, boolean onByDefault);
}
