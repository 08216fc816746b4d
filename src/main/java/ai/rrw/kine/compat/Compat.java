/*
 * Routes every release-dependent call in the mod through one Epoch chosen when the class
 * initialises. create picks a package from the running release: 26.3 and later, then 26.2, else
 * 26.1. It logs the choice and instantiates that package's EpochImpl reflectively. If the class
 * cannot be built, initialisation throws and every use of Compat fails. Most methods only forward.
 * The few with bodies join the Fabric key-mapping helper to Epoch's raw keyboard and mouse
 * queries, or are release-independent math.
 */
package ai.rrw.kine.compat;

import ai.rrw.kine.Kine;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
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
 * Static facade over the Epoch of the running release. The EpochImpl is built by name, so classes
 * linked against another release's API are never loaded.
 */
public final class Compat {
    private Compat() {}

    /**
     * Built once during class initialisation; every forwarding method below reads this same
     * instance.
     */
    private static final Epoch E = create();

    private static Epoch create() {
        // Checked newest first, so 26.3.1 lands in v26_3, and anything before 26.2, including
        // every 1.21.x, falls to v26_1.
        String pkg = GameVersion.atLeast("26.3") ? "v26_3" : GameVersion.atLeast("26.2") ? "v26_2" : "v26_1";
        Kine.LOGGER.info("Kine: release {}, compat layer {}", GameVersion.minecraft(), pkg);
        try {
            // The class name is assembled as a string, so only the chosen package's EpochImpl is
            // loaded here and the other packages are never resolved.
            return (Epoch) Class.forName("ai.rrw.kine.compat." + pkg + ".EpochImpl")
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Thrown from the static initialiser, this reaches callers as an
            // ExceptionInInitializerError on first use of Compat.
            throw new IllegalStateException("Kine: no compat layer for " + GameVersion.minecraft(), e);
        }
    }

