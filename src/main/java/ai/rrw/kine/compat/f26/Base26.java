/*
 * Implements Epoch for the f26 builds, mostly by forwarding each call to a single game method.
 * This lets callers reach HUD layers, camera, keys, inventory, entity and combat checks, and packs
 * through one interface. HUD elements, key categories and packs all get identifiers in the "kine"
 * namespace through id. The key-binding category is held in a static field shared by every
 * instance and is created on the first key() call. The screens returned wrap the shared Kine
 * settings and navigation screens so that they draw through Gui26.
 */
package ai.rrw.kine.compat.f26;

import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Epoch;
import ai.rrw.kine.compat.HudLayer;
import ai.rrw.kine.compat.Input;
import ai.rrw.kine.compat.Packs;
import ai.rrw.kine.mixin.f26.MinecraftPickInvoker;
import ai.rrw.kine.ui.KineNavScreen;
import ai.rrw.kine.ui.KineSettingsScreen;

import java.util.List;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.InputQuirks;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.creaking.Creaking;
import net.minecraft.world.entity.monster.piglin.PiglinAi;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;

/* Shared Epoch implementation for the f26 builds. */
public abstract class Base26 implements Epoch {
    /**
     * Stays null until the first key() call, then holds the one category every binding is
     * registered under.
     */
    private static KeyMapping.Category category;

    @Override
    public void hud(String name, HudLayer layer) {
        // On each frame the vanilla graphics object is wrapped in a new Gui26 and handed to the
        // layer along with the frame delta.
        HudElementRegistry.attachElementAfter(VanillaHudElements.MISC_OVERLAYS, id(name),
                (g, delta) -> layer.draw(new Gui26(g), delta));
    }

    @Override
    public void hudAfter(String after, String name, HudLayer layer) {
        // The anchor is also resolved through id, so `after` must name an element in the kine
        // namespace, such as a layer attached earlier.
        HudElementRegistry.attachElementAfter(id(after), id(name), (g, delta) -> layer.draw(new Gui26(g), delta));
    }

    private static Identifier id(String name) {
        // For example, the name "keybinds" gives kine:keybinds.
        return Identifier.fromNamespaceAndPath("kine", name);
    }

    @Override
    public float partialTick(Minecraft mc, boolean ignoreFrozen) {
        return mc.getDeltaTracker().getGameTimeDeltaPartialTick(ignoreFrozen);
    }

    @Override
    public long overworldTime(ClientLevel level) {
        return level.getOverworldClockTime();
    }

    @Override
    public Vec3 cameraPos(Minecraft mc) {
        return camera(mc).position();
    }

    @Override
    public Matrix4f viewProjection(Minecraft mc) {
        // A fresh matrix is filled on each call, so the caller owns the result.
        return camera(mc).getViewRotationProjectionMatrix(new Matrix4f());
    }

    @Override
    public int minY(Level level) {
        return level.getMinY();
    }

    @Override
    public int maxY(Level level) {
        return level.getMaxY();
    }

    @Override
    public KeyMapping key(String name, String defaultKey) {
        // Lazy creation means the category is registered only once, however many bindings follow.
        if (category == null) {
            category = KeyMapping.Category.register(id("keybinds"));
        }

        // Compat.keyCode turns the default key name into the code the binding starts with.
        return KeyMappingHelper.registerKeyMapping(new KeyMapping(name, Compat.keyCode(defaultKey), category));
    }

    @Override public boolean toggleAttack(Options options) {
        return options.toggleAttack().get();
    }

    @Override public boolean toggleUse(Options options) {
        return options.toggleUse().get();
    }

    @Override public int sprintWindow(Options options) {
        return options.sprintWindow().get();
    }

    @Override
    public void keysAfterInventoryClose(Minecraft mc) {
        // Key states are re-read only when the game's quirk flag asks for it, but toggle states
        // are restored after every close.
        if (InputQuirks.RESTORE_KEY_STATE_AFTER_MOUSE_GRAB) {
            KeyMapping.setAll();
        }

        KeyMapping.restoreToggleStatesOnScreenClosed();
    }

    @Override
    public Input lastKeys(LocalPlayer p) {
        // Reports the key presses held in the player's input, converted to Kine's Input.
        return kineKeys(p.input.keyPresses);
    }

    /**
     * kineKeys and gameKeys copy the same seven flags in the same order and undo each other, so a
     * flag added to one must also be added to the other.
     */
    public static Input kineKeys(net.minecraft.world.entity.player.Input i) {
        return new Input(i.forward(), i.backward(), i.left(), i.right(), i.jump(), i.shift(), i.sprint());
    }

