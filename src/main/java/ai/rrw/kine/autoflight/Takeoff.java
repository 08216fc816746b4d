/*
 * Runs one rocket takeoff as a state machine driven by two client tick hooks. startTick runs
 * before the player moves: it turns the look, works the jump key and fires rockets. endTick runs
 * after the move: it reads the takeoff key, checks that the glide opened, and at the end of each
 * burn hands over, fires again or gives up. TakeoffModel plans the flight before anything moves,
 * and refusal blocks it unless the plan reaches cruise within the hotbar's rockets and the
 * elytra's endurance. The static fields hold that single takeoff. stop always returns the phase to
 * OFF and gives back the jump key and hotbar slot; handOver stops and then engages the autopilot.
 */
package ai.rrw.kine.autoflight;

import ai.rrw.kine.Kine;
import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Gui2D;
import ai.rrw.kine.hud.HudLayout;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Rocket takeoff from the ground, on the takeoff key: turns to look straight up, jumps, opens the glide
 * and fires rockets, leaning toward {@link TakeoffModel#CLIMB_PITCH} once the lean is clear of the
 * terrain, until a burn ends in a state that holds cruise; then the autopilot holds that height. It
 * flies {@link TakeoffModel}'s plan tick for tick, and {@link TakeoffPilot} is the same flight as a
 * pilot. Pressing the key again cancels. It refuses, saying why on the action bar, when the plan needs
 * more rockets than the hotbar holds or more flight than the elytra has left. The autopilot asks it for
 * the same climb from a glide ({@link #climbInFlight}) when the floor it keeps is far above.
 */
public final class Takeoff {
    private Takeoff() {}

    /** Burn ticks counted per rocket: about the shortest burn of a flight-duration-1 rocket, so a plan
     *  never counts on thrust it may not get. */
    static final int BURN = 20;
    /** Half-width of the square scanned for the highest ground, and the cruise height above that ground. */
    static final int SCAN = 64, CRUISE_ABOVE = 40;

    /* On the ground turning up; the jump tick; the tick the jump key is let go; the tick it is pressed
     * again to open the glide; the climb under rockets. */
    private static final int OFF = 0, LOOK = 1, JUMP = 2, AIR = 3, OPEN = 4, CLIMB = 5;
    /**
     * In OFF the tick hooks leave the controls alone; render draws nothing, and startTick and
     * endTick return after handling the key.
     */
    private static int phase = OFF;
    private static KeyMapping key;
    /**
     * yaw is the heading held through the climb. ground is the height the climb started from, top
     * is the highest scanned ground, and cruise is the target height.
     */
    private static double yaw, ground, top, cruise;
    /**
     * lean means the climb pitches to CLIMB_PITCH instead of straight up; once set, it stays set.
     * fire means a rocket goes on the next startTick. burntOut is true only on the tick a burn
     * ends, and endTick consumes it.
     */
    private static boolean lean, fire, burntOut;
    /**
     * wait is -1 with no rocket pending, and 1 or 0 while a fired rocket has not yet pushed.
     * restoreSlot is the player's slot before rockets were put in hand, and rocketSlot is the slot
     * chosen; both are -1 for none.
     */
    private static int burnLeft, wait = -1, restoreSlot = -1, rocketSlot = -1;

    /** A takeoff owns the controls, from the ground until the hand-over. */
    public static boolean active() {
        return phase != OFF;
    }

    /** Whether the takeoff's line is on the warning row: while it runs. */
    public static boolean usesWarningRow() {
        return phase != OFF;
    }

    /** The climb as a pilot, from where it has got; null before the glide opens. */
    public static TakeoffPilot pilot(Minecraft mc, LocalPlayer p) {
        if (phase != CLIMB || p == null) return null;
        // The pilot is built from the same fields the live climb uses, so it continues from the
        // current burn and wait. The last argument says no screen is open, because a rocket is
        // held back while one is.
        return new TakeoffPilot(yaw, lean, burnLeft, wait, BURN, cruise, rockets(p), Compat.screen(mc) == null);
    }

    /** Stops at once, leaving the controls to the guardian's rescue. */
    public static void yieldToGuardian() {
        if (phase != OFF) stop(Minecraft.getInstance(), "the guardian took over");
    }

    public static void register() {
        // The default binding is g; the presses are read in endTick.
        key = Compat.key("key.kine.takeoff", "g");
        ClientTickEvents.START_CLIENT_TICK.register(Takeoff::startTick);
        ClientTickEvents.END_CLIENT_TICK.register(Takeoff::endTick);
        Compat.hud("takeoff", Takeoff::render);
    }

    /** Why a planned takeoff cannot go, or null when it can. */
    static String refusal(TakeoffModel.Plan plan, int rockets, double endurance) {
        // Reaching cruise is tested first, so an unreachable plan is refused before its rocket
        // count matters. A plan needing 5 rockets with 3 held reads "needs 5 rockets, 3 in the
        // hotbar".
        if (!plan.reachesCruise()) return "cruise is out of reach";
        if (plan.rockets() > rockets) return "needs " + plan.rockets() + " rockets, " + rockets + " in the hotbar";
        if (!TakeoffModel.elytraLasts(endurance, plan.ticks())) return "the elytra would not last";
        return null;
    }

    /** Seconds of flight the worn wing has while keeping the reserve to land from {@code height}. */
    static double endurance(ItemStack wing, double height) {
        // The reserve is the flight time needed to land from the given height, so a higher cruise
        // leaves fewer seconds for the climb itself.
        return Durability.endurance(List.of(ElytraFailsafe.wing(wing)),
                Durability.reservePoints(LandingTime.seconds(height)));
    }

    private static void start(Minecraft mc, LocalPlayer p) {
        // The count is taken once and used both for the zero check and for the plan's rocket test.
        int held = rockets(p);
        // The checks are ordered, and the first one that fails is the reason shown.
        String why = !Settings.autopilot || !Settings.takeoff ? "off in the settings"
                : !p.onGround() ? "stand on the ground"
                : !Compat.glidesWith(p.getItemBySlot(EquipmentSlot.CHEST), EquipmentSlot.CHEST) ? "no usable elytra"
                : held == 0 ? "no rockets in the hotbar" : null;
        if (why == null) {
            Terrain2D t = terrain(mc.level);
            // The ground scan starts at the player's own height, so the cruise is never less than
            // CRUISE_ABOVE over the feet. Standing at 64 with ground at 90 within the square, the
            // target is 130.
            double x = p.getX(), y = p.getY(), z = p.getZ(), hi = highest(t, x, z, y);
            double target = hi + CRUISE_ABOVE;
            TakeoffModel.Plan plan = TakeoffModel.fromGround(x, y, z, p.getYRot(), target, BURN, t, hi, 1);
            // The landing reserve is for the height of the climb above the start, target - y.
            why = refusal(plan, held, endurance(p.getItemBySlot(EquipmentSlot.CHEST), target - y));
            if (why == null) {
                // These are only written once the plan is accepted, so a refused start leaves an
                // earlier takeoff's values untouched and phase OFF.
                yaw = p.getYRot(); ground = y; top = hi; cruise = target;
                lean = fire = burntOut = false;
                burnLeft = 0; wait = -1;
                // The takeoff begins by turning up on the ground; the jump waits until the look is
                // nearly vertical.
                phase = LOOK;
                Kine.LOGGER.info("Kine takeoff: to {} with {} of {} rockets", Math.round(target), plan.rockets(), held);
                return;
            }
        }
        // This is reached only with a non-null reason, from either the preconditions or the plan.
        Compat.actionBar(mc, Component.literal("Takeoff: " + why));
    }

    /**
     * A climb under rockets from the glide to {@code target}, when the autopilot's floor is far above:
     * planned with {@link TakeoffModel#fly} from the flight as it is, leaning from the first tick, so
     * the lean must be clear of the terrain. Says why on the action bar and returns false when it
     * cannot go.
     */
    static boolean climbInFlight(Minecraft mc, LocalPlayer p, double target) {
        // A takeoff already running refuses a new climb silently, with no action bar message.
        if (phase != OFF) return false;
        Terrain2D t = terrain(mc.level);
        Vec3 v = p.getDeltaMovement();
        // The scan starts at target - CRUISE_ABOVE, so the top never falls below that height, even
        // over lower or unloaded ground.
        double x = p.getX(), y = p.getY(), z = p.getZ(), hi = highest(t, x, z, target - CRUISE_ABOVE);
        int held = rockets(p);
        // Unlike start, only the takeoff setting is checked here, not the autopilot one, and the
        // player need not be on the ground.
        String why = !Settings.takeoff ? "off in the settings" : held == 0 ? "no rockets in the hotbar"
                : !TakeoffModel.leanClear(x, y, z, v.x, v.y, v.z, p.getXRot(), p.getYRot(), t, hi)
                ? "the terrain ahead is too close" : null;
        if (why == null) {
            // The flight starts from the player's position, velocity and pitch as they are now,
            // not from a standing start.
            TakeoffModel.Flight f = new TakeoffModel.Flight(x, y, z, v.x, v.y, v.z, p.getXRot(), true, y, 0, -1);
            TakeoffModel.Plan plan = TakeoffModel.fly(f, true, p.getYRot(), target, BURN, t, hi, 1);
            // The reserve here is for landing from target - hi, the height above the scanned
            // ground, not above the player.
            why = refusal(plan, held, endurance(p.getItemBySlot(EquipmentSlot.CHEST), target - hi));
            if (why == null) {
                yaw = p.getYRot(); ground = y; top = hi; cruise = target;
                // Leaning from the first tick matches the plan, and fire sends the first rocket on
                // the next startTick. The climb's own lean test is skipped because lean is already
                // true.
                lean = fire = true;
                burntOut = false;
                burnLeft = 0; wait = -1;
                // The ground phases are skipped: the player is already gliding.
                phase = CLIMB;
                Kine.LOGGER.info("Kine takeoff: climbing from {} to {} with {} of {} rockets", Math.round(y),
                        Math.round(target), plan.rockets(), held);
                return true;
            }
        }
        Kine.LOGGER.info("Kine takeoff: no climb, {}", why);
        Compat.actionBar(mc, Component.literal("Takeoff: " + why));
        return false;
    }

    /** The highest ground within {@link #SCAN} of (x, z), and at least {@code from}. */
    private static double highest(Terrain2D t, double x, double z, double from) {
        double hi = from;
        // The scan takes every other column from -SCAN to SCAN, which is 65 samples per axis and
        // 4225 in all.
        for (int dx = -SCAN; dx <= SCAN; dx += 2) {
            for (int dz = -SCAN; dz <= SCAN; dz += 2) {
                // Unloaded columns are NaN and never count.
                double h = t.heightAt(x + dx, z + dz);
                if (h > hi) hi = h;
            }
        }
        return hi;
    }

    /** Before the player moves: the look, the jump key and the rocket. */
    private static void startTick(Minecraft mc) {
        LocalPlayer p = mc.player;
        // A pause keeps the phase, and the takeoff resumes where it was.
        if (phase == OFF || mc.isPaused() || p == null || mc.level == null) return;
        Options o = mc.options;
        switch (phase) {
            case LOOK -> {
                // Leaving the ground before the jump, such as by falling off an edge, ends the
                // takeoff, since the plan assumed a standing start.
                if (!p.onGround()) { stop(mc, "left the ground"); return; }
                // The jump goes when the look is LATENCY ticks from straight up: the two jump ticks
                // finish the turn, so the glide opens looking up as fromGround plans it.
                double pitch = look(p, -90, TakeoffPilot.LOOK_RATE);
                if (TakeoffModel.lookedUp(pitch, TakeoffPilot.LOOK_RATE * TakeoffModel.LATENCY)) {
                    // The jump key is held for one tick; JUMP lets it go on the next.
                    o.keyJump.setDown(true);
                    phase = JUMP;
                }
            }
            case JUMP -> {
                look(p, -90, TakeoffPilot.LOOK_RATE);
                // Let go, so the next press is a fresh one, which opens the glide in the air.
                o.keyJump.setDown(false);
                phase = AIR;
            }
            case AIR -> {
                look(p, -90, TakeoffPilot.LOOK_RATE);
                o.keyJump.setDown(true);
                phase = OPEN;
            }
            // OPEN has nothing to do before the move: the press made in AIR is still down, and
            // endTick checks the result.
            case CLIMB -> climb(mc, p, o);
            default -> {}
        }
    }

    private static void climb(Minecraft mc, LocalPlayer p, Options o) {
        // A rocket waits while a screen is open.
        if (fire && Compat.screen(mc) == null) {
            // selectRockets may switch the hotbar slot; stop puts it back later.
            if (!selectRockets(p)) { handOver(mc, "out of rockets"); return; }
            // A click of the use key: this tick's key handling uses the rocket, whatever the key's
            // hold and repeat delay, and the player's own hold is left alone.
            KeyMapping.click(KeyMappingHelper.getBoundKeyOf(o.keyUse));
            fire = false;
            // The wait countdown traced: fired on tick N, wait drops to 0 later in the same call;
            // on N+1 burnLeft becomes BURN and is decremented to 19; it reaches 0 on N+20.
            wait = 1;
        }
        Vec3 v = p.getDeltaMovement();
        // As in TakeoffModel.fly: the lean is first tried 2 above the ground, and once chosen kept.
        if (!lean && p.getY() - ground > 2) {
            lean = TakeoffModel.leanClear(p.getX(), p.getY(), p.getZ(), v.x, v.y, v.z, p.getXRot(), yaw,
                    terrain(mc.level), top);
        }
        // The yaw is steered back to the stored heading by look, whatever the pitch target.
        look(p, lean ? TakeoffModel.CLIMB_PITCH : -90, lean ? TakeoffPilot.LEAN_RATE : TakeoffPilot.LOOK_RATE);
        // This tick's thrust, counted as TakeoffPilot.boost counts it: a rocket pushes from the tick
        // after the one it was fired on.
        if (wait > 0) wait--;
        else if (wait == 0) { wait = -1; burnLeft = BURN; }
        // burntOut is true only on the tick burnLeft goes from 1 to 0, and false on every other
        // tick, so endTick sees each burn end once.
        burntOut = burnLeft > 0 && --burnLeft == 0;
    }

    /** After the player moved: whether the glide opened, and the cruise test at the end of a burn. */
    private static void endTick(Minecraft mc) {
        LocalPlayer p = mc.player;
        // Every queued press is handled. If a start succeeds, a second press in the same tick
        // cancels it again.
        while (key.consumeClick()) {
            if (phase != OFF) stop(mc, "cancelled");
            else if (p != null && mc.level != null) start(mc, p);
        }
        // The key is handled first, so presses work while OFF; only the running takeoff waits out
        // a pause.
        if (phase == OFF || mc.isPaused()) return;
        if (p == null || p.isDeadOrDying()) { stop(mc, "no player"); return; }
        if (!Settings.autopilot || !Settings.takeoff) { stop(mc, "switched off"); return; }
        if (phase == OPEN) {
            // The jump key goes back to the player's own hold as Compat.held reports it. The
            // takeoff stops holding it once the glide is due.
            mc.options.keyJump.setDown(Compat.held(mc, mc.options.keyJump));
            if (!p.isFallFlying()) { stop(mc, "the glide did not open"); return; }
            phase = CLIMB;
            // The first rocket is fired by the next startTick, through climb.
            fire = true;
        } else if (phase == CLIMB) {
            if (!p.isFallFlying()) { stop(mc, "the glide ended"); return; }
            // The burn end is judged only when no fired rocket is still pending.
            if (burntOut && wait < 0) {
                burntOut = false;
                Vec3 v = p.getDeltaMovement();
                // holdsCruise is given the present state and the cruise height. If it says the
                // glide holds cruise, no more rockets are used.
                if (TakeoffModel.holdsCruise(p.getY(), v.x, v.y, v.z, p.getXRot(), yaw, cruise)) {
                    handOver(mc, "cruise holds");
                } else if (rockets(p) > 0) {
                    // The next rocket is fired next tick, and selectRockets finds a stack anywhere
                    // in the hotbar.
                    fire = true;
                } else {
                    handOver(mc, "out of rockets");
                }
            }
        }
    }

    /** Ends the takeoff with the autopilot holding above the cruise height. */
    private static void handOver(Minecraft mc, String why) {
        // The new model restarts its hold and keeps cruise as its floor. stop runs before engage,
        // so the takeoff is already OFF, with its slot given back, when the autopilot takes over.
        ApModel m = new ApModel();
        m.law.restartHold();
        m.floor = cruise;
        stop(mc, why + ", the autopilot holds " + Math.round(cruise));
        Autopilot.engage(m);
    }

    private static void stop(Minecraft mc, String why) {
        Options o = mc.options;
        // Only in JUMP and OPEN has the takeoff left the jump key pressed, so only then is it
        // handed back.
        if (phase == JUMP || phase == OPEN) o.keyJump.setDown(Compat.held(mc, o.keyJump));
        LocalPlayer p = mc.player;
        // The player's slot comes back unless they picked another one since.
        if (p != null && restoreSlot >= 0 && Compat.selectedSlot(p.getInventory()) == rocketSlot) {
            Compat.setSelectedSlot(p.getInventory(), restoreSlot);
        }
        phase = OFF;
        // Clearing both slots lets the next takeoff record the player's slot afresh.
        restoreSlot = rocketSlot = -1;
        Kine.LOGGER.info("Kine takeoff: {}", why);
        Compat.actionBar(mc, Component.literal("Takeoff: " + why));
    }

    /** Turns the pitch toward {@code pitch} at {@code rate} and the yaw back to the heading; returns the new pitch. */
    private static double look(LocalPlayer p, double pitch, double rate) {
        double np = TakeoffModel.toward(p.getXRot(), pitch, rate);
        // wrap180 picks the short way round. With a heading of 170 and the player at -170, the
        // difference 340 wraps to -20, a 20-degree turn, clamped to LOOK_RATE per tick.
        double yd = FlightModel3D.wrap180(yaw - p.getYRot());
        p.setYRot((float) (p.getYRot() + Math.max(-TakeoffPilot.LOOK_RATE, Math.min(TakeoffPilot.LOOK_RATE, yd))));
        p.setXRot((float) np);
        return np;
    }

    /** Ground height from the heightmap; NaN where the chunk is not loaded. */
    private static Terrain2D terrain(ClientLevel level) {
        return (x, z) -> {
            // floor, not a cast, keeps negative coordinates in the right block: -0.5 maps to -1,
            // not 0.
            int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
            return level.hasChunk(bx >> 4, bz >> 4)
                    ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz) : Double.NaN;
        };
    }

    /** Rockets in the hotbar. */
    private static int rockets(LocalPlayer p) {
        NonNullList<ItemStack> items = Compat.mainItems(p.getInventory());
        int n = 0;
        // Only slots 0 to 8, the hotbar, are counted, and whole stack sizes are added.
        for (int i = 0; i < 9; i++) if (items.get(i).is(Items.FIREWORK_ROCKET)) n += items.get(i).getCount();
        return n;
    }

    /** Puts rockets in hand, the selected slot first; false when the hotbar has none. */
    private static boolean selectRockets(LocalPlayer p) {
        Inventory inv = p.getInventory();
        NonNullList<ItemStack> items = Compat.mainItems(inv);
        int sel = Compat.selectedSlot(inv);
        // Rockets already in hand need no switch, and restoreSlot is left as it is.
        if (items.get(sel).is(Items.FIREWORK_ROCKET)) return true;
        for (int i = 0; i < 9; i++) {
            if (items.get(i).is(Items.FIREWORK_ROCKET)) {
                // Only the first switch records the player's slot. Later switches to another
                // rocket stack still restore the slot they started with.
                if (restoreSlot < 0) restoreSlot = sel;
                rocketSlot = i;
                Compat.setSelectedSlot(inv, i);
                return true;
            }
        }
        return false;
    }

    private static void render(Gui2D g, DeltaTracker delta) {
        if (phase == OFF) return;
        Minecraft mc = Minecraft.getInstance();
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
        String s = "TAKEOFF";
        // The label is centred on the warning row in opaque green.
        g.text(mc.font, s, w / 2 - mc.font.width(s) / 2, HudLayout.warningRow(h, mc.font.lineHeight), 0xFF44FF44, true);
    }
}
