package ai.rrw.kine.walk;

import ai.rrw.kine.Settings;
import ai.rrw.kine.combat.AutoEat;
import ai.rrw.kine.combat.BowAura;
import ai.rrw.kine.combat.KillAura;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.mixin.GameModeAccessor;
import ai.rrw.kine.util.Hotbar;
import ai.rrw.kine.util.InventoryClicks;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Mines the break run of the current {@link Planner.Plan}: each step's cells are re-derived from the
 * live world through {@link Breaks}, mined one at a time with the tool {@link Miner} picks, and the body
 * is walked onto the next node when the run chains on.
 *
 * <p>A step gives up when it makes no progress in {@link #STALL} ticks, when its cells keep coming back
 * after {@link #RECHECKS} re-evaluations, when the target is out of reach, when no tool may break it, or
 * when the kill aura, auto eat or the bow aura hold the hand for longer than {@link #YIELD_MAX} ticks.
 */
public final class Breaker {

    private Breaker() {}

    /** Ticks without mining progress before the leg gives up. */
    static final int STALL = 60;
    /** Field re-evaluations before a still-standing field gives up the leg. */
    static final int RECHECKS = 8;
    /** Horizontal offset from the node centre beyond which an upward step centres the body first. */
    static final double DIG_CENTRE = 0.15;
    /** Reach to a cell centre; the check allows half a block more. */
    static final double REACH = 4.0;
    /** Ticks the leg waits for the kill aura, auto eat or the bow aura before giving up. */
    static final int YIELD_MAX = 300;

    /** The leg is being mined. */
    private static boolean active = false;
    /** The plan id the mining answers. */
    private static long planId = -1;
    /** The plan id a finished or given-up leg answers, so that the same plan is not started again. */
    private static long donePlanId = -1;
    /** The {@link Breaks} kind of the step, its start node and its direction. */
    private static int kind, fx, fy, fz, dx, dz;
    /** The edge key of the current step ({@link Loose#edge}). */
    private static long moveKey = 0;
    /** The cells the current step must clear. */
    private static long[] cells = new long[0];
    /** The cell being mined, or null between cells. */
    private static BlockPos target = null;
    /** Update counter, ticks without progress, field re-evaluations and blocks broken in the run. */
    private static int tick = 0, stall = 0, rechecks = 0, blocksBroken = 0;
    /** Ticks the run has been active, the tick the target was taken, and ticks spent yielding. */
    private static int runTicks = 0, targetTick = 0, yielded = 0;
    /** Whether the current yield has already been handled. */
    private static boolean auraGiven = false;
    /** The destroy progress last seen on the target. */
    private static float lastProgress = 0;
    /** Whether {@link #holdAttack} keeps the attack key down this tick, and the tick that decision was made in. */
    private static boolean hold = false;
    private static int holdTick = -1;
    /** The hotbar slot the leg wants under the hand, -1 while the held one already is the tool. */
    private static int wantSlot = -1;
    /** The main-inventory slot a pull was requested for, -1 when none is pending, and the stack pulled out. */
    private static int pullFrom = -1;
    /**
     * The stack seen at request time, so afterOpen swaps only when the slot still holds the same
     * stack.
     */
    private static ItemStack pullStack = ItemStack.EMPTY;
    /** The selected slot before this mod first changed it, put back on finish. */
    private static int restoreSlot = -1;
    /** The tool the cell is mined with, for the status line. */
    private static String toolName = "";

    /** Why the last leg gave up, and its edge key. */
    private static String lastWhy = "";
    /**
     * 0 doubles as none, so takeGivenUp returns 0 when no leg has given up.
     */
    private static long gaveUp = 0;

    /** A leg finished; taken once by {@link #takeDone}. */
    private static boolean done = false;

    /** The yaw the body is turned toward while centring or stepping, or null. */
    private static float[] centre = null;

    /** The break run being worked, and the index of the current step in it. */
    private static Planner.BreakRun run = null;
    private static int runIndex = 0;

    /** Whether a finished step starts the next step of the run without waiting for a new plan. */
    static final boolean CHAIN = !"0".equals(System.getenv("KINE_BREAK_CHAIN"));
    /** The point the body is walked to after a step, NaN when there is none. */
    private static double stepX = Double.NaN, stepZ = Double.NaN, stepY = Double.NaN;
    /** The leg has finished and is waiting for the next plan, until {@link #awaitUntil}. */
    private static boolean awaiting = false;
    private static int awaitUntil = 0;
    /** Ticks a finished leg waits for the next plan. */
    static final int AWAIT_TICKS = 40;
    /** How close, horizontally, the body must be to the step point to count as arrived. */
    static final double STEP_NEAR = 0.25;

    /** Public counters. */
    public static int movesBroken = 0, movesGivenUp = 0, cellsBroken = 0, yieldTicks = 0;

    public static boolean active() { return active; }

    /** Whether a finished leg is waiting for the next plan. */
    static boolean awaitingPlan() { return active && awaiting; }

    /** Drop the leg's state; the slot to restore is kept. */
    public static void reset() {
        active = false;
        planId = -1;
        cells = new long[0];
        target = null;
        rechecks = stall = 0;
        hold = false;
        wantSlot = -1;
        pullFrom = -1;
        pullStack = ItemStack.EMPTY;
        centre = null;
        done = false;
        stepX = stepZ = stepY = Double.NaN;
        awaiting = false;
        yielded = 0;
        auraGiven = false;
        run = null;
        runIndex = 0;
    }

    /** Stop the mining, logging why when a leg was active, and put back the slot this mod changed. */
    static void finish(Minecraft mc) {
        // Logged before reset because reset clears active.
        if (active) BreakLog.event("stopped: the walk " + (Walk.active() ? "planned again" : "ended"));
        reset();
        LocalPlayer p = mc.player;
        // restoreSlot is kept when there is no player, so a later finish can still put the slot
        // back.
        if (restoreSlot >= 0 && p != null) {
            if (Compat.selectedSlot(p.getInventory()) != restoreSlot) Compat.setSelectedSlot(p.getInventory(), restoreSlot);
            restoreSlot = -1;
        }
    }

    /** The edge key the last leg gave up on, once; 0 when none. */
    static long takeGivenUp() {
        long m = gaveUp;
        gaveUp = 0;
        return m;
    }

    /** Whether a leg finished, once. */
    static boolean takeDone() {
        boolean d = done;
        done = false;
        return d;
    }

    /** Why the last leg gave up, or "". */
    static String lastWhy() { return lastWhy; }

    /** Whether the kill aura, auto eat or the bow aura owns the hand. */
    static boolean yielding() {
        return KillAura.fighting() || AutoEat.busy() || BowAura.busy();
    }

    /** The game modes a break plan may be worked in. */
    static boolean allowed(Minecraft mc) {
        if (mc.gameMode == null) return false;
        GameType m = mc.gameMode.getPlayerMode();
        return m == GameType.SURVIVAL || m == GameType.CREATIVE;
    }

    /** Follow the plan's break run for one tick, starting, continuing or stopping the leg. */
    static void update(Minecraft mc, LocalPlayer p, Planner.Plan plan) {
        tick++;
        if (!Settings.walkBreak
                || plan == null || plan.direct || plan.breaks == null || plan.breaks.n == 0
                || mc.level == null || !allowed(mc)) {
            if (active) finish(mc);
            else if (restoreSlot >= 0) finish(mc); // put back the slot a finished leg changed
            return;
        }
        if (awaiting) {
            // a finished leg waits for the next plan, for at most AWAIT_TICKS
            if (planId != plan.id || tick > awaitUntil) {
                BreakLog.event(planId != plan.id ? "the next plan came" : "no next plan in 40 ticks");
                reset();
            }
        }
        // Checked again because the reset above clears awaiting; the tick then falls through with
        // the leg inactive, and a timed-out plan is still stopped by the donePlanId check.
        if (awaiting) return;
        // The new plan takes over only when its first edge is the step being mined; runIndex 0
        // then maps the current step onto the new run's first step.
        if (planId != plan.id && active) {
            // a new plan is followed only when it starts with the step being mined
            if (Loose.edge(plan.breaks.from[0], plan.breaks.to[0]) == moveKey) {
                planId = plan.id;
                Breaker.run = plan.breaks;
                runIndex = 0;
            } else reset();
        }
        if (!active) {
            // donePlanId is set on finishing and on giving up, and reset keeps it, so neither kind
            // of plan is started again.
            if (plan.id == donePlanId) return; // this plan was worked already
            // start only while standing on the ground at the run's first node
            long from = plan.breaks.from[0];
            int x = View.nodeX(from), z = View.nodeZ(from);
            // The run's start height is the last point of the planned path, or the body's own
            // height when the path is empty.
            double h = plan.result.pathY.length > 0 ? plan.result.pathY[plan.result.pathY.length - 1] : p.getY();
            if (Math.abs(p.getX() - (x + 0.5)) > 0.8 || Math.abs(p.getZ() - (z + 0.5)) > 0.8
                    || Math.abs(p.getY() - h) > 0.6 || !p.onGround()) return;
            begin(mc, p, plan, x, (int) Math.round(h), z);
            // begin fails through recheck, which has already given the leg up and reset it.
            if (!active) return; // the step was not safe or not breakable now
        }
        runTicks++;
        step(mc, p);
    }

    /** Begin a leg at the run's first step. */
    private static void begin(Minecraft mc, LocalPlayer p, Planner.Plan plan, int x, int y, int z) {
        planId = plan.id;
        run = plan.breaks;
        runTicks = 0;
        blocksBroken = 0;
        active = true;
        startStep(mc, p, 0, x, y, z, "start");
    }

    /** Read the cells a step of the run answers, and start mining them. */
    private static void startStep(Minecraft mc, LocalPlayer p, int i, int x, int y, int z, String when) {
        runIndex = i;
        lastWalkTicks = 0;
        kind = run.kind(i);
        int[] d = run.dir(i);
        dx = d[0];
        dz = d[1];
        fx = x;
        fy = y;
        fz = z;
        moveKey = Loose.edge(run.from[i], run.to[i]);
        yielded = 0;
        rechecks = 0;
        stall = 0;
        auraGiven = false;
        lastProgress = 0;
        target = null;
        // Only a later step may be walked without a recheck; the first step always re-derives its
        // cells.
        if (i > 0 && run.cells[i].length == 0) {
            // a later step with nothing to break is only walked
            cells = new long[0];
            BreakLog.event(String.format(Locale.ROOT,
                "%s walk from %d %d %d toward %d %d onto the floor there (step %d of %d)",
                when, fx, fy, fz, dx, dz, i + 1, run.n));
            return;
        }
        if (!recheck(mc, p, when)) return;
        BreakLog.event(String.format(Locale.ROOT,
            "%s %s from %d %d %d toward %d %d: %d to break (%s), planned %.1f ticks (step %d of %d)",
            when, Breaks.NAMES[kind], fx, fy, fz, dx, dz, cells.length, cellList(),
            run.cost[i], i + 1, run.n));
    }

    /**
     * Re-derive the step's cells from the live world. Returns false, having given up the leg, when
     * the step is not safe or not breakable now.
     */
    private static boolean recheck(Minecraft mc, LocalPlayer p, String when) {
        Breaks live = new Breaks(new LiveLayer(mc.level), GameMiner.of(p, Settings.walkBreakAutoTool), Walk.costs());
        double c = live.move(kind, fx, fy, fz, dx, dz);
        if (Double.isNaN(c)) {
            giveUp("not safe or not breakable now (" + when + ")");
            return false;
        }
        cells = live.cells.toLongArray();
        return true;
    }

    /** Give up the leg, remembering its edge and plan so the same plan is not started again. */
    private static void giveUp(String why) {
        BreakLog.event("given up: " + why);
        lastWhy = why;
        gaveUp = moveKey;
        movesGivenUp++;
        donePlanId = planId;
        reset();
    }

    private static void step(Minecraft mc, LocalPlayer p) {
        // the cell being mined, read live
        if (target != null && BlockFacts.of(mc.level.getBlockState(target)).clear()) {
            blocksBroken++;
            cellsBroken++;
            BreakLog.event("broke " + target.getX() + " " + target.getY() + " " + target.getZ()
                + " after " + (runTicks - targetTick) + " ticks on it");
            target = null;
        }
        // the next standing cell, in the order the cells were listed
        BlockPos next = target;
        if (next == null) {
            for (long k : cells) {
                BlockPos pos = new BlockPos(Breaks.cellX(k), Breaks.cellY(k), Breaks.cellZ(k));
                if (!BlockFacts.of(mc.level.getBlockState(pos)).clear()) {
                    next = pos;
                    break;
                }
            }
        }
        if (next == null) {
            boolean walked = run != null && run.cells[runIndex].length == 0;
            // every known cell is clear: re-derive the field in case more must come down
            if (!walked && rechecks++ >= RECHECKS) { giveUp("blocks kept coming down"); return; }
            boolean more = false;
            // Steps up and walked-only steps are never re-derived here; all clear means done for
            // them.
            if (kind != Breaks.UP && !walked) {
                Breaks live = new Breaks(new LiveLayer(mc.level),
                    GameMiner.of(p, Settings.walkBreakAutoTool), Walk.costs());
                double c = live.move(kind, fx, fy, fz, dx, dz);
                // When the re-derived move is NaN or lists no cells, the old cells and more =
                // false stand, so the step counts as done.
                if (!Double.isNaN(c) && !live.cells.isEmpty()) {
                    cells = live.cells.toLongArray();
                    more = !allClear(mc);
                }
            }
            // The last walked step walks for at most LAST_WALK_TICKS ticks; after that it counts
            // as done even when the body has not arrived.
            if (!more && walked && runIndex + 1 >= run.n && lastWalkTicks < LAST_WALK_TICKS) {
                // the last step is only walked: walk onto the run's end node, for a limited number of ticks
                lastWalkTicks++;
                long t = run.to[runIndex];
                stepX = View.nodeX(t) + 0.5;
                stepZ = View.nodeZ(t) + 0.5;
                stepY = run.toY[runIndex];
                stepMovement(p);
                // stepMovement clears stepX on arrival, so a NaN here means the body stands on the
                // end node.
                if (!Double.isNaN(stepX)) return;
            }
            if (!more) {
                // the step is done; with CHAIN the next step of the run starts right away
                BreakLog.event(String.format(Locale.ROOT, "done %s: %d blocks in %d ticks",
                    Breaks.NAMES[kind], blocksBroken, runTicks));
                movesBroken++;
                // The step point is set to this step's end, and stepMovement walks the body there
                // while the next step's cells are mined.
                if (CHAIN && run != null && runIndex + 1 < run.n) {
                    long t = run.to[runIndex];
                    stepX = View.nodeX(t) + 0.5;
                    stepZ = View.nodeZ(t) + 0.5;
                    stepY = run.toY[runIndex];
                    int i = runIndex + 1;
                    startStep(mc, p, i, View.nodeX(run.from[i]), (int) Math.round(run.fromY[i]),
                        View.nodeZ(run.from[i]), "next");
                    return;
                }
                // the run is done: wait for the next plan rather than working this one again
                donePlanId = planId;
                done = true;
                awaiting = true;
                awaitUntil = tick + AWAIT_TICKS;
                target = null;
                cells = new long[0];
                centre = null;
                stepX = stepZ = stepY = Double.NaN;
                hold = false;
            }
            return;
        }
        // A new target restarts the stall count and the progress baseline.
        if (target == null || !target.equals(next)) {
            target = next;
            targetTick = runTicks;
            stall = 0;
            lastProgress = 0;
        }
        // reach, from the eye to the cell's centre
        Vec3 eye = p.getEyePosition();
        // The eye may be up to 4.5 blocks from the cell centre.
        if (eye.distanceTo(Vec3.atCenterOf(target)) > REACH + 0.5) {
            giveUp("out of reach");
            return;
        }
        // stepMovement clears centre every tick, so a step point, when set, wins over the centring
        // below.
        stepMovement(p);
        // for a step up, turn toward the node centre while the body is off it
        if (centre == null && kind == Breaks.UP) {
            double ox = fx + 0.5 - p.getX();
            double oz = fz + 0.5 - p.getZ();
            // Beyond 0.15 blocks off the node centre on either axis the body is turned back toward
            // it.
            if (Math.abs(ox) > DIG_CENTRE || Math.abs(oz) > DIG_CENTRE) {
                // This is the game's yaw convention: an offset of +1 along x gives atan2(-1, 0) =
                // -90 degrees, facing east.
                centre = new float[]{(float) Math.toDegrees(Math.atan2(-ox, oz))};
            }
        }
        // another feature owns the hand: no tool work, and give up once the wait grows too long
        if (yielding()) {
            // Waiting resets the stall count, so ticks spent yielding never count as lack of
            // progress.
            wantSlot = -1;
            stall = 0;
            lastProgress = 0;
            yieldTicks++;
            // The pre-increment gives up on the 301st tick of one continuous yield; yielded
            // restarts at 0 once the hand is free.
            if (++yielded > YIELD_MAX) giveUp("waited " + YIELD_MAX + " ticks for the kill aura, auto eat or the bow aura");
            return;
        }
        if (yielded > 0) BreakLog.event("on again after " + yielded + " ticks waiting for the kill aura, auto eat or the bow aura");
        yielded = 0;
        auraGiven = false; // a later yield may hand the slot back again
        chooseTool(mc, p);
        if (!active) return;
        float prog = progress(mc);
        // progress reads 0 while the game is not destroying this exact target, so such ticks count
        // toward the stall.
        if (prog > lastProgress + 1.0e-6f) stall = 0;
        else if (++stall > STALL) { giveUp("no progress on " + name(mc, target) + " in " + STALL + " ticks"); return; }
        lastProgress = prog;
    }

    /** Whether every cell of the current field is clear. */
    private static boolean allClear(Minecraft mc) {
        for (long k : cells) {
            if (!BlockFacts.of(mc.level.getBlockState(new BlockPos(Breaks.cellX(k), Breaks.cellY(k), Breaks.cellZ(k)))).clear()) return false;
        }
        return true;
    }

    /** Pick the tool for the target, and select it from the hotbar or request a pull from the inventory. */
    private static void chooseTool(Minecraft mc, LocalPlayer p) {
        wantSlot = -1;
        BreakFacts f = BlockFacts.of(mc.level.getBlockState(target));
        // the miner judges speed from whether the player is on the ground and under water
        GameMiner m = GameMiner.of(p, Settings.walkBreakAutoTool, p.onGround(), p.isEyeInFluid(FluidTags.WATER));
        Miner.Tool t = m.tool(f);
        if (t == null) {
            giveUp("no tool may break " + f.name + " now");
            return;
        }
        // toolName is kept even when the auto tool is off, for the status line.
        toolName = t.name();
        if (!Settings.walkBreakAutoTool) return; // the held item is used as it is
        int sel = Compat.selectedSlot(p.getInventory());
        if (t.slot() == sel) return;
        // Only the first change of slot is remembered, so finish goes back to the slot held before
        // the mod touched it.
        if (restoreSlot < 0) restoreSlot = sel;
        if (t.slot() < 9) {
            // a hotbar tool is selected before the keybinds run
            wantSlot = t.slot();
            return;
        }
        // the tool is in the main inventory: open it and swap the tool into the hotbar
        if (pullFrom < 0 && InventoryClicks.available(mc, p)) {
            pullFrom = t.slot();
            pullStack = Compat.mainItems(p.getInventory()).get(t.slot());
            InventoryClicks.requestOpen();
            BreakLog.event("bringing " + t.name() + " from the inventory (slot " + t.slot() + ")");
        }
    }

    /** The inventory opened: swap the pulled tool into the hotbar when the slot still holds it, then close. */
    static void afterOpen(Minecraft mc, LocalPlayer p) {
        if (pullFrom < 0 || !InventoryClicks.isOpenTick()) return;
        int from = pullFrom;
        ItemStack want = pullStack;
        // The pull is dropped before the checks, so a refused claim or a changed slot leaves
        // chooseTool to request it again on a later tick.
        pullFrom = -1;
        pullStack = ItemStack.EMPTY;
        if (mc.gameMode == null || !InventoryClicks.available(mc, p) || !InventoryClicks.claimBatch()) return;
        AbstractContainerMenu menu = p.inventoryMenu;
        int to = -1;
        // The inventory index is used as the menu slot index; in the player's inventory menu,
        // slots 9 to 35 share the main inventory's numbering.
        if (!want.isEmpty() && ItemStack.matches(menu.getSlot(from).getItem(), want)) {
            to = Hotbar.slotToDisplace(Compat.mainItems(p.getInventory())::get);
            mc.gameMode.handleContainerInput(menu.containerId, from, to, ContainerInput.SWAP, p);
        }
        InventoryClicks.closeAsVanilla(mc, p);
        // The slot is selected only when the swap was sent, and only at the next beforeKeybinds.
        if (to >= 0) wantSlot = to;
    }

    /**
     * The yaw and pitch to aim at the target, or null when there is no target. The aim goes to a
     * point just inside a clear face of the block, the one the eye faces most; when no face is clear
     * it goes to the face on the eye's dominant axis.
     */
    static float[] aim(LocalPlayer p, float viewPitch) {
        if (target == null) return null;
        Vec3 eye = p.getEyePosition();
        double cx = target.getX() + 0.5, cy = target.getY() + 0.5, cz = target.getZ() + 0.5;
        double tx = cx, ty = cy, tz = cz;
        // Starting at 0 admits only faces whose outward normal points toward the eye.
        double best = 0;
        boolean found = false;
        Level level = Compat.level(p);
        for (Direction d : Direction.values()) {
            BlockPos n = target.relative(d);
            if (!BlockFacts.of(level.getBlockState(n)).clear()) continue;
            // 0.45 puts the aim point just inside the face rather than on its boundary.
            double fx = cx + d.getStepX() * 0.45, fy = cy + d.getStepY() * 0.45, fz = cz + d.getStepZ() * 0.45;
            double vx = eye.x - fx, vy = eye.y - fy, vz = eye.z - fz;
            double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // how directly the face points at the eye
            double facing = len < 1e-9 ? 0 : (d.getStepX() * vx + d.getStepY() * vy + d.getStepZ() * vz) / len;
            if (facing > best) { best = facing; tx = fx; ty = fy; tz = fz; found = true; }
        }
        if (!found) {
            // no clear face toward the eye: aim at the face on the axis the eye is farthest along
            double ex = eye.x - cx, ey = eye.y - cy, ez = eye.z - cz;
            double ax = Math.abs(ex), ay = Math.abs(ey), az = Math.abs(ez);
            // Ties go to the vertical axis, then to x.
            if (ay >= ax && ay >= az) ty += Math.signum(ey) * 0.45;
            else if (ax >= az) tx += Math.signum(ex) * 0.45;
            else tz += Math.signum(ez) * 0.45;
        }
        double dxx = tx - eye.x, dyy = ty - eye.y, dzz = tz - eye.z;
        float yaw = (float) Math.toDegrees(Math.atan2(-dxx, dzz));
        // The pitch is negated because the game's pitch is positive looking down.
        float pitch = (float) -Math.toDegrees(Math.atan2(dyy, Math.hypot(dxx, dzz)));
        return new float[]{yaw, pitch};
    }

    /** The yaw the body is turned toward while centring or stepping, or null. */
    static float[] centre() { return active ? centre : null; }

    /** Ticks spent walking onto the node the run ends on. */
    private static int lastWalkTicks = 0;
    static final int LAST_WALK_TICKS = 40;

    /**
     * Walk the body toward the step point: set the yaw to walk on and whether to jump, or clear the
     * step point once the body stands on it.
     */
    private static void stepMovement(LocalPlayer p) {
        centre = null;
        stepJump = false;
        if (Double.isNaN(stepX)) return;
        double ox = stepX - p.getX(), oz = stepZ - p.getZ();
        // Arrival needs the body within STEP_NEAR on both axes, on the ground, and within 0.6
        // blocks of the step height.
        if (Math.abs(ox) <= STEP_NEAR && Math.abs(oz) <= STEP_NEAR && p.onGround()
                && Math.abs(p.getY() - stepY) < 0.6) {
            stepX = stepZ = stepY = Double.NaN;
            return;
        }
        centre = new float[]{(float) Math.toDegrees(Math.atan2(-ox, oz))};
        // jump while the step point lies more than half a block up
        stepJump = stepY > p.getY() + 0.5 && p.onGround();
    }

    /** Whether the step point lies above the body, so the jump is held. */
    private static boolean stepJump = false;

    static boolean stepJump() { return active && stepJump; }

    static boolean stepping() { return active && !Double.isNaN(stepX); }

    /** Before the keybinds run: select the wanted slot and decide whether the attack key is held this tick. */
    public static void beforeKeybinds(Minecraft mc) {
        hold = false;
        LocalPlayer p = mc.player;
        if (!active || target == null || p == null || mc.gameMode == null || Compat.screen(mc) != null) return;
        if (yielding()) {
            // once per yield, hand the kill aura back the slot this mod changed
            if (!auraGiven && KillAura.fighting()) {
                // The slot goes back only when the kill aura does not pick its own weapon and no
                // pull is pending, so a swap in flight is not disturbed.
                if (!Settings.autoWeapon && restoreSlot >= 0 && pullFrom < 0
                        && Compat.selectedSlot(p.getInventory()) != restoreSlot) {
                    Compat.setSelectedSlot(p.getInventory(), restoreSlot);
                    BreakLog.event("the kill aura fights: back to slot " + restoreSlot);
                }
            }
            // Set for any yield, including auto eat and the bow aura, so the slot is handed back
            // at most once per yield.
            auraGiven = true;
            return;
        }
        if (wantSlot >= 0 && wantSlot < 9) {
            if (Compat.selectedSlot(p.getInventory()) != wantSlot) Compat.setSelectedSlot(p.getInventory(), wantSlot);
            wantSlot = -1;
        }
        // no swing while a tool is being pulled from the inventory
        if (pullFrom >= 0) return;
        // no swing while centring the body
        if (centre != null && Double.isNaN(stepX)) return;
        if (mc.missTime > 0) return;
        // An airborne body never swings, except in a step up.
        if (!p.onGround() && kind != Breaks.UP) return;
        Compat.pick(mc, 1f);
        HitResult h = mc.hitResult;
        if (!(h instanceof BlockHitResult b) || h.getType() != HitResult.Type.BLOCK) return;
        BlockPos hit = b.getBlockPos();
        // A block the crosshair lands on becomes the target only when it is listed for this step
        // and still standing; any other hit leaves the key up.
        if (!hit.equals(target)) {
            // the crosshair is on another block: take it as the target only when it is a standing cell of this step
            boolean ours = false;
            for (long k : cells) {
                if (Breaks.cellX(k) == hit.getX() && Breaks.cellY(k) == hit.getY() && Breaks.cellZ(k) == hit.getZ()) {
                    ours = true;
                }
            }
            if (!ours || BlockFacts.of(mc.level.getBlockState(hit)).clear()) return;
            target = hit.immutable();
            targetTick = runTicks;
            stall = 0;
            lastProgress = 0;
        }
        hold = true;
        holdTick = tick;
    }

    /** Whether the attack key counts as down: the real key, or the hold decided this tick. */
    public static boolean holdAttack(boolean down) {
        // The hold counts only in the tick it was decided in, so a decision from an earlier tick
        // never keeps the key down.
        return down || (hold && holdTick == tick);
    }

    static float progress(Minecraft mc) {
        if (mc.gameMode == null) return 0;
        GameModeAccessor a = (GameModeAccessor) mc.gameMode;
        return mc.gameMode.isDestroying() && target != null && target.equals(a.kine$destroyBlockPos())
            ? a.kine$destroyProgress() : 0;
    }

    private static String name(Minecraft mc, BlockPos pos) {
        return BlockFacts.of(mc.level.getBlockState(pos)).name;
    }

    private static String cellList() {
        StringBuilder sb = new StringBuilder();
        for (long k : cells) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(Breaks.cellX(k)).append(' ').append(Breaks.cellY(k)).append(' ').append(Breaks.cellZ(k));
        }
        return sb.toString();
    }

    /** One status line, or null while the leg is not active. */
    static String state(Minecraft mc) {
        if (!active) return null;
        float prog = progress(mc);
        // -1 when there is no game mode.
        int delay = mc.gameMode == null ? -1 : ((GameModeAccessor) mc.gameMode).kine$destroyDelay();
        return String.format(Locale.ROOT, "%s block %s %s progress %.3f delay %d hold %b tool %s slot %d%s",
            Breaks.NAMES[kind],
            target == null ? "-" : target.getX() + " " + target.getY() + " " + target.getZ(),
            target == null ? "-" : name(mc, target), prog, delay, hold, toolName,
            mc.player == null ? -1 : Compat.selectedSlot(mc.player.getInventory()),
            (centre != null ? " centring" : "") + (yielded > 0 ? " waiting " + yielded : ""));
    }
}
