package ai.rrw.kine.autoflight;

import ai.rrw.kine.Kine;
import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Gui2D;
import ai.rrw.kine.guard.GlideSim;
import ai.rrw.kine.guard.Guard;
import ai.rrw.kine.guard.GuardWorld;
import ai.rrw.kine.guard.Maneuver;
import ai.rrw.kine.guard.Pilot;
import ai.rrw.kine.guard.Track;
import ai.rrw.kine.hud.HudLayout;
import ai.rrw.kine.move.Body;
import ai.rrw.kine.move.MoveState;
import ai.rrw.kine.move.WorldSnapshot;
import ai.rrw.kine.util.GameModes;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Watches the glide and takes the helm when the terrain is about to win.
 *
 * <p>Every tick the current state goes to a worker thread, where a guard
 * flies the horizon as if nothing were done and scores rescues. When it
 * predicts harm that a rescue avoids, the rescue plan is handed to the
 * autopilot, which flies it; this class only chooses the plan, hands it back
 * when the way is clear or the time is up, and yields at once to the
 * player's movement keys.
 */
public final class Guardian {
    private Guardian() {}

    /**
     * Shared by every guard built here, including the ones handed to the worker thread.
     */
    public static final Guard.Config CFG = new Guard.Config();

    /** The slack past CFG.fireNanos we will still block on for a verdict. */
    private static final long WAIT_SLACK_NANOS = 10_000_000L;
    /** How long a rescue may run before it is handed back. */
    private static final int MAX_RESCUE_TICKS = 600;

