package ai.rrw.kine.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SplittableRandom;
import java.util.function.Consumer;

/** Receding-horizon beam planner over a stochastic Model. The plan is held for
 *  `hold` ticks per re-decision; the next plan's hold-sized blocks walk through
 *  the previous plan so the horizon slides without losing its shape. */
public final class RecedingSearch<W> {
    /** The effort knobs. Mutable so the caller can drive an auto-tuner. */
    public static final class Effort {
        public int beam = 6;
        public int depth = 5;            // hold-sized blocks
        public int hold = 4;             // ticks per re-decision
        public int draws = 3;            // rollouts per candidate
        public boolean worst = false;    // score by worst draw instead of mean
        public long budgetNanos = 15_000_000L;

        public Effort copy() {
            Effort e = new Effort();
            e.beam = beam; e.depth = depth; e.hold = hold; e.draws = draws;
            e.worst = worst; e.budgetNanos = budgetNanos;
            return e;
        }

        /**
         * In ticks, e.g. the defaults give 5 * 4 = 20.
         */
        public int horizon() { return depth * hold; }

        @Override public String toString() {
            return "beam " + beam + " depth " + depth + "x" + hold + " draws " + draws
                    + (worst ? " worst" : " mean");
        }
    }

    public record Stats(long nanos, int candidates, long ticks, int depthReached,
                        boolean timedOut, boolean keptPrevious) {}
    public record Result(int[] plan, double score, Stats stats) {}

    /** Optional viewer of the candidates of each depth expansion: every surviving
     *  child with its score, the depth reached and whether it stayed on the beam.
     *  Only called when an observer is registered. */
    public interface Observer {
        void candidate(int[] ticks, double score, int depth, boolean kept);
    }

    private final Model<W> model;
    private Observer observer;

    public RecedingSearch(Model<W> model) { this.model = model; }

    /** Register an observer of the beam candidates each depth expansion prunes. */
    public RecedingSearch<W> observe(Observer observer) {
        this.observer = observer;
        return this;
    }

    private final class Node {
        final int[] ticks;        // expanded plan, one action per tick
        final Object[] worlds;    // one continuation per draw
        final double[] cost;      // accumulated cost per draw
        double score;
        final boolean previous;   // came from the warm start, exempt from pruning
        Node(int[] ticks, Object[] worlds, double[] cost, boolean previous) {
            this.ticks = ticks;
            this.worlds = worlds;
            this.cost = cost;
            this.previous = previous;
        }
    }

    /** Runs the receding-horizon search from the root state and returns a full
     *  effort.horizon()-length, hold-quantised plan. Seeds a warm start from
     *  the previous plan (shifted by shift ticks) when given. Stops at the budget
     *  deadline and then returns the best plan found so far (or a null plan with
     *  score +inf if not even one block was scored). */
    public Result plan(W root, int[] previous, int shift, Effort effort, long seed) {
        long t0 = System.nanoTime();
        long deadline = t0 + effort.budgetNanos;
        int horizon = effort.horizon();
        // At least one draw, so the mean over draws never divides by zero.
        int draws = Math.max(1, effort.draws);
        int actions = model.actionCount();
        long[] ticksRun = {0};
        int candidates = 0;

        Object[] w0 = new Object[draws];
        for (int d = 0; d < draws; d++) w0[d] = model.copy(root);
        Node rootNode = new Node(new int[0], w0, new double[draws], false);

        int[] prevTicks = null;
        // With no previous plan, or one no longer than shift, there is no warm start.
        if (previous != null && previous.length > shift) {
            prevTicks = new int[horizon];
            // Entries past the end of the previous plan repeat its last action. For example, with
            // length 20 and shift 4, ticks 0..15 take previous[4..19] and ticks 16..19 all take
            // previous[19].
            for (int i = 0; i < horizon; i++) prevTicks[i] = previous[Math.min(i + shift, previous.length - 1)];
        }
        Node prevNode = prevTicks != null ? rootNode : null;

        List<Node> beam = List.of(rootNode);
        int depthReached = 0;
        boolean timedOut = false;

        for (int depth = 0; depth < effort.depth && !timedOut; depth++) {
            List<Node> children = new ArrayList<>();
            int from = depth * effort.hold;
            int to = from + effort.hold;

            if (prevNode != null) {
                int[] seg = Arrays.copyOfRange(prevTicks, from, to);
                Node c = extend(prevNode, seg, seed, ticksRun, true, effort.worst);
                candidates++;
                // A forbidden warm-start block leaves prevNode null, so the warm start ends for
                // all later depths.
                prevNode = c;
                if (c != null) children.add(c);
            }

            expand:
            for (Node n : beam) {
                for (int a = 0; a < actions; a++) {
                    if (!model.allowed(a)) continue;
                    // The deadline is checked before each extension, so one extension may still
                    // run past it.
                    if (System.nanoTime() > deadline) { timedOut = true; break expand; }
                    int[] seg = new int[effort.hold];
                    Arrays.fill(seg, a);
                    Node c = extend(n, seg, seed, ticksRun, false, effort.worst);
                    candidates++;
                    if (c != null) children.add(c);
                }
            }

            // A timeout after depth 0 drops the partial children and keeps the last complete beam.
            // At depth 0 the partial children are kept so there is something to return.
            if (timedOut && depth > 0) break;   // keep last full beam
            // No surviving child ends the search with an empty beam, which yields the null plan.
            if (children.isEmpty()) { beam = List.of(); break; }

            children.sort(Comparator.comparingDouble(c -> c.score));
            List<Node> next = new ArrayList<>(children.subList(0, Math.min(effort.beam, children.size())));
            // The warm-start node stays on even when it ranks outside the top, so the beam can
            // hold effort.beam + 1 nodes.
            if (prevNode != null && !next.contains(prevNode)) next.add(prevNode);  // exempt
            if (observer != null) {
                for (Node c : children) observer.candidate(c.ticks, c.score, depth + 1, next.contains(c));
            }
            beam = next;
            depthReached = depth + 1;
        }

        Node best = null;
        for (Node n : beam) {
            // The root has no ticks and is never a plan.
            if (n.ticks.length == 0) continue;
            if (best == null || n.score < best.score) best = n;
        }
        Stats st = new Stats(System.nanoTime() - t0, candidates, ticksRun[0],
                depthReached, timedOut, best != null && best.previous);
        if (best == null) return new Result(null, Double.POSITIVE_INFINITY, st);

        int[] plan = Arrays.copyOf(best.ticks, horizon);
        // A plan cut short is padded with its last action. For example, two blocks of 4 fill ticks
        // 0..7, and ticks 8..19 repeat tick 7.
        for (int i = best.ticks.length; i < horizon; i++) plan[i] = best.ticks[best.ticks.length - 1];
        return new Result(plan, best.score, st);
    }

