package ai.rrw.kine.walk;

import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.WorldDraw;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws the walk planner in the world, after translucent terrain: the replay of the recorded search (the tree in
 * detailed mode, the feeler, the tightening and the frontier outline otherwise), the route, the rest of a staged
 * route, the rails ahead of the player, any extra layers and the beam.
 */
public final class WalkRender {
    // The timeline (seconds since the plan was shown).
    static final double REPLAY_S = 2.0;            // the tree replay, detailed mode
    static final double GRID_AT = 2.1;             // explored cells light up
    static final double ROUTE_AT = 2.6;            // the route appears, detailed mode
    static final double FADE_AT = 3.4;             // the tree starts fading
    static final double FADE_S = 1.2;              // length of the fades
    static final double SEARCH_S = 1.0;            // the search replay, relaxed mode
    static final double MORPH_S = 0.15;            // feeler and tightening cross-fade
    static final double TAUT_S = 0.7;              // the tightening sweep
    static final double SETTLE_S = 0.25;           // the tightening fades out as the route takes over
    static final double OUTLINE_FADE_S = 0.6;      // the frontier outline fading after the search
    static final double TAUT_AT = 1.15;            // the tightening sweep starts
    static final double ROUTE_IN = TAUT_AT + TAUT_S; // the route appears, relaxed mode: when the tightening ends
    static final double OUTLINE_W = 0.07;          // width of the frontier outline strips (blocks)

    private static final int OUTLINE = 0x8CFF8C1A;   // frontier outline colour (ARGB)

    // The rails ahead of the player.
    static final double RAIL_W = 0.1;              // width of each rail ribbon
    static final double RAIL_NEAR = 32.0;          // full brightness up to this far ahead
    static final double RAIL_FAR = 48.0;           // faded out by here
    static final double RAIL_BEHIND = 2.0;         // drawn this far behind the player
    static final double RAIL_SWAP = 0.3;           // seconds for the rails to fade in

    private WalkRender() {}

    static final WorldDraw.QuadStyle RAILS = WorldDraw.QuadStyle.GROUND;   // the quads lie on the ground

    private static final int RAIL_TOP = 0xE02864FF;  // rail colour at full strength (ARGB)
    static final float FAINT = 0.16F;              // alpha factor of the see-through tree pass
    static final WorldDraw.LineStyle LINES = WorldDraw.LineStyle.TESTED;
    static final WorldDraw.LineStyle LINES_OVER = WorldDraw.LineStyle.STRICT;
    static final WorldDraw.LineStyle LINES_THROUGH = WorldDraw.LineStyle.SEE_THROUGH;

    private static final class Shown {
        Planner.Plan plan;
        final long start = System.nanoTime();
        final boolean replay;    // does this plan get the search replay?
        LineSet bright, dim, grid, route, beyond, feel, taut, breaks;
        boolean built = false;
        /**
         * Tests use fadeFrom > 0 for fading and fadeFrom < 0 for staying.
         */
        long fadeFrom = -1;      // when this line starts fading out (ns), -1 while it stays
        int railHint = -1;       // last nearest rail index, the starting point of the next lookup

        Shown(Planner.Plan plan, boolean replay) { this.plan = plan; this.replay = replay; }

        /** Builds the line sets once; feeler and tightening only when the plan is replayed. */
        void build() {
            // Built once per plan; swap() resets the flag.
            if (built) return;
            built = true;
            Replay r = plan.replay;
            bright = r.bright.build("tree");
            dim = r.dim.build("tree dim");
            grid = r.grid.build("grid");
            route = r.route.build("route");
            beyond = r.beyond.build("beyond");
            breaks = r.breaks.build("breaks");
            // feel and taut stay null otherwise; drawSearch checks for that.
            if (replay) {
                feel = r.feel.build("feeler");
                taut = r.taut.build("tightening");
            }
        }

        /** Replaces the plan without restarting the clock; the sets are rebuilt on the next frame. */
        void swap(Planner.Plan fresh) {
            close();
            // Cleared so they are not closed twice and build() makes new ones.
            breaks = taut = feel = beyond = route = grid = dim = bright = null;
            built = false;
            plan = fresh;
        }

        void close() {
            for (LineSet s : new LineSet[]{bright, dim, grid, route, beyond, feel, taut, breaks}) if (s != null) s.close();
        }

