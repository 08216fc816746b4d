/*
 * Decides, on each client tick, whether the next jump on the walked route is flown by a receding
 * search instead of by route steering, and if so returns that tick's yaw and keys. Its static
 * fields carry a stretch from one tick to the next: the route, the jump index, the last plan for
 * warm starts, the take-off height and the free-target memory. drop() clears these whenever the
 * stretch ends or fails. steer must be called on every steering tick so that tick, groundY and the
 * free memory stay current, and refused(i) lets the walk hold back at a gap the last search
 * refused.
 */
package ai.rrw.kine.walk;

import ai.rrw.kine.Settings;
import ai.rrw.kine.move.GroundPhysics;
import ai.rrw.kine.move.MoveState;
import ai.rrw.kine.move.WorldSnapshot;
import ai.rrw.kine.search.EffortTuner;
import ai.rrw.kine.search.RecedingSearch;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Layer 2 in the game: while a walk comes to a jump on its route (a step up, or with parkour a gap),
 * each tick a receding search over the body's own physics plans the look and the keys a short
 * horizon ahead, warm-started from the last plan, and the walk sends the first tick of it. The
 * stretch runs from the body to the jump's landing; layer 2 lets go once the body is held there, or
 * when no plan gets there (a gap it refuses is then not leapt: the walk holds back at its edge, and the
 * next tick searches again). Runs on the client thread.
 */
final class Layer2 {
    private Layer2() {}

    /** Blocks ahead along the route at which a jump is taken up. */
    static final double AHEAD = 6.0;
    /** The block grid around the body: radius, depth and height. */
    static final int GRID_R = 7, GRID_DOWN = 6, GRID_UP = 4;
    /** Search time a tick, nanoseconds: 10 ms, or the milliseconds KINE_LAYER2_MS gives (0 leaves no search, so each jump is refused). */
    static final long BUDGET = (System.getenv("KINE_LAYER2_MS") == null ? 10 : Long.parseLong(System.getenv("KINE_LAYER2_MS"))) * 1_000_000L;
    /** Search time for a search the budget cut short, taken again at the narrowest beam: twenty budgets. */
    static final long SHORT_BUDGET = 20 * BUDGET;
    /** A best plan this far above the root's estimate gets nowhere. */
    static final double NO_WAY = 500;
    /** With free jumps, how far ahead on the stretch the search may aim straight at the landing. */
    static final double FREE_RANGE = 5.0;

    /** A tick of layer 2's control: the yaw to look at, and the keys as {@link MoveState} bits. */
    record Move(float yaw, int keys) {}

    /**
     * One tuner, shared by every walk: the effort it learns carries over between stretches and
     * routes.
     */
    private static final EffortTuner TUNER = new EffortTuner(startEffort(), 2, 8, 1, 1);
    private static Route route;
    /** The route index of the jump being flown, and of one the last search refused; -1 for none. */
    private static int jump = -1, refused = -1;
    /**
     * Counts steer calls; it serves as the search seed, the free memory's clock and the view's
     * frame schedule.
     */
    private static int tick;
    /**
     * The last accepted plan, passed back in to warm-start the next tick's search; null after
     * drop().
     */
    private static int[] prev;
    /**
     * The height the body last stood at, kept while airborne; NaN until the first tick of a
     * stretch.
     */
    private static double groundY = Double.NaN;
    private static RunModel.FreeMemory memory;
    private static Layer2View.Frame frame;

    /** A fresh effort (callers change it): a short beam, 5 blocks of 3 ticks, one draw, 10 ms. */
    static RecedingSearch.Effort startEffort() {
        RecedingSearch.Effort e = new RecedingSearch.Effort();
        e.beam = 6;
        e.depth = 5;
        e.hold = 3;
        e.draws = 1;
        e.budgetNanos = BUDGET;
        return e;
    }

    /** The latest recorded frame of candidate runs, or null. */
    static Layer2View.Frame frame() { return frame; }

