/*
 * Runs the on-foot walk from the end-of-client-tick hook, with all state static and shared by
 * every method. Each tick it first reacts to a change of the managed nav target by stopping and
 * then beginning a walk. It then keeps one search going through the Planner: ask sends a table
 * snapshot and the settings, and take on a later tick delivers a plan to adopt, which precomputes
 * the route's arc lengths and the stamps of the watched columns. With a plan in hand, control goes
 * to the break leg while it is active, otherwise to follow, which locates the body on the route,
 * updates the readouts and sets the look and keys. keys and release pair up through pressed.
 */
package ai.rrw.kine.walk;

import ai.rrw.kine.Kine;
import ai.rrw.kine.Settings;
import ai.rrw.kine.autoflight.Nav;
import ai.rrw.kine.autoflight.Takeoff;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.move.MoveState;
import ai.rrw.kine.ui.KineNavScreen;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The walking pathfinder: walks the player on foot to the navigation screen's MANAGED target. Setting
 * that target (or switching to MANAGED with one set) while on foot with the pathfinder on starts a
 * walk; while the navigation screen stays open the route is only previewed, and the walk sets off
 * when it closes. It plans with {@link Planner}, steers by the movement keys and the look, replans
 * when the body strays, stalls or the floors on the way change, and hands a plan's break run to the
 * break leg. It stops on arrival, when the goal cannot be reached (saying so, the route left shown),
 * when a movement key is pressed, when the target is cleared or the nav mode changes, and when the
 * pathfinder is switched off.
 */
public final class Walk {
    private Walk() {}

    /** The break leg ({@link Breaker}) as the walk drives it; null until one is registered. */
    interface Leg {
        void update(Minecraft mc, LocalPlayer p, Planner.Plan plan);
        boolean active();
        boolean yielding();
        float[] centre();
        boolean stepJump();
        float[] aim(LocalPlayer p, float viewPitch);
        long takeGivenUp();
        boolean takeDone();
        String lastWhy();
        void afterOpen(Minecraft mc, LocalPlayer p);
        void finish(Minecraft mc);
        void beforeKeybinds(Minecraft mc);
        boolean holdAttack(boolean down);
    }

    static Leg leg;

    /**
     * Lookahead along the route, distance off it that replans, how near the goal's centre counts as there, and how far
     * ahead a run is looked over before a sprint hop (which carries up to 4.3 blocks) so that it comes down short of a gap.
     */
    static final double LOOK = 1.0, STRAY = 2.5, ARRIVE = 0.5, HOP = 4.5;
    /**
     * Ticks without progress that replan, and such replans before the walk gives up; searches that
     * find no floor under the body before it gives up; ticks a search waits for the table to settle;
     * the pitch camera lock holds; ticks a walk that stops crouching steps back before it lets go of shift.
     */
    static final int STALL = 60, STALLS = 3, NO_FLOOR = 10, UNSETTLED = 40, LOCK_PITCH = 15, BACK_OFF = 4;