    public static net.minecraft.world.entity.player.Input gameKeys(Input i) {
        return new net.minecraft.world.entity.player.Input(i.forward(), i.backward(), i.left(), i.right(), i.jump(),
                i.shift(), i.sprint());
    }

    @Override
    public NonNullList<ItemStack> mainItems(Inventory inv) {
        return inv.getNonEquipmentItems();
    }

    @Override
    public int selectedSlot(Inventory inv) {
        return inv.getSelectedSlot();
    }

    @Override
    public void setSelectedSlot(Inventory inv, int slot) {
        inv.setSelectedSlot(slot);
    }

    @Override
    public ItemStack selectedItem(Inventory inv) {
        return inv.getSelectedItem();
    }

    @Override
    public Level level(Entity e) {
        return e.level();
    }

    @Override
    public Vec3 position(Entity e) {
        return e.position();
    }

    @Override
    public long gameTime(Level level) {
        return level.getGameTime();
    }

    @Override
    public int skyDarken(Level level) {
        return level.getSkyDarken();
    }

    @Override
    public boolean fixedTime(Level level) {
        return level.dimensionType().hasFixedTime();
    }

    @Override
    public boolean isCreative(Player p) {
        return p.isCreative();
    }

    @Override
    public <T> T component(ItemStack stack, DataComponentType<T> type) {
        return stack.get(type);
    }

    @Override
    public <T> T componentOr(ItemStack stack, DataComponentType<T> type, T def) {
        return stack.getOrDefault(type, def);
    }

    @Override
    public Holder<DamageType> damageType(Level level, ResourceKey<DamageType> key) {
        // Both lookups throw rather than return null when the registry or the key is absent.
        return level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(key);
    }

    @Override
    public Direction horizontalFacing(BlockState state) {
        // getValue throws for a state that lacks HORIZONTAL_FACING, so callers must pass a block
        // that has this property.
        return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
    }

    @Override
    public double fallDistance(Entity e) {
        return e.fallDistance;
    }

    @Override
    public boolean creeperPowered(Creeper c) {
        return c.isPowered();
    }

    /**
     * Runs the game's pick through the mixin invoker, using the given partial tick.
     */
    @Override
    public void pick(Minecraft mc, float partialTick) {
        ((MinecraftPickInvoker) mc).invokePick(partialTick);
    }

    @Override
    public boolean ownedBy(TamableAnimal animal, Entity self) {
        // Ownership is decided by UUID from the stored reference, so the owner entity does not
        // need to be loaded.
        EntityReference<LivingEntity> owner = animal.getOwnerReference();
        // An animal with no owner reference is owned by nobody and gives false.
        return owner != null && owner.getUUID().equals(self.getUUID());
    }

    @Override
    public List<EnderDragonPart> dragonParts(ClientLevel level) {
        return level.dragonParts();
    }

    @Override
    public boolean deflectsProjectiles(Entity e) {
        return e.is(EntityTypeTags.DEFLECTS_PROJECTILES);
    }

    @Override
    public boolean heartBoundCreaking(Entity e) {
        return e instanceof Creaking c && c.isHeartBound();
    }

    @Override
    public ItemStack thrownPotion(Entity e) {
        // Gives null for any entity that is not a thrown potion.
        return e instanceof AbstractThrownPotion pot ? pot.getItem() : null;
    }

    @Override
    public boolean shieldStops(LivingEntity le, Vec3 from, Holder<DamageType> type) {
        // An entity that is not blocking with an item cannot stop anything.
        ItemStack blocking = le.getItemBlockingWith();
        if (blocking == null) {
            return false;
        }

        BlocksAttacks ba = blocking.get(DataComponents.BLOCKS_ATTACKS);
        // Returns false if the item has no blocking component, or if its bypass tag contains this
        // damage type.
        if (ba == null || ba.bypassedBy().map(t -> t.contains(type)).orElse(false)) {
            return false;
        }

        // The facing is taken from the head yaw with the pitch forced to zero, so only horizontal
        // direction counts.
        Vec3 view = Compat.viewVector(0.0F, le.getYHeadRot());
        Vec3 to = from.subtract(le.position());
        // The direction to the source is flattened onto the horizontal plane. A source straight
        // overhead gives a zero vector, so the dot product is 0 and the angle becomes 90 degrees.
        to = new Vec3(to.x, 0.0, to.z).normalize();
        // Clamping keeps rounding error from pushing the dot product outside [-1, 1], where acos
        // would return NaN. A source dead ahead gives a dot of 1 and an angle of 0, while one
        // directly to the side gives 0 and π/2.
        double angle = Math.acos(Math.max(-1.0, Math.min(1.0, to.dot(view))));

        for (BlocksAttacks.DamageReduction r : ba.damageReductions()) {
            // A reduction counts only if the angle is within its limit in degrees and its factor
            // fully cancels the damage (at least 1). Its type set must also contain the damage
            // type, or be absent, which matches every type. With a 90-degree limit, any source in
            // the front half is stopped.
            if (angle <= Math.toRadians(r.horizontalBlockingAngle()) && r.factor() >= 1.0F
                    && r.type().map(t -> t.contains(type)).orElse(true)) {
                return true;
            }
        }

        // Partial reductions, those with a factor below 1, never count as stopping the attack.
        return false;
    }