    /* the judge, its clock, and the state machine around it */

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        // One worker, so at most one judgment runs at a time.
        Thread t = new Thread(r, "kine-guardian");
        // A daemon thread, so a pending judgment never keeps the JVM from exiting.
        t.setDaemon(true);
        return t;
    });

    /**
     * The tick the question was asked, the copy of the running plan it was asked about (null when
     * only watching), and the guard that answered.
     */
    private record Job(java.util.concurrent.Future<Guard.Verdict> verdict, int tick,
                       Maneuver steered, Guard guard) {}

    /**
     * At most one question is pending; a new one is asked only after the tick start has taken the
     * verdict.
     */
    private static Job job = null;
    private static int tick = 0;

    private static Maneuver active = null;
    private static boolean overridden = false;
    /**
     * The track as it stood when the rescue fired. It is reused while the rescue runs because the
     * ring is not fed during a rescue.
     */
    private static Track frozenTrack = Track.NONE;

    private static final Track.Ring RING = new Track.Ring();
    /**
     * Carried from one watch verdict into the next watch guard; steer verdicts leave it alone.
     */
    private static String waitSeed = null;

    /**
     * The look read at the end of the tick, used as the base for the next tick start's command.
     */
    private static float sentYaw, sentPitch;
    private static float cmdYaw, cmdPitch;

    /* the running rescue: its start for the time limit, and its cost for the log */

    private static int startTick;
    private static double startY;
    private static double startTrack;
    private static double lowY;

    /* log throttles, so a held fall does not drown the log */

    private static boolean noHelpLogged = false;
    /** The last tick the player steered by hand. */
    private static int lastInputTick = Integer.MIN_VALUE / 2;

    /* the previous tick's look, to notice turning by hand */

    private static float prevYaw = Float.NaN;
    /**
     * NaN until the first gliding tick, so that tick never counts as a turn by hand.
     */
    private static float prevPitch = Float.NaN;

    /* log throttle for fires held back by recent input */
    private static boolean quietLogged = false;

    /* timing report; the judging itself happens off-thread */

    public static int fires, handbacks, overrides, switches, rearms, noHelps, quietSkips;
    public static long ticks, tickNanos, maxTickNanos;
    public static long jobs, jobNanos, maxJobNanos;
    public static long waits, waitNanos, maxWaitNanos;
    /**
     * Six edges give seven buckets. The last bucket is for 5 ms and over.
     */
    public static final long[] HIST = new long[7];
    public static long maxEndNanos, maxStartNanos;
    private static long tickSpent;
    private static final double[] EDGES_MS = {0.1, 0.25, 0.5, 1.0, 2.0, 5.0};

    /**
     * Bucket i is labelled by EDGES_MS[i]; for example, a 0.3 ms tick lands in bucket 2, "under
     * 0.5".
     */
    public static String histogram() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < HIST.length; i++) {
            b.append(i == 0 ? "" : ", ")
                    .append(i < EDGES_MS.length
                    ? "under " + EDGES_MS[i] : "over 5.0")
                    .append(" ms ").append(HIST[i]);
        }
        return b.toString();
    }

    /** The last state change logged. */
    public static volatile String lastEvent = "";

    public static boolean rescuing() {
        return active != null;
    }

    public static float commandedPitch() {
        return cmdPitch;
    }

    public static float commandedYaw() {
        return cmdYaw;
    }

    /* the loop: judge, hold, carry out, give back */

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(Guardian::endTick);
        // The shift turns a block coordinate into a chunk coordinate and floors negatives: -16 >>
        // 4 is -1.
        ClientChunkEvents.CHUNK_UNLOAD.register(
                (lvl, chunk) -> GuardWorld.chunkUnloaded(lvl,
                        chunk.getPos().getMinBlockX() >> 4,
                        chunk.getPos().getMinBlockZ() >> 4));
        Compat.hud("guardian", Guardian::render);
    }

    /** Both settings on and a survival-like game mode. */
    static boolean enabled(Minecraft mc) {
        return Settings.collisionAvoidance && Settings.autopilot && GameModes.survivalLike(mc);
    }

    /** Gliding, wearing a glider, or taking off. */
    private static boolean glider(LocalPlayer p) {
        return p.isFallFlying()
                || Compat.isGlider(p.getItemBySlot(EquipmentSlot.CHEST))
                || Takeoff.active();
    }

    private static void endTick(Minecraft mc) {
        if (mc.isPaused()) return;
        long t0 = System.nanoTime();
        tick++;

        LocalPlayer p = mc.player;
        // This path leaves before note(), so ticks while off are not timed, and their start
        // hooks' time is dropped.
        if (p == null || mc.level == null || p.isDeadOrDying()
                || !enabled(mc) || !glider(p)) {
            stop("off");
            tickSpent = 0;
            GuardWorld.clear();
            RING.clear();
            return;
        }

        GuardWorld.tick(mc, p);

        /* a change of look, a movement key or the use key while flying by
         * hand counts as input */
        sentYaw = p.getYRot();
        sentPitch = p.getXRot();
        // A look change above 0.01 degrees on either axis counts as a turn.
        boolean turned = !Float.isNaN(prevYaw)
                && (Math.abs(sentYaw - prevYaw) > 0.01f || Math.abs(sentPitch - prevPitch) > 0.01f);
        // Only input while flying by hand counts. While the autopilot or takeoff steers, the look
        // moves without the player.
        if (byHand() && (turned || pilotKeys(mc) || mc.options.keyUse.isDown())) {
            lastInputTick = tick;
        }
        // Updated every tick, so the next tick compares against this one even when this one was
        // not counted.
        prevYaw = sentYaw;
        prevPitch = sentPitch;

        // This is reached while a glider is worn or takeoff runs but no glide is under way.
        if (!p.isFallFlying()) {
            /* no longer gliding: drop the rescue, the track and the override */
            stop("the glide ended");
            RING.clear();
            overridden = false;
            note(t0);
            return;
        }

        /* the autopilot may have let go of the rescue on its own */
        if (active != null && !Autopilot.isEngaged()) stop("the autopilot let go");

        // Only flight that is not a rescue feeds the track. During a rescue only the lowest height
        // is kept, for the handback log.
        if (active == null) {
            RING.add(p.getX(), p.getY(), p.getZ());
        } else {
            lowY = Math.min(lowY, p.getY());
        }

        if (job == null) submit(mc, p);
        note(t0);
    }

    private static void note(long t0) {
        long took = System.nanoTime() - t0;
        ticks++;
        tickNanos += took;
        maxTickNanos = Math.max(maxTickNanos, took);
        maxEndNanos = Math.max(maxEndNanos, took);
        // This adds the start hook's time, so each bucket counts a whole tick.
        long all = tickSpent + took;  // the whole tick, start half included
        tickSpent = 0;
        int i = 0;
        while (i < EDGES_MS.length && all / 1e6 >= EDGES_MS[i]) i++;
        HIST[i]++;
    }

    /** The start hook's time this tick's end hook will report. */
    private static void noteStart(long t0) {
        long took = System.nanoTime() - t0;
        tickSpent += took;
        maxStartNanos = Math.max(maxStartNanos, took);
    }

    /* asking */

    private static void submit(Minecraft mc, LocalPlayer p) {
        MoveState s = WorldSnapshot.state(p);
        Body body = WorldSnapshot.body(p);
        float yaw = p.getYRot();
        float pitch = p.getXRot();
        int minY = Compat.minY(mc.level);
        GuardWorld.Grid grid = GuardWorld.snapshot(p, minY);
        double safeFall = p.getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        Track track = active != null ? frozenTrack : RING.snapshot();

        /* each question gets its own guard and simulation, so nothing is
         * shared with the worker */
        Guard g = new Guard(new GlideSim(grid, body, minY, safeFall),
                CFG, track);
        // The seed is the tick, so a judgment can be repeated from the same tick.
        long seed = tick;
        if (active != null) {
            // Only a copy goes to the worker, so the plan being flown is never touched off-thread.
            // The copy is also kept to tell in STEER whether the guard chose another plan.
            Maneuver cur = active.copy();
            job = new Job(WORKER.submit(() -> g.steer(s, yaw, pitch, cur, seed)),
                    tick, cur, g);
        } else {
            /* no rescue running: watch where doing nothing leads */
            Pilot dn = doNothing(mc, p);
            g.lastWaitSeed = waitSeed;
            job = new Job(WORKER.submit(() -> g.watch(s, yaw, pitch, dn, seed)),
                    tick, null, g);
        }
    }

    /** Doing nothing means what the current pilot would do: takeoff's pilot,
     *  the autopilot's model, or, failing both, holding the look. */
    static Pilot doNothing(Minecraft mc, LocalPlayer p) {
        if (Takeoff.active()) {
            TakeoffPilot t = Takeoff.pilot(mc, p);
            if (t != null) return t;
        }
        if (Autopilot.isEngaged()) {
            ApModel m = ApModel.of(mc, p);
            if (m != null) return m;
        }
        return Pilot.HOLD;
    }

    /* carrying out */

    /** Just before input: waits up to fireNanos plus some slack for the
     *  pending verdict, acts on it, and steers a running rescue. */
    public static void onTickStart(Minecraft mc) {
        if (mc.isPaused()) return;
        LocalPlayer p = mc.player;
        if (p == null) return;
        long t0 = System.nanoTime();

        if (job != null) {
            // This blocks at most fireNanos plus the slack. A timeout or failure is swallowed
            // here, and a failed job throws again below, where it is logged.
            if (!job.verdict().isDone()) {
                long w0 = System.nanoTime();
                try {
                    job.verdict().get(CFG.fireNanos + WAIT_SLACK_NANOS,
                            TimeUnit.NANOSECONDS);
                } catch (Exception e) {
                    /* not done in time; the job stays pending */
                }
                long waited = System.nanoTime() - w0;
                waits++;
                waitNanos += waited;
                maxWaitNanos = Math.max(maxWaitNanos, waited);
                // The wait is left out of the start hook's own timing.
                t0 += waited;
            }
            if (job.verdict().isDone()) {
                Job j = job;
                // The job is cleared before acting, so the next end tick asks again even if act
                // throws.
                job = null;
                try {
                    act(mc, p, j, j.verdict().get());
                } catch (Exception e) {
                    Kine.LOGGER.warn("Kine guardian: judgment failed", e);
                }
            }
        }

        if (active != null && pilotKeys(mc)) override("a movement key");
        if (active != null) {
            // At 20 ticks a second, 600 ticks is 30 seconds.
            if (tick - startTick > MAX_RESCUE_TICKS) {
                handBack(p, "time");
            } else {
                // look() advances the plan and writes yaw then pitch into out.
                float[] out = new float[2];
                active.look(WorldSnapshot.state(p), sentYaw, sentPitch, out);
                cmdYaw = out[0];
                cmdPitch = out[1];
                Autopilot.setRescueCommand(cmdYaw, cmdPitch);
            }
        }
        noteStart(t0);
    }

    /** The active plan's current command, without advancing it: a throwaway
     *  copy answers. */
    static float[] preview(LocalPlayer p) {
        // With no rescue running, the answer is the current look.
        float[] out = {sentYaw, sentPitch};
        if (active != null) {
            active.copy().look(WorldSnapshot.state(p), sentYaw, sentPitch, out);
        }
        return out;
    }

    private static void act(Minecraft mc, LocalPlayer p, Job j, Guard.Verdict v) {
        jobs++;
        jobNanos += v.nanos();
        maxJobNanos = Math.max(maxJobNanos, v.nanos());
        if (j.steered() == null) waitSeed = j.guard().lastWaitSeed;

        switch (v.kind()) {
            case FIRE -> {
                // A FIRE is only acted on when idle and not overridden, and only from a watch job;
                // a FIRE that arrives during a rescue is dropped.
                if (active == null && !overridden && j.steered() == null) {
                    /* recent input by hand holds the rescue back */
                    if (byHand() && tick - lastInputTick < Settings.collisionCooldown * 2) {
                        // This is logged once per held streak. The streak ends at a fire or a SAFE
                        // verdict.
                        if (!quietLogged) {
                            quietSkips++;
                            event("held: your input " + (tick - lastInputTick)
                                    + " ticks ago; " + v.danger());
                        }
                        quietLogged = true;
                        break;
                    }
                    quietLogged = false;
                    fire(mc, p, j, v);
                }
            }
            case STEER -> {
                if (active != null && j.steered() != null
                        && v.rescue().plan != j.steered()) {
                    active = v.rescue().plan.copy();   // it knows better now
                    switches++;
                    Kine.LOGGER.info("Kine guardian: rescue changed to {}", v.rescue());
                }
            }
            case HANDBACK -> {
                /* only a verdict on the running rescue hands it back */
                if (active != null && j.steered() != null) handBack(p, "clear");
            }
            case NO_HELP -> {
                // This is logged once until a SAFE verdict clears the flag.
                if (!noHelpLogged) {
                    noHelps++;
                    event("no rescue helps: " + v.danger() + "; best " + v.rescue());
                }
                noHelpLogged = true;
            }
            case SAFE -> {
                noHelpLogged = false;
                quietLogged = false;
                // An override blocks further fires until the path is judged safe.
                if (overridden) {
                    overridden = false;
                    rearms++;
                    event("re-armed: the path ahead is clear");
                }
            }
        }
    }

    private static void fire(Minecraft mc, LocalPlayer p, Job j, Guard.Verdict v) {
        /* who was flying, for the log */
        String flying = Takeoff.active() ? "takeoff"
                : Nav.landing() ? "landing"
                : Autopilot.isEngaged() ? "autopilot" : "hand";
        /* the rescue takes over from takeoff and landing */
        if (Takeoff.active()) Takeoff.yieldToGuardian();
        if (Nav.landing()) Nav.abandonLanding();
        // The track is frozen at the moment the rescue fires, before the rescue's own path could
        // enter it.
        frozenTrack = RING.snapshot();
        active = v.rescue().plan.copy();
        startTick = tick;
        startY = p.getY();
        lowY = p.getY();
        // The heading of travel over the last tick, from the move since xOld and zOld.
        startTrack = Pilot.trackYaw(p.getX() - p.xOld, p.getZ() - p.zOld);
        Autopilot.engageForRescue(p);
        fires++;
        event(String.format(Locale.ROOT,
                "fired at %.1f %.1f %.1f (%s flight, judgment %d tick%s late): %s if nothing is done;"
                        + " rescue %s",
                p.getX(), p.getY(), p.getZ(), flying,
                tick - j.tick(), tick - j.tick() == 1 ? "" : "s",
                v.danger(), v.rescue()));
    }

    private static void handBack(LocalPlayer p, String why) {
        // The turn is wrapped, so it reads as the smaller angle either way.
        double turned = Pilot.wrap(Pilot.trackYaw(p.getX() - p.xOld, p.getZ() - p.zOld) - startTrack);
        active = null;
        handbacks++;
        Autopilot.disengage();
        /* what the rescue cost */
        event(String.format(Locale.ROOT,
                "handed back (%s) after %d ticks: height lost %.1f (lowest %.1f), turned %.0f",
                why, tick - startTick, startY - p.getY(), startY - lowY, turned));
    }

    public static void override(String why) {
        // Nothing happens when no rescue runs, so the override flag only ever follows a running
        // rescue.
        if (active == null) return;
        active = null;
        overridden = true;
        overrides++;
        Autopilot.releaseQuietly();
        event("overridden by " + why + " after " + (tick - startTick) + " ticks");
    }

    /** Flying by hand: neither the autopilot nor takeoff is steering. */
    private static boolean byHand() {
        return !Autopilot.isEngaged() && !Takeoff.active();
    }

    private static void stop(String why) {
        if (active != null) {
            active = null;
            if (Autopilot.isEngaged()) Autopilot.releaseQuietly();
            event("rescue ended: " + why);
        }
        // The worker is not interrupted. The task runs on, but its verdict is dropped because the
        // job is cleared.
        if (job != null && !job.verdict().isDone()) job.verdict().cancel(false);
        job = null;
    }

    /* reporting */

    private static void event(String s) {
        lastEvent = s;
        Kine.LOGGER.info("Kine guardian: {}", s);
    }

    private static boolean pilotKeys(Minecraft mc) {
        Options o = mc.options;
        return o.keyUp.isDown() || o.keyDown.isDown() || o.keyLeft.isDown()
                || o.keyRight.isDown() || o.keyJump.isDown() || o.keyShift.isDown();
    }

    /**
     * What holding the current look leads to over the whole horizon, judged
     * on this thread: "damage source tick", or "none".
     */
    public static String probe(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return "none";
        GuardWorld.tick(mc, p, Long.MAX_VALUE);
        int minY = Compat.minY(mc.level);
        Guard g = new Guard(new GlideSim(GuardWorld.snapshot(p, minY),
                WorldSnapshot.body(p), minY,
                p.getAttributeValue(Attributes.SAFE_FALL_DISTANCE)),
                CFG, Track.NONE);
        Guard.Outcome o = g.fly(WorldSnapshot.state(p), p.getYRot(),
                p.getXRot(), Pilot.HOLD, CFG.horizon);
        return o.hurt()
                ? String.format(Locale.ROOT, "%.2f %s %d", o.damage,
                o.toString().replaceAll(".*\\((.*)\\).*", "$1"),
                o.damageTick)
                : "none";
    }

    private static void render(Gui2D g, DeltaTracker delta) {
        if (active == null) return;
        Minecraft mc = Minecraft.getInstance();
        int W = mc.getWindow().getGuiScaledWidth();
        int H = mc.getWindow().getGuiScaledHeight();
        String s = "TERRAIN";
        // Centred on the screen, opaque, with a shadow.
        g.text(mc.font, s, W / 2 - mc.font.width(s) / 2,
                HudLayout.warningRow(H, mc.font.lineHeight),
                0xFFFF3030, true);
    }
}