    /** Roll every parent draw forward along seg (run-length threaded so the model
     *  sees how long an action has been held), score the child, and drop it if any
     *  draw was forbidden. The seed depends on the absolute tick index so draws
     *  are paired across candidates for fair comparison. */
    private Node extend(Node n, int[] seg, long seed, long[] ticksRun, boolean previous, boolean worstScore) {
        int draws = n.worlds.length;
        Object[] worlds = new Object[draws];
        // The parent is extended once per action, so its costs and worlds are copied and never
        // changed here.
        double[] cost = n.cost.clone();
        int base = n.ticks.length;
        double sum = 0;
        double worst = Double.NEGATIVE_INFINITY;
        for (int d = 0; d < draws; d++) {
            W w = model.copy((W) n.worlds[d]);
            int run = 0;
            for (int i = 0; i < seg.length; i++) {
                // The run count restarts at every block start, the same as i % hold in score.
                run = (i > 0 && seg[i] == seg[i - 1]) ? run + 1 : 0;
                // The seed depends on draw and absolute tick only, so every candidate sees the
                // same noise at the same tick.
                SplittableRandom rnd = new SplittableRandom(mix(seed, d, base + i));
                cost[d] += model.step(w, seg[i], run, rnd);
                ticksRun[0]++;
                // One forbidden draw drops the whole child. Ticks already stepped are still
                // counted.
                if (model.forbidden(w)) return null;
            }
            worlds[d] = w;
            double total = cost[d] + model.estimate(w);
            sum += total;
            worst = Math.max(worst, total);
        }
        int[] ticks = Arrays.copyOf(n.ticks, base + seg.length);
        System.arraycopy(seg, 0, ticks, base, seg.length);
        Node c = new Node(ticks, worlds, cost, previous);
        c.score = worstScore ? worst : sum / draws;
        return c;
    }

    /** Score an arbitrary plan with the same draws and scoring as the search.
     *  Tick i belongs to block i / hold. */
    public double score(W root, int[] plan, Effort effort, long seed) {
        return score(root, plan, effort, seed, null);
    }

    /** As {@link #score}, but hands the state after each tick of the first draw to
     *  {@code each}, so a caller can record the rollout's trajectory per plan. */
    public double score(W root, int[] plan, Effort effort, long seed, Consumer<W> each) {
        int draws = Math.max(1, effort.draws);
        double sum = 0;
        double worst = Double.NEGATIVE_INFINITY;
        for (int d = 0; d < draws; d++) {
            W w = model.copy(root);
            double cost = 0;
            int run = 0;
            for (int i = 0; i < plan.length; i++) {
                // When i % hold is 0 the run restarts, so plan[i - 1] is never read at i = 0.
                run = (i % effort.hold != 0 && plan[i] == plan[i - 1]) ? run + 1 : 0;
                cost += model.step(w, plan[i], run, new SplittableRandom(mix(seed, d, i)));
                // The same world is mutated by later steps, so a consumer that keeps states must
                // copy them.
                if (each != null && d == 0) each.accept(w);
            }
            double total = cost + model.estimate(w);
            sum += total;
            worst = Math.max(worst, total);
        }
        return effort.worst ? worst : sum / draws;
    }

    private static long mix(long seed, int draw, int tick) {
        // The +1 keeps draw 0 and tick 0 from dropping their term. The shifts and multiplies
        // scatter nearby (draw, tick) pairs into unrelated seeds.
        long z = seed + 0x9E3779B97F4A7C15L * (draw + 1) + 0xBF58476D1CE4E5B9L * (tick + 1);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
