/*
 * Plans the player's footwork during a fight and feeds it into the movement keys. At the end of
 * each client tick, endTick takes a snapshot of the fight and, when no search is running, hands it
 * to a single background worker. That worker runs a receding search that is warm-started from the
 * previous plan. harvest collects finished searches, feeds their timing to the effort tuner and
 * keeps the result together with its snapshot and tick. adjustInput then picks the plan step for
 * the current tick and turns it into key presses, unless one of several gates hands control back
 * to the player. escape and render read the same shared state.
 */
package ai.rrw.kine.fight;

import ai.rrw.kine.Kine;
import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Gui2D;
import ai.rrw.kine.compat.Input;
import ai.rrw.kine.hud.HudLayout;
import ai.rrw.kine.move.GroundPhysics;
import ai.rrw.kine.move.WorldSnapshot;
import ai.rrw.kine.search.EffortTuner;
import ai.rrw.kine.search.RecedingSearch;
import ai.rrw.kine.util.GameModes;
import ai.rrw.kine.view.Freecam;
import ai.rrw.kine.walk.Walk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Steers the player's movement in a fight: a world model, {@code RecedingSearch}
 * under a wall-clock budget, and warm-starting from the previous plan.
 *
 * <p>{@link #adjustInput} replaces the movement keys while engaged and a plan
 * is available.
 */
public final class CombatMovement {
    /**
     * Holds only static state and methods, so no instances are made.
     */
    private CombatMovement() {
    }

    /** Engagement radius. */
    public static final double ENGAGE = 8.0;

    /** The search worker: one search at a time, daemon. */
    private static final ExecutorService WORKER = Executors
            .newSingleThreadExecutor(r -> {
                // The daemon flag keeps this thread from holding the JVM open, and its priority
                // sits one step below normal so the search yields to the game threads.
                Thread t = new Thread(r, "kine-combat-search");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });

    /** The tuner's starting effort. */
    private static final RecedingSearch.Effort START = effort();
    /**
     * Each harvested search's stats are recorded here, and every new search starts from a copy of
     * whatever effort the tuner holds at that point.
     */
    private static final EffortTuner TUNER =
            new EffortTuner(START, 2, 10, 1, 4);

    /** The hold used while a live creeper is in the fight. */
    static final int CREEPER_HOLD = 10;

    /** Is any live modelled mob in the world a creeper? */
    static boolean hasCreeper(FightWorld w) {
        // Dead mobs are skipped, so a killed creeper no longer raises the hold.
        for (MobSim m : w.mobs) {
            if (m.alive && m.kind == MobSim.Kind.CREEPER) return true;
        }
        return false;
    }

    /** The effort a search starts at. */
    static RecedingSearch.Effort effort() {
        var e = new RecedingSearch.Effort();
        e.beam = 4;
        e.depth = 4;
        e.hold = 5;
        e.draws = 2;
        // This 25ms budget also sets the deadline for adjustInput's bounded wait, which reads it
        // from START rather than from the tuner.
        e.budgetNanos = 25_000_000L;
        return e;
    }

    // -- the search in flight and the last result --
    private record Job(FightSnapshot.Shot shot, int tick, long submitted, Future<RecedingSearch.Result> result) {
    }

    /**
     * job is the search in flight, or null. The last* fields belong to the most recent harvested
     * result, and lastResultTick is the tick on which that result's snapshot was taken.
     */
    private static Job job = null;
    private static RecedingSearch.Result lastResult = null;
    private static FightSnapshot.Shot lastShot = null;
    private static int lastResultTick = 0;
    private static int tick = 0;
    private static boolean controlling = false;
    private static boolean engaged = false;
    /**
     * Running totals and maximums for searches, controlled ticks, waits, snapshot time and search
     * time, all in nanoseconds where timed. They are only ever added to.
     */
    public static long searches = 0L;
    public static long controlledTicks = 0L;
    public static long waitedNanos = 0L;
    public static long maxWaitNanos = 0L;
    public static long snapshotNanos = 0L;
    public static long maxSnapshotNanos = 0L;
    public static long searchNanos = 0L;
    public static long maxSearchNanos = 0L;

    /** Is this tick's input ours? */
    public static boolean controlling() {
        return controlling;
    }

    /** The tuner's current effort. */
    public static RecedingSearch.Effort currentEffort() {
        return TUNER.effort();
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(CombatMovement::endTick);
        Compat.hud("combat_movement", CombatMovement::render);
    }

    /** Combat movement, or projectile dodge alone: the same footwork, which then only projectiles engage. */
    static boolean on() {
        return Settings.combatMovement || Settings.projectileDodge;
    }

    /** Whether the player is in a fight this class would engage. */
    public static boolean engagedFight(Minecraft mc) {
        LocalPlayer p = mc.player;
        // Unlike onFoot, this check does not exclude a player who is using an item, and it also
        // asks FightSnapshot whether anything engages.
        return on() && p != null && mc.level != null
                && GameModes.survivalLike(mc) && !Walk.active()
                && p.isAlive() && !p.isSpectator() && !p.isFallFlying()
                && !p.isInWater() && !p.isInLava() && !p.isPassenger()
                && !p.onClimbable() && !p.getAbilities().flying
                && FightSnapshot.engages(mc, p);
    }

    /** On foot, alive, not flying, swimming, riding, climbing or using an item. */
    static boolean onFoot(LocalPlayer p) {
        return p.isAlive() && !p.isSpectator() && !p.isFallFlying()
                && !p.isInWater() && !p.isInLava() && !p.isPassenger()
                && !p.onClimbable() && !p.getAbilities().flying
                && !p.isUsingItem();
    }

    private static void endTick(Minecraft mc) {
        // The counter advances before any gate so that plan indexing stays tied to real ticks even
        // while the planner is idle.
        tick++;
        FightSnapshot.follow(mc);
        LocalPlayer p = mc.player;
        if (!on() || p == null || mc.level == null
                || !onFoot(p) || !GameModes.survivalLike(mc) || Walk.active()) {
            engaged = false;
            standDownReason = "off, not on foot, or the pathfinder walking";
            return;
        }
        // One search in flight at a time.
        if (job != null && !job.result().isDone()) return;
        harvest();

        long t0 = System.nanoTime();
        FightSnapshot.Shot shot = FightSnapshot.take(mc);
        long took = System.nanoTime() - t0;
        // Clearing lastResult here means that a later fight never warm-starts from, or plays, a
        // plan made for an earlier one.
        if (shot == null || !shot.engage()) {
            engaged = false;
            lastResult = null;
            standDownReason = "no modelled mob near";
            return;
        }
        engaged = true;
        snapshotNanos += took;
        maxSnapshotNanos = Math.max(maxSnapshotNanos, took);

        // Warm start: the last result's plan, shifted by the ticks since it landed.
        int[] previous = lastResult != null ? lastResult.plan() : null;
        // For example, a result whose snapshot came from tick 100, reused at tick 103, gives shift
        // 3, so the search can drop the three steps that have already passed.
        int shift = lastResult != null ? tick - lastResultTick : 0;
        // The effort is copied so that the creeper override and the worker's use of it cannot
        // change the tuner's own effort.
        RecedingSearch.Effort e = TUNER.effort().copy();
        if (hasCreeper(shot.world())) e.hold = CREEPER_HOLD;
        // The seed is derived from the tick, so each search gets a different seed that can be
        // reproduced. The long multiplication simply wraps on overflow.
        long seed = tick * 0x9E3779B97F4A7C15L;
        // With kill aura on and a bias of 40, the model gets 0.4. Without kill aura the bias is
        // ignored and the model gets 0.
        double slider = Settings.killAura ? Settings.combatBias / 100.0 : 0.0;
        // at, previous, shift, e, seed and slider are fixed local copies, so the worker never
        // reads the static fields while the game thread changes them.
        int at = tick;
        Future<RecedingSearch.Result> f = WORKER.submit(() -> {
            var model = new FightModel(
                    new GroundPhysics(shot.grid(), shot.body()), slider);
            var rs = new RecedingSearch<FightWorld>(model);
            var r = rs.plan(shot.world(), previous, shift, e, seed);
            // The debug output runs on the worker thread, after the plan is made and before the
            // result is returned.
            if (DEBUG) debug(at, shot, rs, model, r, e, seed);
            return r;
        });
        job = new Job(shot, tick, System.nanoTime(), f);
    }

    private static final boolean DEBUG = System.getProperty("kine.combatDebug") != null;

    private static void debug(int at, FightSnapshot.Shot shot, RecedingSearch<FightWorld> rs,
            FightModel fm, RecedingSearch.Result r, RecedingSearch.Effort e, long seed) {
        FightWorld w = shot.world();
        int[] hold = new int[e.horizon()];
        Arrays.fill(hold, Moves.HOLD);
        // This scores a plan that holds for the whole horizon, so the log can compare the chosen
        // plan's score with standing still.
        double holdScore = rs.score(w, hold, e, seed);
        var sb = new StringBuilder();
        sb.append(String.format(Locale.ROOT,
                "Kine combat debug t=%d p=%.2f,%.2f,%.2f v=%.3f,%.3f hp=%.1f inv=%d k=%d sent=%.1f view=%.1f score=%.3f hold=%.3f plan=",
                at, w.player.x, w.player.y, w.player.z, w.player.vx, w.player.vz, w.health,
                w.invulnerable, w.aura.k, w.aura.sentYaw, w.aura.viewYaw, r.score(), holdScore));
        if (r.plan() != null) {
            // Only the actions at steps 0 and 5 are printed, as a short sample of the plan.
            for (int i = 0; i < Math.min(10, r.plan().length); i += 5) {
                sb.append(Moves.name(r.plan()[i])).append(' ');
            }
        }
        for (MobSim m : w.mobs) {
            // The log prints seen[0] and seen[2] next to the true x and z, which shows where the
            // model sees the mob against where it is.
            double[] seen = m.seen();
            sb.append(String.format(Locale.ROOT,
                    "| m%d %s %.2f,%.2f seen %.2f,%.2f v %.3f,%.3f hp %.1f cd %d fresh %d delay %d draw %d atk %d xbow %d swell %d/%d",
                    m.id, m.kind, m.x, m.z, seen[0], seen[2], m.vx, m.vz, m.health,
                    m.attackCooldown, m.freshIn, m.delay, m.drawTicks,
                    m.attackTime, m.xbow, m.swell, m.swellDir));
        }
        for (ArrowSim a : w.arrows) {
            sb.append(String.format(Locale.ROOT,
                    "| a%d %.2f,%.2f,%.2f v %.3f,%.3f,%.3f age %d",
                    a.id, a.x, a.y, a.z, a.vx, a.vy, a.vz, a.age));
        }
        if (r.plan() != null) {
            int[] away = new int[e.horizon()];
            // A third plan, walking away from the nearest mob at every step, is explained
            // alongside the chosen plan and the hold plan.
            Arrays.fill(away, Moves.action(Moves.AWAY_NEAREST, Moves.WALK));
            sb.append(" || plan ").append(fm.explain(w, r.plan(), e.hold, seed));
            sb.append(" || hold ").append(fm.explain(w, hold, e.hold, seed));
            sb.append(" || away ").append(fm.explain(w, away, e.hold, seed));
        }
        Kine.LOGGER.info(sb.toString());
    }

    private static void harvest() {
        // Running this twice in one tick is harmless, because after the first call job is null and
        // this returns at once.
        if (job == null || !job.result().isDone()) return;
        try {
            RecedingSearch.Result r = job.result().get();
            searches++;
            searchNanos += r.stats().nanos();
            maxSearchNanos = Math.max(maxSearchNanos, r.stats().nanos());
            TUNER.record(r.stats()); // the feedback: measurements move it
            lastResult = r;
            lastShot = job.shot();
            lastResultTick = job.tick();
        } catch (Exception ex) {
            // A failed search clears lastResult, so adjustInput stands down with "no plan" until a
            // later search succeeds.
            Kine.LOGGER.warn("Kine combat movement: search failed", ex);
            lastResult = null;
        }
        // The job is cleared whether the search succeeded or failed, which lets endTick submit the
        // next one.
        job = null;
    }

    // -- the escape: the planned heading and the mobs it flees from --
    public record Escape(float yaw, Set<Integer> ids) {
        public boolean flees(Entity e) {
            return ids.contains(e.getId());
        }
    }

    /** The heading of this tick's planned move, and the mobs it flees from. */
    public static Escape escape(LocalPlayer p) {
        RecedingSearch.Result r = lastResult;
        FightSnapshot.Shot shot = lastShot;
        if (!on() || !controlling || r == null
                || r.plan() == null || shot == null) return null;
        // The step index matches the one adjustInput uses, so the heading reported here is the one
        // whose keys are pressed this tick.
        int at = Math.max(0, tick - lastResultTick);
        // HOLD is the one action that presses no keys, so there is no heading to report.
        if (at >= r.plan().length || r.plan()[at] == Moves.HOLD)
            return null;
        float heading = FightModel.headingFor(shot.world(),
                                              Moves.direction(r.plan()[at]));
        MobSim[] mobs = shot.world().mobs;
        boolean[] fleeing = AuraSim.fleeing(mobs, p.getX(), p.getY(), p.getZ(), heading);
        // A null from AuraSim.fleeing means there is no escape to report.
        if (fleeing == null) return null;
        var ids = new HashSet<Integer>();
        for (int i = 0; i < mobs.length; i++)
            if (fleeing[i]) ids.add(mobs[i].id);
        return new Escape(heading, ids);
    }

    // -- the gates that stand the plan down --
    public static Input adjustInput(LocalPlayer p, Input keys) {
        // This is reset first, so every early return below leaves the tick marked as not
        // controlled.
        controlling = false;
        if (!on() || !engaged || !onFoot(p)
                || !GameModes.survivalLike(Minecraft.getInstance())) return keys;
        if (yourMovement(keys)) {
            standDownReason = "your keys";
            return keys;
        }
        // Waiting here lets a search submitted this tick be used at once instead of one tick late.
        if (job != null && !job.result().isDone()) {
            // One bounded wait: up to 10ms past the starting budget.
            long left = (job.submitted() + START.budgetNanos + 10_000_000)
                    - System.nanoTime();
            long w0 = System.nanoTime();
            try {
                if (left > 0) job.result().get(left, TimeUnit.NANOSECONDS);
            } catch (Exception ignore) {
            }
            long waited = System.nanoTime() - w0;
            waitedNanos += waited;
            maxWaitNanos = Math.max(maxWaitNanos, waited);
        }
        harvest();
        RecedingSearch.Result r = lastResult;
        if (r == null || r.plan() == null) {
            standDownReason = "no plan";
            return keys;
        }
        // A score of DEATH or more means the search found no safe plan, so the player keeps
        // control.
        if (r.score() >= FightModel.DEATH) {
            standDownReason = "every plan unsafe";
            return keys;
        }
        // lastShot is set in the same place as lastResult, so it is not null once the plan check
        // above has passed.
        if (lastShot.unsupported() > 0) {
            standDownReason = "a hostile it doesn't model is near";
            return keys;
        }
        int i = Math.max(0, tick - lastResultTick);
        // For example, a 10-step plan made from the tick-200 snapshot covers ticks 200 to 209, and
        // from tick 210 onward it is too old.
        if (i >= r.plan().length) {
            standDownReason = "plan too old";
            return keys;
        }
        int action = r.plan()[i];
        // No keys are pressed when the action is HOLD or its heading is NaN.
        int k = 0;
        if (action != Moves.HOLD) {
            float heading = FightModel.headingFor(
                    lastShot.world(), Moves.direction(action));
            if (!Float.isNaN(heading))
                k = Moves.keys(heading, p.getYRot(), Moves.gait(action));
        }
        controlling = true;
        controlledTicks++;
        lastAction = Moves.name(action);
        standDownReason = "";
        // Even when k is 0 this returns the planner's input, so the player's own keys are replaced
        // with no movement.
        return WorldSnapshot.input(k);
    }

    public static String lastAction = "";

    /** Did anything press your movement keys? */
    static boolean yourMovement(Input keys) {
        // Any directional or jump key counts as the player moving, even while freecam is active.
        if (keys.forward() || keys.backward() || keys.left() || keys.right()
                || keys.jump()) return true;
        if (Freecam.active()) return false; // the keys moved the camera, not us
        // Crouch and sprint count while physically held.
        Minecraft mc = Minecraft.getInstance();
        // Crouch and sprint are tested separately from the other keys because their toggle modes
        // can report a key as down when it is not being held.
        return physical(mc, mc.options.keyShift, mc.options.toggleCrouch().get())
                || physical(mc, mc.options.keySprint, mc.options.toggleSprint().get());
    }

    private static boolean physical(Minecraft mc, KeyMapping km, boolean toggle) {
        // In hold mode isDown is the physical state. In toggle mode, keyboard keys are checked
        // through Compat.held, and any other binding falls back to isDown.
        if (!toggle) return km.isDown();
        return Compat.isKeyboard(km) ? Compat.held(mc, km) : km.isDown();
    }

    /**
     * This is left empty while the planner controls the input, and otherwise holds the reason the
     * last gate stood down.
     */
    public static String standDownReason = "";

    private static void render(Gui2D g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // The label is drawn only on ticks whose input adjustInput actually replaced.
        if (!controlling || mc.player == null || Compat.hudHidden(mc)) return;
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        int x = HudLayout.apLeftEdge(w/2, 0);
        Font font = mc.font;
        g.text(font, "MOVE", x, HudLayout.annunciatorLower(h, font.lineHeight), 0xFF44FF44, true);
    }
}
