// The stand-in game's part: plays a scenario, one command a line, on the stand-in Minecraft client.
package standin.game;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import ai.rrw.kine.Settings;
import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Unit;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class Scenario {
    private static final Minecraft MC = Minecraft.getInstance();
    private static int ticks, frames;

    public static void play(List<String> lines) {
        for (String raw : lines) {
            String line = raw.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            Log.event("cmd", line);
            run(line.split("\\s+"));
        }
    }

    private static void run(String[] w) {
        switch (w[0]) {
            case "release" -> {}
            case "start" -> start();
            case "fill" -> fill(w);
            case "player" -> player(w);
            case "look" -> { MC.player.setYRot(f(w[1])); MC.player.setXRot(f(w[2])); }
            case "health" -> MC.player.setHealth(f(w[1]));
            case "food" -> MC.player.getFoodData().setFoodLevel(i(w[1]));
            case "fire" -> MC.player.igniteForSeconds(f(w[1]));
            case "time" -> level().dayTime = Long.parseLong(w[1]);
            case "gamemode" -> MC.player.gameMode = GameType.valueOf(w[1].toUpperCase(Locale.ROOT));
            case "give" -> MC.player.getInventory().setItem(i(w[1]), stack(w, 2));
            case "equip" -> MC.player.setItemSlot(EquipmentSlot.valueOf(w[1].toUpperCase(Locale.ROOT)), stack(w, 2));
            case "select" -> MC.player.getInventory().setSelectedSlot(i(w[1]));
            case "spawn" -> spawn(w);
            case "ride" -> ride(w[1]);
            case "effect" -> MC.player.addEffect(new MobEffectInstance(effect(w[1]), (int) (f(w[2]) * 20), 0));
            case "dimension" -> {   // water evaporates in the nether
                level().dimensionKey = w[1].equals("nether") ? Level.NETHER : Level.OVERWORLD;
                level().environmentAttributes().values.put(EnvironmentAttributes.WATER_EVAPORATES, level().dimensionKey == Level.NETHER);
            }
            case "rain" -> level().rainLevel = f(w[1]);
            case "key" -> key(w[1], w[2]);
            case "set" -> set(w[1], w[2]);
            case "option" -> option(w[1], w[2]);
            case "tick" -> {
                // Ticks run back to back, with no real time between them, unless a third word
                // gives a pause.
                for (int n = w.length > 1 ? i(w[1]) : 1; n > 0; n--) {
                    MC.tick();
                    Log.event("tick", String.valueOf(++ticks));
                    if (w.length > 2) pause(i(w[2]));
                }
            }
            case "frame" -> {
                Log.event("frame", String.valueOf(++frames));
                MC.frame(0, 0);
            }
            case "click" -> {
                MouseButtonEvent e = new MouseButtonEvent(f(w[1]), f(w[2]), 0);
                MC.screen.mouseClicked(e, false);
                MC.screen.mouseReleased(e);
            }
            case "drag" -> {
                MC.screen.mouseClicked(new MouseButtonEvent(f(w[1]), f(w[2]), 0), false);
                MouseButtonEvent to = new MouseButtonEvent(f(w[3]), f(w[4]), 0);
                MC.screen.mouseDragged(to, f(w[3]) - f(w[1]), f(w[4]) - f(w[2]));
                MC.screen.mouseReleased(to);
            }
            case "type" -> MC.screen.keyPressed(new KeyEvent(key(w[1]).getValue(), 0, 0));
            case "print" -> { if (w[1].equals("stamp")) stamp(i(w[2]), i(w[3])); else print(w[1]); }
            case "snapshot" -> snapshot(i(w[1]));
            case "settle" -> settle(i(w[1]), i(w[2]));
            case "until" -> until(w[1], w[2]);
            default -> throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    /** Fabric's part: the client entrypoints of fabric.mod.json, created through the game class loader. */
    private static void start() {
        try (var in = Scenario.class.getResourceAsStream("/fabric.mod.json")) {
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only "client" entrypoints are run, and only plain class names made through a no-arg
            // constructor. Fabric Loader also accepts objects with "adapter" and "value" entries,
            // and "Class::member" references; it gathers entrypoints from every mod and runs
            // "main" ones before "client" ones.
            for (var e : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                Class<?> c = Class.forName(e.getAsString(), true, Scenario.class.getClassLoader());
                ((ClientModInitializer) c.getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        } catch (Exception e) {
            throw new IllegalStateException("start failed", e);
        }
        Log.event("host", "started release " + Host.release());
    }

    private static ClientLevel level() {
        if (MC.level == null) MC.level = new ClientLevel();
        return MC.level;
    }

    private static void loadChunk(int cx, int cz) {
        level().loadChunk(cx, cz);
    }

    private static void fill(String[] w) {
        BlockState s = Blocks.byId(w[7]).defaultBlockState();
        for (int k = 8; k < w.length; k++) {
            String[] kv = w[k].split("=");
            if (kv[0].equals("facing")) s = s.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.valueOf(kv[1].toUpperCase(Locale.ROOT)));
            else if (kv[0].equals("open")) s = s.setValue(BlockStateProperties.OPEN, Boolean.parseBoolean(kv[1]));
        }
        int x1 = i(w[1]), y1 = i(w[2]), z1 = i(w[3]), x2 = i(w[4]), y2 = i(w[5]), z2 = i(w[6]);
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                loadChunk(x >> 4, z >> 4);
                for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) level().setServerVerifiedBlockState(new BlockPos(x, y, z), s, 3);
            }
    }

    private static void player(String[] w) {
        if (MC.player == null) {
            MC.player = new LocalPlayer(level());
            level().addEntity(MC.player);
        }
        double x = f(w[1]), z = f(w[3]);
        for (int cx = ((int) Math.floor(x) >> 4) - 2; cx <= ((int) Math.floor(x) >> 4) + 2; cx++)
            for (int cz = ((int) Math.floor(z) >> 4) - 2; cz <= ((int) Math.floor(z) >> 4) + 2; cz++) loadChunk(cx, cz);
        MC.player.snapTo(x, f(w[2]), z, w.length > 4 ? f(w[4]) : 0, w.length > 5 ? f(w[5]) : 0);
        MC.player.setDeltaMovement(0, 0, 0);
        MC.player.fallDistance = 0;
    }

    private static void spawn(String[] w) {
        Entity e = EntityType.byId(w[1]).create(level());
        e.snapTo(f(w[2]), f(w[3]), f(w[4]), w.length > 5 ? f(w[5]) : 0, 0);
        level().addEntity(e);
    }

    /** The player mounts a new entity of this type at his feet. */
    private static void ride(String type) {
        Entity e = EntityType.byId(type).create(level());
        e.snapTo(MC.player.getX(), MC.player.getY(), MC.player.getZ(), 0, 0);
        level().addEntity(e);
        MC.player.vehicle = e;
    }

    /** An effect of MobEffects by id path, e.g. "darkness". */
    @SuppressWarnings("unchecked")
    private static Holder<MobEffect> effect(String id) {
        try {
            return (Holder<MobEffect>) MobEffects.class.getField(id.toUpperCase(Locale.ROOT)).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("unknown effect " + id, e);
        }
    }

    /** ITEM [COUNT [DURABILITY [unbreakable] [ENCHANTMENT LEVEL]...]] */
    private static ItemStack stack(String[] w, int at) {
        ItemStack s = new ItemStack(Items.byId(w[at]), w.length > at + 1 ? i(w[at + 1]) : 1);
        if (w.length > at + 2) s.setDamageValue(s.getMaxDamage() - i(w[at + 2]));
        Object2IntOpenHashMap<Holder<Enchantment>> levels = new Object2IntOpenHashMap<>();
        for (int k = at + 3; k < w.length; k++) {
            if (w[k].equals("unbreakable")) s.set(DataComponents.UNBREAKABLE, Unit.INSTANCE);
            else levels.put(new Holder<>(ResourceKey.create(w[k]), new Enchantment(w[k])), i(w[++k]));
        }
        if (!levels.isEmpty()) s.set(DataComponents.ENCHANTMENTS, new ItemEnchantments(levels));
        return s;
    }

    private static InputConstants.Key key(String name) {
        return InputConstants.getKey(name.startsWith("mouse.") ? "key." + name : "key.keyboard." + name);
    }

    /** A physical key: to the open screen if there is one, else to the key mappings. */
    private static void key(String name, String action) {
        InputConstants.Key k = key(name);
        if (!action.equals("up")) {
            // A mouse button still goes to the key mappings while a screen is open, and a release
            // never reaches the screen. The game hands both presses and releases to an open
            // screen.
            if (MC.screen != null && k.getType() != InputConstants.Type.MOUSE) {
                MC.screen.keyPressed(new KeyEvent(k.getValue(), 0, 0));
            } else {
                InputConstants.HELD.add(k);
                KeyMapping.click(k);
                KeyMapping.set(k, true);
            }
        }
        if (!action.equals("down")) {
            InputConstants.HELD.remove(k);
            KeyMapping.set(k, false);
        }
    }

    /** Sets a Kine option through Settings' Option API: a number for levels, else the label to cycle to. */
    private static void set(String key, String value) {
        for (Settings.Option o : Settings.ALL) {
            if (!o.key.equals(key)) continue;
            if (o.isLevel()) {
                o.setLevel(i(value));
            } else {
                String want = norm(value.equals("true") ? "on" : value.equals("false") ? "off" : value);
                for (int n = 0; n <= o.max() && !norm(o.label()).equals(want); n++) o.cycle();
                if (!norm(o.label()).equals(want)) throw new IllegalArgumentException(key + " has no value " + value);
            }
            Log.event("set", key + " = " + o.label());
            return;
        }
        throw new IllegalArgumentException("no option " + key);
    }

    /** Sets a game option by its name in Options: on/off, or a number. */
    @SuppressWarnings("unchecked")
    private static void option(String name, String value) {
        try {
            OptionInstance<Object> o = (OptionInstance<Object>) Options.class.getMethod(name).invoke(MC.options);
            o.set(value.equals("on") || value.equals("off") ? (Object) value.equals("on") : Integer.valueOf(value));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no game option " + name, e);
        }
    }

    private static String norm(String s) { return s.toLowerCase(Locale.ROOT).replaceAll("[ _-]", ""); }

    private static void print(String what) {
        switch (what) {
            case "player" -> {
                LocalPlayer p = MC.player;
                Log.event("player", String.format("pos %.3f %.3f %.3f motion %s look %.1f %.1f health %.1f food %d ground %s gliding %s"
                                + " speed %.4f fall %.2f sprinting %s crouching %s",
                        p.getX(), p.getY(), p.getZ(), p.getDeltaMovement(), p.getYRot(), p.getXRot(), p.getHealth(),
                        p.getFoodData().getFoodLevel(), p.onGround(), p.isFallFlying(),
                        Math.hypot(p.getX() - p.xOld, p.getZ() - p.zOld), p.fallDistance, p.isSprinting(), p.isCrouching()));
            }
            case "screen" -> Log.event("screen", MC.screen == null ? "none" : MC.screen.getClass().getName());
            case "inventory" -> {
                var inv = MC.player.getInventory();
                for (int s = 0; s < 36; s++)
                    if (!inv.getItem(s).isEmpty()) Log.event("inventory", "slot " + s + ": " + inv.getItem(s));
                for (EquipmentSlot s : EquipmentSlot.values())
                    if (s != EquipmentSlot.MAINHAND && !MC.player.getItemBySlot(s).isEmpty())
                        Log.event("inventory", s.name().toLowerCase(Locale.ROOT) + ": " + MC.player.getItemBySlot(s));
                Log.event("inventory", "selected " + inv.getSelectedSlot());
            }
            case "settings" -> {
                Log.event("settings", "enabled " + Settings.enabled());
                for (Settings.Section s : Settings.Section.values()) Log.event("settings", "section " + s + " " + Settings.sectionOn(s));
                for (Settings.Option o : Settings.ALL) Log.event("settings", o.key + " = " + o.label());
            }
            case "combat" -> Log.event("combat", "controlling " + call(mod("fight.CombatMovement"), "controlling")
                    + ", reason \"" + field("fight.CombatMovement", "standDownReason") + "\", action " + field("fight.CombatMovement", "lastAction")
                    + ", searches " + field("fight.CombatMovement", "searches") + " (longest " + (Long) field("fight.CombatMovement", "maxSearchNanos") / 1_000_000 + " ms)");
            case "rules" -> {
                for (var f : ai.rrw.kine.compat.Rules.class.getFields()) {
                    try {
                        Log.event("rules", f.getName() + " " + f.get(null));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            default -> throw new IllegalArgumentException("cannot print " + what);
        }
    }

    /**
     * Kine's movement model against the stand-in's: WorldSnapshot's grid, body and state of the
     * player, one tick of GroundPhysics with these key bits and the player's look, then the game's tick.
     */
    private static void snapshot(int keys) {
        LocalPlayer p = MC.player;
        Class<?> ws = mod("move.WorldSnapshot");
        Object s = call(ws, "state", p);
        try {
            Object phys = mod("move.GroundPhysics").getConstructors()[0].newInstance(call(ws, "around", level(), p, 2, 1, 3), call(ws, "body", p));
            call(phys, "step", s, keys, p.getYRot(), p.getXRot());
            run(new String[]{"tick"});
            Log.event("snapshot", String.format(Locale.ROOT, "model %.5f %.5f %.5f game %.5f %.5f %.5f",
                    s.getClass().getField("x").getDouble(s), s.getClass().getField("y").getDouble(s),
                    s.getClass().getField("z").getDouble(s), p.getX(), p.getY(), p.getZ()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The walk table's stamp of a column. */
    private static void stamp(int x, int z) {
        Log.event("walk", "stamp " + x + " " + z + " = " + call(mod("walk.WalkTable"), "columnStamp", x, z));
    }

    /** Ticks until the walk table has built every chunk within 2 of the column (at most 400 ticks, 10 ms apart). */
    private static void settle(int x, int z) {
        int n = 0;
        while (!(Boolean) call(mod("walk.WalkTable"), "settled", x, z, 2) && n++ < 400) {
            MC.tick();
            ticks++;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        Log.event("walk", (n > 400 ? "not settled" : "settled") + " after " + Math.min(n, 400) + " ticks, "
                + call(mod("walk.WalkTable"), "chunkCount") + " chunks");
    }

    /** Real time between ticks, as the game leaves 50 ms, for the mod's worker threads. */
    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ticks, 10 ms apart, until a static boolean getter of the mod answers true (at most 400 ticks). */
    private static void until(String cls, String getter) {
        int n = 0;
        while (!(Boolean) call(mod(cls), getter) && n++ < 400) {
            MC.tick();
            ticks++;
            pause(10);
        }
        Log.event("until", cls + "." + getter + (n > 400 ? " not true" : " true") + " after " + Math.min(n, 400) + " ticks");
    }

    /** A class of the mod, which the stand-in reaches only by reflection. */
    private static Class<?> mod(String name) {
        try {
            return Class.forName("ai.rrw.kine." + name, true, Scenario.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A public static field of a class of the mod. */
    private static Object field(String cls, String name) {
        try {
            return mod(cls).getField(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A public method, by name and argument count, of a class (static) or an object. */
    private static Object call(Object on, String name, Object... args) {
        Class<?> c = on instanceof Class<?> k ? k : on.getClass();
        try {
            for (Method m : c.getMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(on instanceof Class ? null : on, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no method " + name + " in " + c.getName());
    }

    private static int i(String s) { return Integer.parseInt(s); }
    private static float f(String s) { return Float.parseFloat(s); }
}