    /**
     * Each forward passes its arguments to the running release's Epoch unchanged and returns its
     * result.
     */
    public static boolean isGlider(ItemStack stack) { return E.isGlider(stack); }
    public static void actionBar(Minecraft mc, Component text) { E.actionBar(mc, text); }
    public static float bounceRestitution(BlockState state) { return E.bounceRestitution(state); }
    public static String builtinPack(String name, String title, boolean onByDefault) {
        return E.builtinPack(name, title, onByDefault);
    }
    public static List<Holder<MobEffect>> breathingEffects() { return E.breathingEffects(); }
    public static Vec3 cameraPos(Minecraft mc) { return E.cameraPos(mc); }
    public static VoxelShape collisionShape(CollisionContext ctx, BlockState state, Level level, BlockPos pos) {
        return E.collisionShape(ctx, state, level, pos);
    }
    /**
     * Callers such as WeaponSelect treat a null result as the component being absent.
     */
    public static <T> T component(ItemStack stack, DataComponentType<T> type) { return E.component(stack, type); }
    public static boolean creeperPowered(Creeper c) { return E.creeperPowered(c); }
    public static Holder<DamageType> damageType(Level level, ResourceKey<DamageType> key) { return E.damageType(level, key); }
    public static boolean deflectsProjectiles(Entity e) { return E.deflectsProjectiles(e); }
    public static List<EnderDragonPart> dragonParts(ClientLevel level) { return E.dragonParts(level); }
    public static boolean enoughFoodToSprint(Player p) { return E.enoughFoodToSprint(p); }
    public static double fallDistance(Entity e) { return E.fallDistance(e); }
    public static boolean fixedTime(Level level) { return E.fixedTime(level); }
    public static long gameTime(Level level) { return E.gameTime(level); }
    public static boolean glidesWith(ItemStack stack, EquipmentSlot slot) { return E.glidesWith(stack, slot); }
    public static boolean heartBoundCreaking(Entity e) { return E.heartBoundCreaking(e); }
    public static Direction horizontalFacing(BlockState state) { return E.horizontalFacing(state); }
    public static void hud(String name, HudLayer layer) { E.hud(name, layer); }
    public static boolean hudHidden(Minecraft mc) { return E.hudHidden(mc); }
    public static Vec3 interpolationTarget(Entity e) { return E.interpolationTarget(e); }
    public static int invulnerableTime(Entity e) { return E.invulnerableTime(e); }
    public static boolean isCreative(Player p) { return E.isCreative(p); }
    public static boolean isEnderman(Entity e) { return E.isEnderman(e); }
    public static KeyMapping key(String name, String defaultKey) { return E.key(name, defaultKey); }
    public static void keysAfterInventoryClose(Minecraft mc) { E.keysAfterInventoryClose(mc); }
    public static Input lastKeys(LocalPlayer p) { return E.lastKeys(p); }
    public static Level level(Entity e) { return E.level(e); }
    public static NonNullList<ItemStack> mainItems(Inventory inv) { return E.mainItems(inv); }
    public static int maxY(Level level) { return E.maxY(level); }
    public static int minY(Level level) { return E.minY(level); }
    public static long overworldTime(ClientLevel level) { return E.overworldTime(level); }
    public static float partialTick(Minecraft mc, boolean ignoreFrozen) { return E.partialTick(mc, ignoreFrozen); }
    public static void pick(Minecraft mc, float partialTick) { E.pick(mc, partialTick); }
    public static boolean piglinSafeArmor(LivingEntity e) { return E.piglinSafeArmor(e); }
    public static Screen screen(Minecraft mc) { return E.screen(mc); }
    public static int selectedSlot(Inventory inv) { return E.selectedSlot(inv); }
    public static void setScreen(Minecraft mc, Screen screen) { E.setScreen(mc, screen); }
    public static void setSelectedSlot(Inventory inv, int slot) { E.setSelectedSlot(inv, slot); }
    public static Screen settingsScreen(Screen parent) { return E.settingsScreen(parent); }
    public static Screen navScreen() { return E.navScreen(); }
    public static boolean shieldStops(LivingEntity le, Vec3 from, Holder<DamageType> type) {
        return E.shieldStops(le, from, type);
    }
    public static int skyDarken(Level level) { return E.skyDarken(level); }
    public static int slimeSize(Entity e) { return E.slimeSize(e); }
    public static int sprintWindow(Options options) { return E.sprintWindow(options); }
    public static boolean suppressesBounce(BlockState state) { return E.suppressesBounce(state); }
    public static boolean swinging(LivingEntity e) { return E.swinging(e); }
    public static ItemStack thrownPotion(Entity e) { return E.thrownPotion(e); }
    public static boolean toggleAttack(Options options) { return E.toggleAttack(options); }
    public static boolean toggleUse(Options options) { return E.toggleUse(options); }
    public static Matrix4f viewProjection(Minecraft mc) { return E.viewProjection(mc); }
    public static boolean waterEvaporates(Level level, BlockPos pos) { return E.waterEvaporates(level, pos); }
    public static WorldDraw world() { return E.world(); }

    /** Whether the key mapping is bound to a keyboard key. */
    public static boolean isKeyboard(KeyMapping km) {
        // The Fabric helper gives the key currently bound, not the default, so a player's
        // rebinding is respected.
        return E.isKeyboard(KeyMappingHelper.getBoundKeyOf(km));
    }

    /** Whether the key mapping's bound key or mouse button is physically held now. */
    public static boolean held(Minecraft mc, KeyMapping km) {
        InputConstants.Key key = KeyMappingHelper.getBoundKeyOf(km);
        // A keyboard binding is checked by key code; anything else is read as a mouse button, with
        // the key's value as the button number.
        return E.isKeyboard(key) ? E.keyDown(mc, key.getValue()) : E.mouseDown(mc, key.getValue());
    }

    /** The running release's code for a keyboard key named as in "key.keyboard.<name>". */
    public static int keyCode(String name) {
        // For example, "space" is looked up as "key.keyboard.space".
        return InputConstants.getKey("key.keyboard." + name).getValue();
    }

    /** The unit look vector for a pitch and yaw in degrees. */
    public static Vec3 viewVector(float pitch, float yaw) {
        // Yaw is negated to match the game's facing. Pitch 0, yaw 0 gives (0, 0, 1); yaw 90 gives
        // (-1, 0, 0); pitch 90 gives (0, -1, 0), straight down.
        double p = Math.toRadians(pitch), y = Math.toRadians(-yaw);
        return new Vec3(Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }
}