    /**
     * One tick of a walk along route {@code r}: layer 2's move when it flies this stretch, else null
     * and the walk steers by the route. Call it each tick the walk steers (after the tick's movement,
     * so the move is sent on the next one), with the route of the plan being walked.
     */
    static Move steer(Minecraft mc, LocalPlayer p, Route r) {
        tick++;
        Layer2View.ensureRegistered();
        // Routes are compared by identity, so a replanned route forgets the refusal and the
        // stretch even when it matches the old one.
        if (r != route) {
            route = r;
            refused = -1;
            drop();
        }
        // Dropping here as well means that re-enabling layer 2 later starts from a clean stretch.
        if (!Settings.walkLayer2 || r == null || mc.level == null) {
            drop();
            return null;
        }
        MoveState s = WorldSnapshot.state(p);
        if (jump < 0) {
            // The jump is looked up over the whole route once, then kept for later ticks until
            // drop() clears it.
            jump = new Field(r, 0, r.n).jump(s.x, s.y, s.z, AHEAD);
            if (jump < 0) {
                drop();
                return null;
            }
        }
        // The field runs from the segment the body is on (looked for among indices up to the jump)
        // to one past the landing, so it ends at the jump.
        Field f = new Field(r, new Field(r, 0, jump + 1).segment(s.x, s.y, s.z), jump + 1);
        GroundPhysics phys = new GroundPhysics(WorldSnapshot.around(mc.level, p, GRID_R, GRID_DOWN, GRID_UP),
            WorldSnapshot.body(p));
        // The goal column is the floored x and z of the route node at the jump, and the current
        // pitch is kept as the view pitch.
        RunModel model = new RunModel(phys, f, (int) Math.floor(r.x[jump]), (int) Math.floor(r.z[jump]), p.getXRot(),
            Walk.costs().maxFall);
        model.parkour = Settings.walkParkour;
        model.goalY = r.y[jump];
        // Once the body is held on the landing, the stretch ends and null hands steering back to
        // the route.
        if (model.arrived(s)) {
            drop();
            return null;
        }
        if (Settings.walkParkour && Settings.walkFreeJumps) {
            double[] t = f.jumpAhead(s.x, s.y, s.z, FREE_RANGE);
            if (t != null) {
                model.targetX = t[0];
                model.targetY = t[1];
                model.targetZ = t[2];
                long key = RunModel.FreeMemory.key(t[0], t[1], t[2]);
                // The memory survives while the target stays in the same block; a target in a new
                // block gets fresh memory, so patience counts from then.
                if (memory == null || memory.target != key) memory = new RunModel.FreeMemory(key);
                model.freeMemory = memory;
                model.now = tick;
            }
        }
        // groundY follows the body while it is not airborne, so in the air it keeps the take-off
        // height that RunModel's fall test measures from.
        if (Double.isNaN(groundY) || !RunModel.airborne(phys, s)) groundY = s.y;
        RunWorld root = new RunWorld(s, p.getYRot(), p.getXRot());
        root.takeoffY = groundY;
        RecedingSearch<RunWorld> rs = new RecedingSearch<>(model);
        // The copy lets the retry below change beam and budget without touching the tuner's own
        // effort.
        RecedingSearch.Effort e = TUNER.effort().copy();
        Layer2View.Recorder rec = null;
        // A recorder is attached only on ticks the view wants a frame; it sees both searches if a
        // retry runs.
        if (Layer2View.frameDue(tick)) rs.observe(rec = new Layer2View.Recorder(e.hold));
        RecedingSearch.Result res = RunModel.plan(model, rs, root, prev, 1, e, tick);
        // The tuner is fed the first search's stats, never the retry's.
        TUNER.record(res.stats());
        if (res.stats().depthReached() < e.depth) {
            // the budget cut the search short of the landing (a cold start, a loaded machine): the narrowest beam, to full depth
            e.beam = 2;
            // With the default 10 ms budget this allows 200 ms.
            e.budgetNanos = SHORT_BUDGET;
            res = RunModel.plan(model, rs, root, prev, 1, e, tick);
        }
        if (rec != null) frame = rec.frame(model, root, res);
        // A plan that runs into a failure costs at least FAIL (1000), which is over NO_WAY (500)
        // above the estimate, so it is refused just like no plan at all.
        if (res.plan() == null || res.score() - model.estimate(root) >= NO_WAY) {
            refused = jump;
            drop();
            return null;
        }
        // A plan that gets there clears any refusal and is kept for the next tick's warm start.
        refused = -1;
        prev = res.plan();
        RunWorld next = root.copy();
        // The plan's first action is stepped on a copy of the root with hold 0, so the yaw is the
        // bearing plus its heading and the keys are already gated for jumps; the copy's sent yaw
        // and keys are what the walk sends.
        model.step(next, prev[0], 0, null);
        return new Move(next.sentYaw, next.lastKeys);
    }

    /** Whether layer 2 refused the jump that lands at route index {@code i}. */
    static boolean refused(int i) { return Settings.walkLayer2 && i == refused; }

    /** Lets go of the stretch being flown. */
    private static void drop() {
        // Route and refused are left as they are: only a new route or an accepted plan clears a
        // refusal.
        jump = -1;
        prev = null;
        groundY = Double.NaN;
        memory = null;
    }
}