    private static final Planner PLANNER = new Planner();
    /**
     * The target column as {x, z}. It is null when there is neither a walk nor a kept route, and
     * every path through tick tests it first.
     */
    private static int[] dest;
    /**
     * The final node's height, set only from a plan that reached the goal.
     */
    private static double destY = Double.NaN;
    /** The nav target last seen, so a walk starts only when it changes. */
    private static long seenNav = Long.MIN_VALUE;
    /**
     * asked marks a search that was sent and not yet answered; replan requests a new search once
     * the planner is free. pressed records that the walk has set keys that release must undo, and
     * crouched is the shift state last sent.
     */
    private static boolean walking, kept, asked, replan, pressed, glideArmed, crouched;
    private static Planner.Plan plan;
    /**
     * Rebuilt on every walking tick from the settings and the current health, so each search uses
     * the health at the time it is asked.
     */
    private static Costs costs = Costs.BARITONE;
    private static long ids;
    /**
     * Nodes the break leg gave up on; begin clears them and every search gets a copy.
     */
    private static final LongOpenHashSet AVOID = new LongOpenHashSet();
    /** The route's arc length at each point; where the body is along it, the farthest it got. */
    private static double[] arc = new double[0];
    /** The columns watched for changes (the plan's path, or a direct plan's line) and their stamps when it was taken. */
    private static long[] watch, stamps;
    /**
     * Index of the route segment nearest the body; locate only searches from two segments before
     * it to twelve after.
     */
    private static int seg;
    /**
     * here is the body's arc length along the route, and best is the largest progress counted for
     * stall detection. at is the body's position in the time profile, -1 until the first readouts,
     * and changed reads its integer part as a start index into watch.
     */
    private static double here, best, at = -1;
    /**
     * doorTick starts at -100 so the first door is used at once; backOff counts down the crouching
     * step-back after a stop.
     */
    private static int stall, stalls, waited, unsettled, tick, doorTick = -100, backOff;
    private static double left = Double.NaN, eta = Double.NaN;

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(Walk::tick);
    }

    public static boolean active() { return walking && dest != null; }

    /** A walk that stopped short keeps its route shown until the target changes. */
    public static boolean showing() { return kept && dest != null; }

    /** The route is planned and shown while the navigation screen is still open. */
    public static boolean previewing() {
        // While this holds, tick neither checks for a takeover nor follows the route: the keys are
        // let go, except a crouch that is already held.
        return walking && dest != null && Compat.screen(Minecraft.getInstance()) instanceof KineNavScreen;
    }

    public static boolean etaShowing() { return active() && plan != null && !Double.isNaN(eta); }

    public static int[] destination() { return dest; }

    public static double destinationY() { return destY; }

    public static double distanceLeft() { return left; }

    public static double etaSeconds() { return eta; }

    public static Costs costs() { return costs; }

    /** Walks are not staged: one plan runs to the goal or toward it through an exit. */
    public static PathSearch.Result stagedFrom() { return null; }

    public static int stagePickOnLong() { return -1; }

    /** The pre-keybind hook and the attack key's hold, for the break leg. */
    public static void beforeKeybinds(Minecraft mc) { if (leg != null) leg.beforeKeybinds(mc); }

    /**
     * Without a leg, the attack key's own state passes through unchanged.
     */
    public static boolean holdAttack(boolean down) { return leg != null ? leg.holdAttack(down) : down; }

    private static void tick(Minecraft mc) {
        // The counter paces changed, which checks every 20th tick, and the door retry.
        tick++;
        Graph.doorsOn = Settings.walkOpenDoors;
        LocalPlayer p = mc.player;
        // a walk stopped crouching at an edge steps back onto it, still crouching, before it lets go
        if (backOff > 0 && (--backOff == 0 || p == null)) release(mc);
        // Long.MIN_VALUE stands for no managed target, so leaving MANAGED or clearing the target
        // also counts as a change and stops the walk.
        long nav = Nav.mode() == Nav.Mode.MANAGED && Nav.hasTarget() ? View.key(Nav.targetX(), Nav.targetZ()) : Long.MIN_VALUE;
        if (nav != seenNav) {
            seenNav = nav;
            // Any change first ends the current walk without keeping its route, and then starts a
            // new one only on foot with the pathfinder on.
            if (dest != null) stop(mc, null, false);
            if (nav != Long.MIN_VALUE && p != null && Settings.walkPathfinder && !Settings.inFlight()) begin(Nav.targetX(), Nav.targetZ());
        }
        if (dest == null) return;
        if (p == null || mc.level == null || !Settings.walkPathfinder || Takeoff.active()) {   // a takeoff ends the walk: navigation flies the target
            stop(mc, null, false);
            return;
        }
        // A kept route has walking false and dest set: it stays shown, and this return skips all
        // steering.
        if (!walking) return;
        if (!previewing() && tookOver(mc)) {
            stop(mc, "you took over", true);
            return;
        }
        costs = Costs.walking(Settings.walkMargin, Settings.walkFallDamage, Settings.walkHarmfulBlocks,
            Settings.walkMinHealth, p.getHealth());
        // a search waits for the table around the body to settle, for at most a couple of seconds
        if (replan && !PLANNER.busy() && (WalkTable.settled(p.getBlockX(), p.getBlockZ(), 1) || ++unsettled > UNSETTLED)) ask(p);
        // take yields a finished plan from an earlier ask, or null while none is ready.
        Planner.Plan np = PLANNER.take();
        if (np != null) adopt(mc, np);
        else if (asked && !PLANNER.busy()) {
            // the search found no floor under the body: the table is not built here yet
            asked = false;
            // Eleven searches in a row that find no floor (NO_FLOOR is 10) end the walk; adopt
            // resets waited.
            if (++waited > NO_FLOOR) { stop(mc, "no floor known here", true); return; }
            replan = true;
        }
        // Until the first plan arrives, or after adopt has stopped the walk, the walk holds no
        // keys.
        if (plan == null || !walking) { release(mc); return; }
        if (leg != null) {
            leg.afterOpen(mc, p);
            // the leg is handed a body at rest on its run's first node
            if (plan.breaks == null || leg.active() || arc.length > 0 && arc[arc.length - 1] - here < 0.4
                    && p.onGround() && p.getDeltaMovement().horizontalDistance() < 0.01) leg.update(mc, p, plan);
            long gave = leg.takeGivenUp();
            if (gave != 0) {
                AVOID.add(gave);
                say(mc, "breaking given up: " + leg.lastWhy());
                replan = true;
            }
            if (leg.takeDone()) replan = true;
            if (leg.active()) {
                mine(mc, p);
                return;
            }
        }
        // a preview lets go of the keys, but not of the crouch that holds the body at an edge
        if (previewing()) { keys(mc, false, false, false, false, false, false, pressed && crouched); return; }
        follow(mc, p);
    }

    /**
     * Resets the per-walk state. plan stays null and replan true, so the next tick asks for the
     * first search and holds no keys until then.
     */
    private static void begin(int x, int z) {
        dest = new int[]{x, z};
        destY = Double.NaN;
        plan = null;
        walking = replan = true;
        kept = asked = false;
        AVOID.clear();
        waited = stalls = 0;
        left = eta = Double.NaN;
        Kine.LOGGER.info("Kine walk: to {} {}", x, z);
    }

    /** Ends the walk; a walk that stopped short keeps its route shown, any other forgets its target. */
    private static void stop(Minecraft mc, String why, boolean keep) {
        if (why != null) say(mc, why);
        walking = false;
        // A route is kept only when a plan exists, so a stop before the first plan always forgets
        // the target.
        kept = keep && plan != null;
        if (!kept) dest = null;
        PLANNER.cancel();
        if (leg != null) leg.finish(mc);
        // A walk that is crouching on the ground holds back and shift for BACK_OFF ticks, and tick
        // lets go when the count reaches zero; with BACK_OFF at 4, the keys are released four
        // ticks later.
        if (pressed && crouched && mc.player != null && mc.player.onGround()) {
            backOff = BACK_OFF;
            keys(mc, false, true, false, false, false, false, true);
        } else release(mc);
        left = eta = Double.NaN;
    }

    private static void say(Minecraft mc, String what) {
        Kine.LOGGER.info("Kine walk: {}", what);
        Compat.actionBar(mc, Component.literal("Walk: " + what));
    }

    private static void ask(LocalPlayer p) {
        Planner.Ask a = new Planner.Ask();
        // Each search gets a fresh id and its own copy of AVOID, so later give-ups do not alter a
        // search already sent. A miner is passed only when a leg exists and breaking is on.
        a.id = ++ids;
        a.view = WalkTable.snapshot();
        a.x = p.getX();
        a.y = p.getY();
        a.z = p.getZ();
        a.goalX = dest[0];
        a.goalZ = dest[1];
        a.costs = costs;
        a.canSprint = Settings.walkGait >= Settings.GAIT_SPRINT;
        a.gaps = Settings.walkParkour;
        a.glides = Settings.walkElytraHops && Settings.wearingElytra();
        a.loose = Settings.walkLoose;
        a.doors = Settings.walkOpenDoors;
        a.direct = Settings.walkDirect;
        a.tree = Settings.walkSearchDisplay;
        a.detailed = Settings.walkSearchDetailed;
        a.miner = leg != null && Settings.walkBreak ? GameMiner.of(p, Settings.walkBreakAutoTool) : null;
        a.avoid = AVOID.clone();
        PLANNER.ask(a);
        asked = true;
        // With replan cleared, only a new trigger can ask again; unsettled restarts the settle
        // wait for that next search.
        unsettled = 0;
        replan = false;
    }

    private static void adopt(Minecraft mc, Planner.Plan np) {
        asked = false;
        waited = 0;
        plan = np;
        WalkRender.newPlan(np);
        Route r = np.route;
        arc = new double[r.n];
        // arc holds the cumulative horizontal distance: points (0,0), (3,4) and (3,5) give 0, 5
        // and 6.
        for (int i = 1; i < r.n; i++) arc[i] = arc[i - 1] + Math.hypot(r.x[i] - r.x[i - 1], r.z[i] - r.z[i - 1]);
        seg = 0;
        // best at -1 lets the first locate count as progress, and at at -1 restarts the profile
        // search.
        best = -1;
        stall = 0;
        at = -1;
        long[] path = np.result.path;
        // A direct plan is watched over every column on the straight line between its first and
        // last node; any other plan watches its own path nodes.
        watch = np.direct ? line(path[0], path[path.length - 1]) : path;
        stamps = new long[watch.length];
        for (int i = 0; i < stamps.length; i++)
            stamps[i] = WalkTable.columnStamp(View.nodeX(watch[i]), View.nodeZ(watch[i]));
        destY = np.result.found ? np.result.pathY[np.result.pathY.length - 1] : Double.NaN;
        Kine.LOGGER.info("Kine walk: plan {}: {} nodes, {}{}{}", np.id, np.result.path.length,
            np.direct ? "direct" : np.result.found ? "to the goal" : np.result.viaExit ? "to an exit" : "partial",
            np.breaks == null ? "" : ", " + np.breaks.n + " break steps", String.format(" %.0f ticks", np.profile.total));
        if (Prof.ON) Kine.LOGGER.info("Kine walk profile: {}", Prof.report());
        // An unreachable plan stops the walk but keeps its route shown.
        if (np.unreachable())
            stop(mc, "cannot reach " + dest[0] + " " + dest[1] + (leg != null && Settings.walkBreak ? ", even breaking blocks" : ""), true);
    }

    /** Follows the route: the look along it, the movement keys, jumps, glides and doors. */
    private static void follow(Minecraft mc, LocalPlayer p) {
        Route r = plan.route;
        double px = p.getX(), pz = p.getZ();
        // locate must run first, because here and seg, which everything below reads, come from it.
        double off = locate(r, px, pz);
        readouts(p);
        double end = arc[r.n - 1];
        boolean found = plan.result.found;
        // Arrival needs a plan that reached the goal, the body within 0.5 of the goal's centre and
        // within 1.2 of the last node's height, and the body standing or swimming still.
        if (found && Math.hypot(dest[0] + 0.5 - px, dest[1] + 0.5 - pz) < ARRIVE
                && Math.abs(p.getY() - r.y[r.n - 1]) < 1.2 && (p.onGround() || p.isInWater())
                && p.getDeltaMovement().horizontalDistance() < 0.01) {   // at rest there, so it stays on the column
            say(mc, "arrived");
            stop(mc, null, false);
            return;
        }
        // Progress counts only in steps of over 0.3. stalls resets only once best passes the first
        // block, so stalls at the start keep adding up. With STALL at 60, a replan comes on the
        // 61st tick without progress, and the fourth such stall stops the walk.
        if (here > best + 0.3) {
            best = here;
            stall = 0;
            if (best > 1) stalls = 0;
        }
        else if (++stall > STALL) {
            if (++stalls > STALLS) { stop(mc, "stuck at " + p.getBlockX() + " " + p.getBlockY() + " " + p.getBlockZ(), true); return; }
            stall = 0;
            replan = true;
        }
        // A replan is requested when the body is over 2.5 off the route, when a plan that did not
        // reach the goal has under 3 blocks left and no break run, or when a watched column
        // changed.
        if (off > STRAY || (!found && end - here < 3 && plan.breaks == null) || changed()) replan = true;
        // A non-null move from Layer2 is sent as it is, yaw and keys, skipping all the steering
        // below.
        Layer2.Move m = Layer2.steer(mc, p, r);
        if (m != null) {   // layer 2 flies this jump
            int k = m.keys();
            p.setYRot(m.yaw());
            keys(mc, (k & MoveState.FORWARD) != 0, (k & MoveState.BACKWARD) != 0, (k & MoveState.LEFT) != 0,
                (k & MoveState.RIGHT) != 0, (k & MoveState.SPRINT) != 0, (k & MoveState.JUMP) != 0, (k & MoveState.SHIFT) != 0);
            return;
        }
        double[] t = pointAt(r, Math.min(end, here + LOOK));
        // Within LOOK of the end, the look aims straight at the last node.
        if (end - here < LOOK) t = new double[]{r.x[r.n - 1], r.y[r.n - 1], r.z[r.n - 1]};
        double dx = t[0] - px, dz = t[2] - pz;
        // Yaw 0 faces +z and grows toward -x: dx -1 and dz 0 give atan2(1, 0), which is 90
        // degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        p.setYRot(yaw);
        if (Settings.walkCameraLock) p.setXRot(LOCK_PITCH);
        // forward stays held through a glide, which the elytra ignores, so nothing takes the glide for a hand-flown one
        boolean fwd = Math.hypot(dx, dz) > 0.15 && !doorShut(mc, p, r) || p.isFallFlying();
        // a glide looks down at its landing, so it comes down there
        if (p.isFallFlying()) p.setXRot((float) Math.max(0, Math.min(60, Math.toDegrees(Math.atan2(p.getY() - t[1], Math.hypot(dx, dz))))));
        boolean ground = p.onGround();
        double rise = Double.NEGATIVE_INFINITY;
        // A sprint-jump run needs more than HOP of route left; the checks below clear it when the
        // route ahead bends, rises, falls or is not plain walking.
        boolean straightRun = ground && end - here > HOP;
        // a hop flies along the motion now plus the jump's push along the look: the route ahead must run along that line
        double dl = Math.hypot(dx, dz), hx = p.getDeltaMovement().x + 0.2 * dx / dl, hz = p.getDeltaMovement().z + 0.2 * dz / dl;
        // From rest, hx and hz are just 0.2 along the look, so the heading is the look's
        // direction.
        double hl = Math.hypot(hx, hz), ux = hx / hl, uz = hz / hl;   // the hop's heading, a unit vector
        double[] e = pointAt(r, here + HOP);
        // The cross product with the unit heading is the point's sideways distance from the hop
        // line; a point more than 0.5 off rules out the hop.
        if (Math.abs((e[0] - px) * uz - (e[2] - pz) * ux) > 0.5) straightRun = false;
        int gap = -1, glide = -1;
        // Scans the nodes whose segment starts within HOP ahead, skipping those behind. It
        // collects the rise within LOOK, whether every node stays level, plain and on the hop
        // line, and the first GAP and GLIDE nodes. Index 0 is never scanned, so gap > 0 means a
        // gap was found.
        for (int i = 1; i < r.n && arc[i - 1] <= here + HOP; i++) {
            if (arc[i] < here) continue;
            if (arc[i] <= here + LOOK) rise = Math.max(rise, r.y[i] - p.getY());
            if (Math.abs(r.y[i] - p.getY()) > 0.1 || (r.move[i] != Route.WALK && r.move[i] != Route.LOOSE)
                || arc[i] <= here + HOP && Math.abs((r.x[i] - px) * uz - (r.z[i] - pz) * ux) > 0.5) straightRun = false;
            if (r.move[i] == Route.GAP && gap < 0) gap = i;
            if (r.move[i] == Route.GLIDE && glide < 0) glide = i;
        }
        // Sprint also needs more than 2 blocks left and forward held.
        boolean sprint = Settings.walkGait >= Settings.GAIT_SPRINT && Compat.enoughFoodToSprint(p) && end - here > 2 && fwd;
        boolean refused = gap > 0 && Layer2.refused(gap);   // a gap layer 2 finds no way to land is not leapt: held back at its edge
        // a gap's jump leaves on the last tick on the ground, the one whose move began on the take-off block (under 0.8 past its node)
        double lastMove = Math.hypot(px - p.xOld, pz - p.zOld), leave = gap > 0 ? arc[gap - 1] + 0.8 : 0;
        // The gap jump fires on the one tick whose previous position was before leave and whose
        // current one is at or past it. For example, leave 5.8, a last move of 0.28 and here 5.9
        // give 5.62 < 5.8, so it jumps.
        boolean jump = p.isInWater()
            || (ground && (rise > 0.6 || p.horizontalCollision))
            || (p.onClimbable() && rise > 0.3)
            || (ground && gap > 0 && !refused && here >= leave && here - lastMove < leave)
            || (ground && sprint && straightRun && Settings.walkGait >= Settings.GAIT_SPRINT_JUMP);
        // a next move off the block by under 0.06 would leave too short for the widest gap: turned 60 degrees off, it stays on and leaves farther
        if (ground && gap > 0 && !refused && here < leave && here + lastMove >= leave && here + lastMove < leave + 0.06)
            p.setYRot(yaw + 60);
        // On the ground, from 0.1 before to 0.6 past the glide node's predecessor, jump is pressed
        // and the glide is armed.
        if (glide > 0 && ground && here >= arc[glide - 1] - 0.1 && here < arc[glide - 1] + 0.6) {
            jump = true;
            glideArmed = true;
        }
        else if (glideArmed && !ground && !p.isFallFlying() && p.getDeltaMovement().y < 0) {
            // the elytra opens on a fresh press of jump in the air
            jump = !mc.options.keyJump.isDown();
        } else if (ground || p.isFallFlying()) glideArmed = false;
        // held back, forward goes half a block past the take-off point, so the body stands still on the edge block
        keys(mc, fwd && !(refused && here > arc[gap - 1] + 0.5), false, false, false, sprint, jump, refused);
    }

    /** While the break leg works: the look at the block, and the keys toward its step point; nothing while it yields the hand. */
    private static void mine(Minecraft mc, LocalPlayer p) {
        if (leg.yielding()) {
            release(mc);
            return;
        }
        // An aim sets both yaw and pitch. Without one, the body turns to the centre's yaw, which
        // makes rel 0 and presses only forward.
        float[] aim = leg.aim(p, p.getXRot());
        if (aim != null) {
            p.setYRot(aim[0]);
            p.setXRot(aim[1]);
        }
        float[] c = leg.centre();
        if (c != null && aim == null) p.setYRot(c[0]);
        // rel is the centre's bearing off the current yaw, wrapped into -180..180. The keys follow
        // 45-degree sectors, so rel -45 presses forward and left, and rel 180 presses only back.
        double rel = c == null ? 0 : Mth.wrapDegrees(c[0] - p.getYRot());
        boolean go = c != null;
        keys(mc, go && Math.abs(rel) < 67.5, go && Math.abs(rel) > 112.5, go && rel < -22.5 && rel > -157.5,
            go && rel > 22.5 && rel < 157.5, false, leg.stepJump(), false);
    }

    /** Sets the movement keys the walk holds; the ones it lets go of go back to the physical keys. */
    private static void keys(Minecraft mc, boolean fwd, boolean back, boolean left, boolean right, boolean sprint, boolean jump,
            boolean shift) {
        Options o = mc.options;
        set(mc, o.keyUp, fwd);
        set(mc, o.keyDown, back);
        set(mc, o.keyLeft, left);
        set(mc, o.keyRight, right);
        set(mc, o.keySprint, sprint);
        set(mc, o.keyJump, jump);
        set(mc, o.keyShift, shift);
        // pressed tells release there is something to undo; crouched lets stop and a preview keep
        // holding shift at an edge.
        pressed = true;
        crouched = shift;
    }

    private static void set(Minecraft mc, KeyMapping k, boolean down) {
        // A key the player physically holds stays down, whatever the walk sets.
        k.setDown(down || Compat.held(mc, k));
    }

    private static void release(Minecraft mc) {
        // Acts only once after keys, returning each key to its physical state.
        if (!pressed) return;
        pressed = false;
        Options o = mc.options;
        for (KeyMapping k : new KeyMapping[]{o.keyUp, o.keyDown, o.keyLeft, o.keyRight, o.keySprint, o.keyJump, o.keyShift}) set(mc, k, false);
    }

    /** A physical movement key pressed during the walk. */
    private static boolean tookOver(Minecraft mc) {
        Options o = mc.options;
        // Only the movement keys and jump count; holding sprint or shift does not end the walk.
        for (KeyMapping k : new KeyMapping[]{o.keyUp, o.keyDown, o.keyLeft, o.keyRight, o.keyJump})
            if (Compat.held(mc, k)) return true;
        return false;
    }

    /** Puts the body on the route: sets {@link #here} (arc length) and {@link #seg}; returns the distance off it. */
    private static double locate(Route r, double px, double pz) {
        double bestD = Double.MAX_VALUE;
        // Only segments from two behind seg to twelve ahead are tried, and the 1e-9 margin keeps
        // the earlier segment on a tie.
        int from = Math.max(0, seg - 2), to = Math.min(r.n - 2, seg + 12);
        // A single-point route puts the body at arc 0 and returns its distance to that point.
        if (r.n < 2) { here = 0; return Math.hypot(r.x[0] - px, r.z[0] - pz); }
        for (int i = from; i <= to; i++) {
            double lx = r.x[i + 1] - r.x[i], lz = r.z[i + 1] - r.z[i], len2 = lx * lx + lz * lz;
            // t is the body's projection onto the segment, clamped to its ends; a zero-length
            // segment projects to its start.
            double t = len2 < 1e-9 ? 0 : Math.max(0, Math.min(1, ((px - r.x[i]) * lx + (pz - r.z[i]) * lz) / len2));
            double d = Math.hypot(px - r.x[i] - lx * t, pz - r.z[i] - lz * t);
            if (d < bestD - 1e-9) { bestD = d; seg = i; here = arc[i] + t * Math.sqrt(len2); }
        }
        return bestD;
    }

    /** The route's point at arc length s. */
    private static double[] pointAt(Route r, double s) {
        int i = seg;
        while (i + 2 < r.n && arc[i + 1] < s) i++;
        double len = arc[Math.min(i + 1, r.n - 1)] - arc[i];
        double t = len < 1e-9 ? 0 : Math.min(1, (s - arc[i]) / len);
        int j = Math.min(i + 1, r.n - 1);
        return new double[]{r.x[i] + (r.x[j] - r.x[i]) * t, r.y[i] + (r.y[j] - r.y[i]) * t, r.z[i] + (r.z[j] - r.z[i]) * t};
    }

    /**
     * A closed wooden door on the next opening move: opened with the use action once the eye is in
     * reach. True while the body should wait for it.
     */
    private static boolean doorShut(Minecraft mc, LocalPlayer p, Route r) {
        // Looks at OPEN moves whose segment starts within 2 blocks ahead. It tests both that node
        // and the one before it, at the node's floor height and one block up.
        for (int i = 1; i < r.n && arc[i - 1] <= here + 2; i++) {
            if (r.move[i] != Route.OPEN || arc[i] < here) continue;
            for (int k = i - 1; k <= i; k++)
                for (int dy = 0; dy <= 1; dy++) {
                    BlockPos pos = new BlockPos(Mth.floor(r.x[k]), Mth.floor(r.y[i] + 0.01) + dy, Mth.floor(r.z[k]));
                    BlockState s = mc.level.getBlockState(pos);
                    if (!(s.getBlock() instanceof DoorBlock) || s.getValue(DoorBlock.OPEN)) continue;
                    // A shut door beyond the eye's 3.5-block reach returns false, so the body
                    // keeps walking up to it.
                    if (p.getEyePosition().distanceTo(Vec3.atCenterOf(pos)) > 3.5) return false;
                    // The use action repeats at most once every 11 ticks while the door stays
                    // shut, and returning true holds the body still meanwhile.
                    if (tick - doorTick > 10 && mc.gameMode != null) {
                        doorTick = tick;
                        mc.gameMode.useItemOn(p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
                    }
                    return true;
                }
        }
        return false;
    }

    /** Whether a column of the path ahead (all of a direct plan's line) changed since the plan was taken (checked each second). */
    private static boolean changed() {
        // Runs once every 20 ticks, which is one second at the game's 20 ticks per second.
        if (tick % 20 != 0) return false;
        // A non-direct plan is checked from index (int) at onward; a direct plan's whole line is
        // always checked.
        for (int i = plan.direct ? 0 : Math.max(0, (int) at); i < watch.length; i++)
            if (WalkTable.columnStamp(View.nodeX(watch[i]), View.nodeZ(watch[i])) != stamps[i]) return true;
        return false;
    }

    /** The columns on the line between two nodes' centres, as nodes, sampled each quarter block (with repeats). */
    private static long[] line(long a, long b) {
        int ax = View.nodeX(a), az = View.nodeZ(a), bx = View.nodeX(b), bz = View.nodeZ(b);
        // Four samples per block plus one: nodes (0,0) and (3,4) are 5 apart, giving 21 samples at
        // t steps of 0.05, taken through the cells' centres.
        long[] l = new long[(int) Math.ceil(Math.hypot(bx - ax, bz - az) * 4) + 1];
        for (int i = 0; i < l.length; i++) {
            double t = l.length < 2 ? 0 : (double) i / (l.length - 1);
            l[i] = View.node((int) Math.floor(ax + 0.5 + (bx - ax) * t), (int) Math.floor(az + 0.5 + (bz - az) * t), 0);
        }
        return l;
    }

    /** Distance and time left, from the plan's time profile. */
    private static void readouts(LocalPlayer p) {
        TimeProfile tp = plan.profile;
        at = tp.locate(p.getX(), p.getZ(), at);
        // The distance left is the profile's blocks beyond and after it, plus the stretch from the
        // body to the next profile point and along the rest. Outside the profile, it is the
        // straight line to the profile's last point.
        double d = tp.beyondBlocks + tp.afterBlocks;
        int k = (int) Math.floor(at);
        if (k >= 0 && k < tp.n - 1) {
            d += Math.hypot(tp.x[k + 1] - p.getX(), tp.z[k + 1] - p.getZ());
            for (int i = k + 1; i < tp.n - 1; i++) d += Math.hypot(tp.x[i + 1] - tp.x[i], tp.z[i + 1] - tp.z[i]);
        } else if (tp.n > 0) d += Math.hypot(tp.x[tp.n - 1] - p.getX(), tp.z[tp.n - 1] - p.getZ());
        left = d;
        // The ticks left on the profile plus beyondBlocks at lineRate, divided by 20 ticks per
        // second.
        eta = (tp.ticksLeft(at) + tp.beyondBlocks * tp.lineRate) / 20;
    }
}