        double age() { return (System.nanoTime() - start) / 1e9; }
        /**
         * 0 when the plan is not replayed or the search display is off: the route shows at once.
         */
        double routeAt() { return replay && Settings.walkSearchDisplay ? (Settings.walkSearchDetailed ? ROUTE_AT : ROUTE_IN) : 0; }
    }

    /** An extra world layer, drawn every frame until it reports done. */
    interface Layer {
        void draw(Matrix4f pose, Vec3 cam, boolean faint);
        boolean done();
        void close();
    }
    private static Shown current = null;
    private static Shown old = null;  // the previous plan, fading out
    private static final List<Layer> LAYERS = new ArrayList<>();

    static void addLayer(Layer l) { LAYERS.add(l); }

    public static long frameNanos = 0L;
    public static long frames = 0L;
    public static long maxFrameNanos = 0L;
    public static long uploadNanos = 0L;
    public static long treeNanos = 0L;
    public static long routeNanos = 0L;
    public static long railNanos = 0L;
    public static long beamNanos = 0L;
    public static int lastTreeSegments = 0;

    public static void register() {
        Compat.world().afterTranslucentTerrain(WalkRender::render);
    }

    static void newPlan(Planner.Plan plan) { newPlan(plan, true); }

    /** animate=false shows the plan without the search replay. */
    static void newPlan(Planner.Plan plan, boolean animate) {
        // Re-planning the same search while it still replays keeps its clock; once the replay is
        // past SEARCH_S, the new plan shows without a second replay.
        if (current != null && current.plan.id == plan.id && current.replay && animate) {
            if (current.age() < SEARCH_S) {
                // same search, still replaying: swap the plan in without restarting the replay
                current.swap(plan);
                lastTreeSegments = plan.replay.seenAt.length + plan.replay.feel.n;
                return;
            }
            animate = false; // the replay of this search has already played
        }
        // Only one fading line is kept; an older one still fading is dropped at once.
        if (old != null) old.close();
        old = current;
        current = new Shown(plan, animate && Settings.walkSearchDisplay);
        // The old line stays full until the new route appears, then fades. With routeAt 0 it
        // starts fading this instant; in relaxed replay mode it waits 1.85 s. One already fading
        // fades on.
        if (old != null && old.fadeFrom < 0) old.fadeFrom = System.nanoTime() + (long)(current.routeAt() * 1e9); // the old line fades once the new route appears
        lastTreeSegments = plan.replay.seenAt.length + plan.replay.feel.n;
        replays += current.replay ? 1 : 0;
        refreshes += current.replay ? 0 : 1;
    }

    /** Seconds since the current plan was shown, -1 when none. */
    public static double shownAge() { return current == null ? -1 : current.age(); }

    public static int replays = 0;
    public static int refreshes = 0;

    /** The current line's replay fraction (0..1), -1 when nothing replays. */
    public static double replayProgress() {
        // Detailed mode measures against REPLAY_S, relaxed mode against ROUTE_IN (1.85 s).
        return current != null && current.replay ? Math.min(1, current.age() / (Settings.walkSearchDetailed ? REPLAY_S : ROUTE_IN)) : -1;
    }

