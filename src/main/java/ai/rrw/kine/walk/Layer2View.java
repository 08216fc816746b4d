package ai.rrw.kine.walk;

import ai.rrw.kine.Settings;
import ai.rrw.kine.move.MoveState;
import ai.rrw.kine.search.RecedingSearch;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Draws the receding search's candidate runs: each recorded candidate is replayed from the root
 *  world and drawn as a polyline, coloured by rank, with the chosen plan drawn on top. Older
 *  snapshots fade out. */
final class Layer2View {
    static final int RUNS = 40;
    static final int EVERY = 3;                // a frame is recorded every Nth tick
    static final double FADE_S = 1.0;          // fade-out time of an old frame
    static final int WORST = 0x5A3CC8, BEST = 0x3CDCFF, KEPT = 0xB4F5FF;
    static final int CHOSEN = 0xFFD24A;
    static final float CHOSEN_W = 10f;

    private Layer2View() {}

    /**
     * Per-channel linear blend with alpha dropped; t=0 gives c0, t=1 gives c1, and mix(0x000000,
     * 0xFF0000, 0.5) is 0x7F0000 after truncation.
     */
    static int mix(int c0, int c1, float t) {
        int r = (int) ((c0 >> 16 & 255) + ((c1 >> 16 & 255) - (c0 >> 16 & 255)) * t);
        int g = (int) ((c0 >> 8 & 255) + ((c1 >> 8 & 255) - (c0 >> 8 & 255)) * t);
        int b = (int) ((c0 & 255) + ((c1 & 255) - (c0 & 255)) * t);
        return r << 16 | g << 8 | b;
    }

    /** One recorded snapshot of candidate runs; its lines are uploaded on first draw. */
    static final class Frame {
        final LineSet.Builder builder;
        /**
         * Age counts from recording, not from first draw.
         */
        final long made = System.nanoTime();
        final int runs;
        LineSet set;
        boolean built = false;
        Frame(LineSet.Builder b, int runs) { builder = b; this.runs = runs; }
        double age() { return (System.nanoTime() - made) / 1e9; }
    }

    /** Collects every candidate the search reports: its schedule, score, depth and whether it was kept. */
    static final class Recorder implements RecedingSearch.Observer {
        final List<int[]> ticks = new ArrayList<>();
        final List<Double> score = new ArrayList<>();
        final List<Integer> depth = new ArrayList<>();
        final List<Boolean> kept = new ArrayList<>();
        final int hold;
        Recorder(int hold) { this.hold = hold; }
        public void candidate(int[] t, double s, int d, boolean k) {
            ticks.add(t); score.add(s); depth.add(d); kept.add(k);
        }
        /** Traces up to RUNS of the deepest or kept candidates, lowest score ranked best, plus the
         *  returned plan. */
        Frame frame(RunModel model, RunWorld root, RecedingSearch.Result result) {
            // Only candidates at the deepest depth reached, or marked kept, are drawn.
            int deepest = 0;
            for (int d : depth) deepest = Math.max(deepest, d);
            List<Integer> idx = new ArrayList<>();
            for (int i = 0; i < ticks.size(); i++)
                if (depth.get(i) == deepest || kept.get(i)) idx.add(i);
            // Ascending score: index 0 is the best candidate.
            idx.sort((x, y) -> Double.compare(score.get(x), score.get(y)));
            if (idx.size() > RUNS) idx = idx.subList(0, RUNS);
            LineSet.Builder lines = new LineSet.Builder(root.s.x, root.s.y, root.s.z);
            int n = 0;
            for (int k = idx.size() - 1; k >= 0; k--) {       // worst first: best paints last
                int i = idx.get(k);
                boolean keep = kept.get(i);
                // Best gets rank 1, worst 0; with five candidates k=1 gives 0.75. A single
                // candidate ranks 1.
                float rank = idx.size() <= 1 ? 1f : 1f - (float) k / (idx.size() - 1);
                // Unkept alpha runs from 0x60 at worst to 0xD0 at best; kept runs always use 0xD0.
                int alpha = keep ? 0xD0 : (int) (0x60 + 0x70 * rank);
                run(model, root, ticks.get(i), hold, false, lines,
                    alpha << 24 | (keep ? KEPT : mix(WORST, BEST, rank)), keep ? 3f : 2f);
                n++;
            }
            if (result.plan() != null) {
                run(model, root, result.plan(), hold, true, lines, 0xF8 << 24 | CHOSEN, CHOSEN_W);
                n++;
            }
            return new Frame(lines, n);
        }