    @Override
    public boolean waterEvaporates(Level level, BlockPos pos) {
        Boolean e = level.environmentAttributes().getValue(EnvironmentAttributes.WATER_EVAPORATES, pos);
        // A missing attribute value is treated as false.
        return e != null && e;
    }

    @Override
    public boolean enoughFoodToSprint(Player p) {
        return p.getFoodData().hasEnoughFood();
    }

    @Override
    public List<Holder<MobEffect>> breathingEffects() {
        return List.of(MobEffects.WATER_BREATHING, MobEffects.CONDUIT_POWER, MobEffects.BREATH_OF_THE_NAUTILUS);
    }

    @Override
    public boolean piercingWeapon(ItemStack stack) {
        return stack.has(DataComponents.PIERCING_WEAPON);
    }

    @Override
    public boolean piglinSafeArmor(LivingEntity e) {
        return PiglinAi.isWearingSafeArmor(e);
    }

    @Override
    public boolean nextDamageWillBreak(ItemStack stack) {
        return stack.nextDamageWillBreak();
    }

    @Override
    public boolean isGlider(ItemStack stack) {
        return stack.has(DataComponents.GLIDER);
    }

    @Override
    public boolean glidesWith(ItemStack stack, EquipmentSlot slot) {
        return LivingEntity.canGlideUsing(stack, slot);
    }

    @Override
    public VoxelShape collisionShape(CollisionContext ctx, BlockState state, Level level, BlockPos pos) {
        return ctx.getCollisionShape(state, level, pos);
    }

    @Override
    public String builtinPack(String name, String title, boolean onByDefault) {
        // Throws if no mod with the id "kine" is loaded.
        ModContainer c = FabricLoader.getInstance().getModContainer("kine").orElseThrow();
        // The pack id comes from the folder Packs picks for this release, for example
        // kine:hud_1.21.2-1.21.4 when that folder exists, and otherwise kine:hud.
        Identifier id = id(Packs.folder(c, name));
        ResourceLoader.registerBuiltinPack(id, c, Component.literal(title),
                onByDefault ? PackActivationType.DEFAULT_ENABLED : PackActivationType.NORMAL);
        // Returns the full identifier string, namespace included.
        return id.toString();
    }

    @Override
    public Screen settingsScreen(Screen parent) {
        return new Settings(parent);
    }

    @Override
    public Screen navScreen() {
        return new Nav();
    }

    /* Screens that draw through Gui26; Nav also forwards key and mouse input. */
    private static final class Settings extends KineSettingsScreen {
        Settings(Screen parent) {
            super(parent);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
            // The superclass render is passed to renderScreen as a callback rather than called
            // here, so renderScreen decides whether and when it runs.
            renderScreen(new Gui26(g), mouseX, mouseY, a, () -> super.extractRenderState(g, mouseX, mouseY, a));
        }
    }

    private static final class Nav extends KineNavScreen {
        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
            renderScreen(new Gui26(g), mouseX, mouseY, partial, () -> super.extractRenderState(g, mouseX, mouseY, partial));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Kine's handler runs first, and the vanilla handling runs only if it returns false.
            // The mouse click and drag overrides follow the same pattern.
            return keyDown(event.key()) || super.keyPressed(event);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            return mouseDown(event.x(), event.y(), event.button()) || super.mouseClicked(event, doubleClick);
        }

        @Override
        public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
            return mouseDrag(event.x(), event.y()) || super.mouseDragged(event, dragX, dragY);
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            // Unlike the other handlers, the release always reaches mouseUp and then the vanilla
            // handler, so neither can swallow it from the other.
            mouseUp();
            return super.mouseReleased(event);
        }
    }
}