    private static void render(Matrix4f pose) {
        long t0 = System.nanoTime();
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || Compat.hudHidden(mc)) return;
        Vec3 cam = Compat.cameraPos(mc);
        boolean searchOn = Settings.walkSearchDisplay;
        boolean pathOn = Settings.walkPathDisplay;
        if (current != null && !Walk.active() && !Walk.showing() && !Walk.previewing() && current.fadeFrom < 0)
            current.fadeFrom = System.nanoTime(); // nothing shows the line any more: fade it out
        // Built lazily here, only while either display is on.
        if (current != null && (searchOn || pathOn)) {
            long u0 = System.nanoTime();
            current.build();
            if (old != null) old.build();
            uploadNanos += System.nanoTime() - u0;
        }
        // see-through (faint) passes first, then the depth-tested ones
        long treeFaint = System.nanoTime();
        if (searchOn && current != null && current.replay) drawSearch(current, pose, cam, true);
        long routeFaint = System.nanoTime();
        if (pathOn) { updateRest(); if (old != null) drawRoute(old, pose, cam, true); if (current != null) drawRoute(current, pose, cam, true); drawRest(pose, cam, true); }
        long treeFull = System.nanoTime();
        if (searchOn && current != null && current.replay) { drawSearch(current, pose, cam, false); if (!Settings.walkSearchDetailed) outline(current, pose, cam); }
        long routeFull = System.nanoTime();
        if (pathOn) { if (old != null) drawRoute(old, pose, cam, false); if (current != null) drawRoute(current, pose, cam, false); drawRest(pose, cam, false); }
        long railStart = System.nanoTime();
        // the rails fade in once the route appears and cross-fade from the old line's
        if (pathOn) {
            // Example: in relaxed mode routeAt is 1.85 s, so at age 2.0 the new rails are at (2.0
            // - 1.85) / 0.3 = 0.5.
            float in = current == null ? 0 : (float)Math.min(1, Math.max(0, (current.age() - current.routeAt()) / RAIL_SWAP));
            if (current != null && current.routeAt() == 0 && (old == null || old.fadeFrom < 0)) in = 1; // no replay and nothing to fade from: full at once
            // Old rails take the complement of the new ones, capped by their own fade, so the two
            // never add up to more than full.
            if (old != null && old.fadeFrom > 0) rails(old, p, pose, cam, Math.min(1 - in, fade(old)));
            if (current != null) rails(current, p, pose, cam, current.fadeFrom > 0 ? fade(current) : in);
        }
        long railEnd = System.nanoTime();
        treeNanos += routeFaint - treeFaint + (routeFull - treeFull);
        routeNanos += treeFull - routeFaint + (railStart - routeFull);
        railNanos += railEnd - railStart;