        /** Replays one schedule from a copy of the root world and adds it as a polyline lifted
         *  slightly above the ground. With `land`, a run still airborne at the end keeps falling
         *  until it lands, for at most 40 ticks. */
        private static void run(RunModel model, RunWorld root, int[] t, int hold, boolean land,
                                LineSet.Builder b, int argb, float w) {
            RunWorld x = root.copy();
            // One start point, t.length steps and at most 40 landing steps need t.length + 41
            // points.
            double[] pts = new double[3 * (t.length + 42)];   // + the capped tail
            int m = 0;
            pts[m++] = x.s.x; pts[m++] = x.s.y; pts[m++] = x.s.z;
            for (int i = 0; i < t.length && !x.arrived; i++) {
                // At i=0, 0 % hold is 0, so t[i - 1] is never read; hold must be nonzero or the
                // modulo throws.
                int run = i % hold != 0 && t[i] == t[i - 1] ? 1 : 0;
                model.step(x, t[i], run, null);
                pts[m++] = x.s.x; pts[m++] = x.s.y; pts[m++] = x.s.z;
            }
            if (land) {
                int keys = x.lastKeys & ~MoveState.JUMP;
                for (int i = 0; i < 40 && !x.arrived && RunModel.airborne(model.phys, x.s); i++) {
                    model.phys.step(x.s, keys, x.sentYaw, x.sentPitch);
                    pts[m++] = x.s.x; pts[m++] = x.s.y; pts[m++] = x.s.z;
                }
            }
            for (int i = 1; i < m; i += 3) pts[i] += 0.08;     // out of the plane they were simulated on
            // A run with one point adds no segment.
            b.polyline(pts, m / 3, argb, w);
        }
    }

    /** Recent frames, newest first; old ones are closed once they have faded or too many pile up. */
    private static final Deque<Frame> FRAMES = new ArrayDeque<>();
    /**
     * Layer2.frame() can return the same frame on many draws; this keeps it from being queued
     * twice.
     */
    private static Frame lastSeen = null;
    private static boolean registered = false;

    static final WalkRender.Layer LAYER = new WalkRender.Layer() {
        public void draw(Matrix4f pose, Vec3 cam, boolean faint) {
            Frame f = Layer2.frame();
            if (f != null && f != lastSeen) { lastSeen = f; FRAMES.addFirst(f); }
            // Pruning runs before the display check, so old buffers are closed even while the
            // layer is hidden.
            while (!FRAMES.isEmpty() && (FRAMES.peekLast().age() > FADE_S * 1.2 || FRAMES.size() > 12)) {
                Frame old = FRAMES.removeLast();
                if (old.set != null) old.set.close();
            }
            if (!Settings.walkLayer2Display) return;
            boolean live = Walk.active();
            for (Frame fr : FRAMES) {
                // build returns null for an empty builder; the built flag keeps it from being
                // retried every draw.
                if (!fr.built) { fr.built = true; fr.set = fr.builder.build("layer 2 runs"); }
                if (fr.set == null) continue;
                // While walking, the newest frame stays fully opaque; only older frames fade.
                double age = (fr == FRAMES.peekFirst() && live) ? 0 : fr.age();
                float a = (float) Math.max(0, 1 - age / FADE_S);
                if (a <= 0) continue;
                fr.set.draw(faint ? WalkRender.LINES_THROUGH : WalkRender.LINES, pose, cam,
                    fr.set.lines, a * (faint ? 0.16f : 1f));
            }
        }
        public boolean done() { return false; }
        public void close() {}
    };

    static void ensureRegistered() {
        if (registered) return;
        registered = true;
        WalkRender.addLayer(LAYER);
    }

    static boolean frameDue(int tick) {
        return Settings.walkLayer2Display && tick % EVERY == 0;
    }
}