        for (Layer l : LAYERS) l.draw(pose, cam, true);
        for (Layer l : LAYERS) l.draw(pose, cam, false);
        // Each layer gets both passes before done() is asked; finished layers are closed as they
        // are removed.
        LAYERS.removeIf(l -> { if (l.done()) { l.close(); return true; } return false; });
        // The old line is freed once its fade has run FADE_S.
        if (old != null && old.fadeFrom > 0 && (System.nanoTime() - old.fadeFrom) / 1e9 > FADE_S) {
            old.close(); old = null;
        }
        long beamStart = System.nanoTime();
        WalkBeam.render(pose);
        beamNanos += System.nanoTime() - beamStart;
        long frameEnd = System.nanoTime();
        frameNanos += frameEnd - t0;
        frames++;
        maxFrameNanos = Math.max(maxFrameNanos, frameEnd - t0);
    }

    private static void drawSearch(Shown s, Matrix4f pose, Vec3 cam, boolean faint) {
        if (Settings.walkSearchDetailed) { drawTree(s, pose, cam, faint); return; }
        double age = s.age();
        Replay r = s.plan.replay;
        // The faint pass draws at 0.256 of the depth-tested strength.
        float mul = (faint ? 0.256f : 1f) * (s.fadeFrom > 0 ? fade(s) : 1f);
        WorldDraw.LineStyle pipe = faint ? LINES_THROUGH : LINES;
        // the feeler plays during the search, then cross-fades into the tightening
        if (age < TAUT_AT && s.feel != null) {
            int step = r.feelStep(age / SEARCH_S);
            // Full during the search, then gone MORPH_S later. At 1.075 s, a = 0.5; at 1.15 s
            // (TAUT_AT) the guard above stops drawing it.
            float a = age < SEARCH_S ? 1 : (float)Math.max(0, 1 - (age - SEARCH_S) / MORPH_S);
            s.feel.drawRange(pipe, pose, cam, r.feelFrom[step], r.feelCount[step], a * mul);
        }
        if (age >= SEARCH_S && s.taut != null) {
            // Fades in over the same MORPH_S the feeler fades out over, so the two cross-fade.
            float a = (float)Math.min(1, (age - SEARCH_S) / MORPH_S);
            // Fades out over SETTLE_S once the route appears: gone by 2.1 s.
            if (age > ROUTE_IN) a *= (float)Math.max(0, 1 - (age - ROUTE_IN) / SETTLE_S);
            int f = r.tautStep((age - TAUT_AT) / TAUT_S);
            s.taut.drawRange(pipe, pose, cam, r.tautFrom[f], r.tautCount[f], a * mul);
        }
    }

    /** The frontier of the explored cells: a strip on each cell edge that borders a cell not yet expanded. */
    private static void outline(Shown s, Matrix4f pose, Vec3 cam) {
        Replay r = s.plan.replay;
        if (r.cellOrder == null) return;
        double age = s.age();
        // Full during the search, then fades over OUTLINE_FADE_S: gone by 1.6 s.
        float mul = age < SEARCH_S ? 1 : (float)Math.max(0, 1 - (age - SEARCH_S) / OUTLINE_FADE_S);
        if (s.fadeFrom > 0) mul = Math.min(mul, fade(s));
        if (mul <= 0.01f) return;
        // the frontier grows with the replay clock
        int e = (int) Math.round(r.expansions * Math.min(1, age / SEARCH_S));
        int n = r.cellsBy(e);
        if (n == 0) return;
        // Alpha 140 scaled by mul goes in the top byte. The low 24 bits are OUTLINE's colour.
        int color = ((int)(140f * mul) << 24) | OUTLINE & 0xFFFFFF;
        WorldDraw.Quads vc = Compat.world().quads(RAILS);
        int w = r.cellW, h = r.cellH;
        for (int j = 0; j < n; j++) {
            int idx = r.cellOrder[j];
            // Cells are stored row by row, w per row: idx = cz * w + cx.
            int cx = idx % w, cz = idx / w;
            double x = r.cellX0 + cx, z = r.cellZ0 + cz, y = r.cellY[idx] + 0.03;
            // The grid-border test comes first so idx - 1 never wraps into the previous row. The
            // same holds for the other three edges. A neighbour counts as unexpanded when its
            // cellAt is e or later.
            if (cx == 0 || r.cellAt[idx - 1] >= e) quad(vc, pose, cam, x, y, z, x + OUTLINE_W, z + 1, color);
            if (cx == w - 1 || r.cellAt[idx + 1] >= e) quad(vc, pose, cam, x + 1 - OUTLINE_W, y, z, x + 1, z + 1, color);
            if (cz == 0 || r.cellAt[idx - w] >= e) quad(vc, pose, cam, x, y, z, x + 1, z + OUTLINE_W, color);
            if (cz == h - 1 || r.cellAt[idx + w] >= e) quad(vc, pose, cam, x, y, z + 1 - OUTLINE_W, x + 1, z + 1, color);
        }
        vc.end();
    }

    private static void quad(WorldDraw.Quads vc, Matrix4f pose, Vec3 cam, double x0, double y, double z0, double x1, double z1, int argb) {
        vertex(vc, pose, cam, x0, y, z0, argb);
        vertex(vc, pose, cam, x0, y, z1, argb);
        vertex(vc, pose, cam, x1, y, z1, argb);
        vertex(vc, pose, cam, x1, y, z0, argb);
    }

    /** Detailed mode: the search tree growing with the replay clock, then the explored grid. */
    private static void drawTree(Shown s, Matrix4f pose, Vec3 cam, boolean faint) {
        double age = s.age();
        Replay r = s.plan.replay;
        float mul = faint ? FAINT : 1f;
        // Full until FADE_AT, then fades over FADE_S: gone by 4.6 s.
        float treeA = (float)(age < FADE_AT ? 1 : Math.max(0, 1 - (age - FADE_AT) / FADE_S));
        if (s.fadeFrom > 0) treeA = Math.min(treeA, fade(s));
        if (treeA > 0) {
            // e = expansions replayed so far
            int e = (int)Math.round(r.expansions * Math.min(1, age / REPLAY_S));
            if (faint) {
                // The see-through pass draws only the closed (dim) part, at 0.7 of the faint
                // strength. The bright part is drawn only depth-tested.
                if (s.dim != null) s.dim.draw(LINES_THROUGH, pose, cam, r.closedBy(e), mul * treeA * 0.7f);
            } else {
                if (s.dim != null) s.dim.draw(LINES, pose, cam, r.closedBy(e), treeA);
                if (s.bright != null) s.bright.draw(LINES_OVER, pose, cam, r.seenBy(e), treeA);
            }
        }
        if (age > GRID_AT && s.grid != null) {
            // Fades in over 0.3 s from GRID_AT, and starts fading 0.6 s after the tree (at 4.0 s):
            // gone by 5.2 s.
            float a = (float)Math.min(1, (age - GRID_AT) / 0.3) * (age < FADE_AT + 0.6 ? 1 : (float)Math.max(0, 1 - (age - FADE_AT - 0.6) / FADE_S));
            if (s.fadeFrom > 0) a = Math.min(a, fade(s));
            s.grid.draw(faint ? LINES_THROUGH : LINES, pose, cam, s.grid.lines, a * mul);
        }
    }

    /** The route, the part beyond it and the breaks; fades in once the replay reaches the route, then settles dimmer. */
    private static void drawRoute(Shown s, Matrix4f pose, Vec3 cam, boolean faint) {
        double age = s.age();
        double at = s.routeAt();
        // routeAt 0 means no replay: the route is full at once.
        float a = at == 0 ? 1 : (float)Math.min(1, Math.max(0, (age - at) / (Settings.walkSearchDetailed ? 0.3 : 0.25)));
        if (s.fadeFrom > 0) a = Math.min(a, fade(s));
        float mul = faint ? 0.256f : 1f;
        WorldDraw.LineStyle pipe = faint ? LINES_THROUGH : LINES;
        // Once settled, the route drops to 0.75 of its strength. This happens 1.8 s (detailed) or
        // 1.0 s (relaxed) after it appears.
        boolean settled = at == 0 || age > at + (Settings.walkSearchDetailed ? 1.8 : 1.0);
        if (s.route != null) s.route.draw(pipe, pose, cam, s.route.lines, a * mul * (settled ? 0.75f : 1f));
        if (s.beyond != null) s.beyond.draw(pipe, pose, cam, s.beyond.lines, a * mul);
        if (s.breaks != null) s.breaks.draw(pipe, pose, cam, s.breaks.lines, a * mul);
    }

    // The rest of the staged route from the picked node on, cached until the route, the pick or the destination changes.
    private static LineSet rest = null;
    private static PathSearch.Result restFrom = null;
    private static int restPick = -1;
    private static int restDx = 0, restDz = 0;

    private static void updateRest() {
        PathSearch.Result lr = Walk.stagedFrom();
        int pick = Walk.stagePickOnLong();
        int[] d = Walk.destination();
        // shown only while a walk is active or showing
        boolean on = lr != null && pick >= 0 && d != null && (Walk.active() || Walk.showing());
        // Nothing to do when on/off is unchanged and, if on, the same result object, pick and
        // destination are still shown.
        if (on == (restFrom != null) && (!on || (lr == restFrom && pick == restPick && d[0] == restDx && d[1] == restDz))) return;
        if (rest != null) { rest.close(); rest = null; }
        restFrom = on ? lr : null;
        restPick = on ? pick : -1;
        if (!on) return;
        restDx = d[0]; restDz = d[1];
        int n = lr.path.length;
        LineSet.Builder b = new LineSet.Builder(View.nodeX(lr.path[pick]) + 0.5, lr.pathY[pick], View.nodeZ(lr.path[pick]) + 0.5);
        // Segments start at the picked node, so the part of the route before it is not drawn here.
        for (int i = pick + 1; i < n; i++)
            b.add(View.nodeX(lr.path[i - 1]) + 0.5, lr.pathY[i - 1] + 0.08, View.nodeZ(lr.path[i - 1]) + 0.5,
                  View.nodeX(lr.path[i]) + 0.5, lr.pathY[i] + 0.08, View.nodeZ(lr.path[i]) + 0.5, 0xB4A0C8FF, 1.5f);
        if (!lr.found) { // the path stops short: a straight line from its end to the destination
            // The line to the destination keeps the path end's height.
            double ex = View.nodeX(lr.path[n - 1]) + 0.5, ey = lr.pathY[n - 1] + 0.08, ez = View.nodeZ(lr.path[n - 1]) + 0.5;
            b.add(ex, ey, ez, d[0] + 0.5, ey, d[1] + 0.5, 0xB4A0C8FF, 1.5f);
        }
        rest = b.build("stage rest");
    }

    private static void drawRest(Matrix4f pose, Vec3 cam, boolean faint) {
        if (rest == null) return;
        rest.draw(faint ? LINES_THROUGH : LINES, pose, cam, rest.lines, faint ? 0.256f : 1f);
    }

    /** 1 down to 0 over FADE_S seconds from the line's fadeFrom. */
    private static float fade(Shown s) { return (float)Math.max(0, Math.min(1, 1 - (System.nanoTime() - s.fadeFrom) / 1e9 / FADE_S)); }

    /** Two rail ribbons along the plan's rail path, from just behind the player to RAIL_FAR ahead. */
    private static void rails(Shown s, LocalPlayer p, Matrix4f pose, Vec3 cam, float take) {
        RailPath rp = s.plan.rails;
        if (rp == null || rp.n < 2 || take <= 0.01f) return;

        float pt = Compat.partialTick(Minecraft.getInstance(), false);
        // Position interpolated by the partial tick, so the rails move smoothly between ticks.
        double px = p.xOld + (p.getX() - p.xOld) * pt, pz = p.zOld + (p.getZ() - p.zOld) * pt;
        double[] at = new double[1];
        // The last index is kept per line as the starting point of the next nearest lookup.
        s.railHint = rp.nearest(px, pz, s.railHint, at);
        double here = at[0];
        double from = here - RAIL_BEHIND, to = here + RAIL_FAR;
        WorldDraw.Quads vc = Compat.world().quads(RAILS);
        for (int i = 1; i < rp.n; i++) {
            if (rp.along[i] < from) continue;
            // The break relies on along growing with i.
            if (rp.along[i - 1] > to) break;
            for (int side = -1; side <= 1; side += 2) {
                double[] ry = side > 0 ? rp.leftY : rp.rightY;
                double[] off = side > 0 ? rp.leftOff : rp.rightOff;
                // Each ribbon is RAIL_W wide, centred side * off along the axis (ax, az); side -1
                // mirrors the right rail's offset.
                double a1 = side * (off[i - 1] - RAIL_W / 2), a2 = side * (off[i - 1] + RAIL_W / 2);
                double b1 = side * (off[i] - RAIL_W / 2), b2 = side * (off[i] + RAIL_W / 2);
                // skip segments that are invisible at both ends
                int c0 = railColor(rp.along[i - 1] - here, ry[i - 1], cam, take), c1 = railColor(rp.along[i] - here, ry[i], cam, take);
                // Both ends below alpha 2: nothing visible to draw.
                if ((c0 >>> 24) < 2 && (c1 >>> 24) < 2) continue;
                vertex(vc, pose, cam, rp.x[i - 1] + rp.ax[i - 1] * a1, ry[i - 1], rp.z[i - 1] + rp.az[i - 1] * a1, c0);
                vertex(vc, pose, cam, rp.x[i] + rp.ax[i] * b1, ry[i], rp.z[i] + rp.az[i] * b1, c1);
                vertex(vc, pose, cam, rp.x[i] + rp.ax[i] * b2, ry[i], rp.z[i] + rp.az[i] * b2, c1);
                vertex(vc, pose, cam, rp.x[i - 1] + rp.ax[i - 1] * a2, ry[i - 1], rp.z[i - 1] + rp.az[i - 1] * a2, c0);
            }
        }
        vc.end();
    }

    /** Rail colour at distance d along the path from the player: fades in just behind, out between RAIL_NEAR and RAIL_FAR. */
    private static int railColor(double d, double y, Vec3 cam, float take) {
        // Fades in over 1.5 blocks: alpha 0 at 2 blocks behind, full from 0.5 behind.
        double a = Math.min(1, Math.max(0, (d + RAIL_BEHIND) / 1.5));
        // Linear fade between RAIL_NEAR and RAIL_FAR. At d = 40 this gives a = 0.5, alpha 112 with
        // take 1.
        if (d > RAIL_NEAR) a *= Math.max(0, 1 - (d - RAIL_NEAR) / (RAIL_FAR - RAIL_NEAR));
        // 224 and 0x2864FF are RAIL_TOP's alpha and colour.
        int alpha = (int)(224 * a * take);
        return (alpha << 24) | 0x2864FF;
    }

    private static void vertex(WorldDraw.Quads vc, Matrix4f mat, Vec3 cam, double x, double y, double z, int argb) {
        // Positions are sent relative to the camera, so the float values stay small near the
        // player.
        vc.vertex(mat, (float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z), argb);
    }
}
