package ai.rrw.kine.walk;

import java.util.Arrays;

/** The search's trajectory baked once into fixed segment sets for scrubbing: tree segments by the
 *  expansion that saw or closed them, the best partial route per slice of expansions, the touched
 *  columns in close order, and the grid path pulled taut onto the route's legs. Frames are
 *  cumulative counts over these time-sorted sets, so nothing is rebuilt per frame. */
final class Replay {
  static final int MAX_SEGMENTS = 60_000;
  static final float TREE_W = 2.5f, GRID_W = 2.0f, ROUTE_W = 7.0f;
  /** The tether from the route's end to the goal when the route leaves through an exit. */
  static final float BEYOND_W = 1.5f;
  static final int BEYOND_COLOR = 0xB4A0C8FF;
  /** The feel replay draws one partial route per slice of the expansions scrubber; the taut arc
   *  has its own fixed number of windows. */
  static final float FEEL_W = 4.0f, TAUT_W = 7.0f;
  static final int FEEL_STEPS = 72, TAUT_STEPS = 24;
  static final int ORANGE = 0xFFFF8C1A;
  /** The per-column frontier is skipped when the touched box holds more cells than this. */
  static final int MAX_CELLS = 4_000_000;
  final LineSet.Builder bright, dim;
  /** Per bright segment the expansion that created its node, and per dim segment (in close order)
   *  the expansion that closed it. */
  final int[] seenAt, closedAt;
  /** The search's grid path. */
  final LineSet.Builder grid;
  /** The tightened rail route. */
  final LineSet.Builder route;
  final LineSet.Builder beyond;
  /** The best partial route per slice of expansions; window w spans feelFrom[w], feelCount[w]. The
   *  last window is the full grid path. */
  final LineSet.Builder feel;
  final int[] feelFrom, feelCount;
  final int feelSteps;
  /** The touched-column box, the earliest close time per column, and the columns sorted by that
   *  time (cellOrder) with their close times (cellOrderAt). */
  final int cellX0, cellZ0, cellW, cellH;
  final int[] cellAt, cellOrder, cellOrderAt;
  final float[] cellY;
  /** The taut arc's windows: the grid path sliding onto the route's straight legs over time. */
  final LineSet.Builder taut;
  final int[] tautFrom, tautCount;
  /** Break cells and the remaining path, filled by addBreaks. */
  final LineSet.Builder breaks;
  final int expansions;
  /** The origin the sets are built relative to: the route's start. */
  final double ox, oy, oz;
  static final int BREAK_COLOR = 0xFFFFB000;
  static final float BREAK_W = 4.5f;

  Replay(PathSearch.Result r, Route rt, RailPath rails) { this(r, rt, rails, true); }
  /** @param detailed false skips the tree segment sets. */
  Replay(PathSearch.Result r, Route rt, RailPath rails, boolean detailed) {
    // The route's first point is the origin of every set, so the route needs at least one point.
    ox = rt.x[0]; oy = rt.y[0]; oz = rt.z[0];
    bright = new LineSet.Builder(ox, oy, oz);
    dim = new LineSet.Builder(ox, oy, oz);
    grid = new LineSet.Builder(ox, oy, oz);
    route = new LineSet.Builder(ox, oy, oz);
    beyond = new LineSet.Builder(ox, oy, oz);
    breaks = new LineSet.Builder(ox, oy, oz);
    feel = new LineSet.Builder(ox, oy, oz);
    taut = new LineSet.Builder(ox, oy, oz);
    PathSearch.Tree t = r.tree;
    expansions = t == null ? 0 : t.expansions;
    // Tree nodes whose segment to the parent can be drawn.
    int n = 0;
    // With no tree or with detailed off this stays empty, so n stays 0 and the loops below never
    // read t.
    int[] seg = new int[t == null || !detailed ? 0 : t.n];
    // A node qualifies only if it has a parent and both it and the parent have a non-NaN x.
    if (t != null && detailed)
      for (int i = 0; i < t.n; i++)
        if (t.parent[i] >= 0 && !Float.isNaN(t.x[i])
            && !Float.isNaN(t.x[t.parent[i]])) seg[n++] = i;
    // Only the first 60,000 qualifying nodes in node order get segments; the rest are left out of
    // both tree sets.
    n = Math.min(n, MAX_SEGMENTS);
    // The 0.001 floor keeps the colour ratio finite when every g is zero.
    float gMax = 0.001f;
    for (int k = 0; k < n; k++) gMax = Math.max(gMax, t.g[seg[k]]);
    seenAt = new int[n];
    for (int k = 0; k < n; k++) {
      int i = seg[k], p = t.parent[i];
      float c = t.g[i] / gMax;
      bright.add(t.x[p], t.y[p] + 0.04, t.z[p], t.x[i], t.y[i] + 0.04, t.z[i],
          ramp(c, 1.0f, 0xFF), TREE_W);
      // seenBy binary-searches seenAt, so its count holds only while born is nondecreasing in node
      // order.
      seenAt[k] = t.born[i];
    }
    // The dim set holds the same segments in close-time order.
    Integer[] order = new Integer[n];
    for (int k = 0; k < n; k++) order[k] = k;
    // Nodes never closed carry Integer.MAX_VALUE and sort last.
    Arrays.sort(order, (a, b) -> Integer.compare(t.closed[seg[a]], t.closed[seg[b]]));
    closedAt = new int[n];
    for (int j = 0; j < n; j++) {
      int k = order[j], i = seg[k], p = t.parent[i];
      float c = t.g[i] / gMax;
      dim.add(t.x[p], t.y[p] + 0.04, t.z[p], t.x[i], t.y[i] + 0.04, t.z[i],
          ramp(c, 0.55f, 0xAA), TREE_W);
      closedAt[j] = t.closed[i];
    }
    int m = r.path.length;
    double[] px = new double[m], py = new double[m], pz = new double[m];
    for (int k = 0; k < m; k++) {
      px[k] = View.nodeX(r.path[k]) + 0.5; pz[k] = View.nodeZ(r.path[k]) + 0.5;
      // A path step without a height takes the route start's height.
      py[k] = r.pathY != null && k < r.pathY.length ? r.pathY[k] : rt.y[0];
    }
    // Each set sits at its own lift (tree 0.04, grid 0.06, tether 0.08, taut 0.1, feel 0.12) so
    // overlapping lines stay apart.
    for (int k = 1; k < m; k++)
      grid.add(px[k - 1], py[k - 1] + 0.06, pz[k - 1], px[k], py[k] + 0.06, pz[k], 0xDCF0F0F0, GRID_W);
    for (int k = 1; k < rails.n; k++)
      route.add(rails.x[k - 1], rails.y[k - 1] + 0.04, rails.z[k - 1],
          rails.x[k], rails.y[k] + 0.04, rails.z[k], 0xFFFF00FF, ROUTE_W);
    // The tether from the route's last point to the goal column.
    if (rt.viaExit) {
      int e = rt.n - 1;
      // The tether runs level, at the route end's height, to the centre of the goal column.
      beyond.add(rt.x[e], rt.y[e] + 0.08, rt.z[e], rt.goalX + 0.5, rt.y[e] + 0.08,
          rt.goalZ + 0.5, BEYOND_COLOR, BEYOND_W);
    }
    // The earliest close time of every touched column, then the columns sorted by it.
    int x0 = Integer.MAX_VALUE, z0 = x0, x1 = Integer.MIN_VALUE, z1 = x1, cells = 0;
    // cells counts closed nodes with a non-NaN x, not distinct columns.
    if (t != null) for (int i = 0; i < t.n; i++)
      if (t.closed[i] != Integer.MAX_VALUE && !Float.isNaN(t.x[i])) {
        int x = (int) Math.floor(t.x[i]), z = (int) Math.floor(t.z[i]);
        x0 = Math.min(x0, x); z0 = Math.min(z0, z);
        x1 = Math.max(x1, x); z1 = Math.max(z1, z);
        cells++;
      }
    // The long product cannot overflow; a 70,000 by 70,000 box would overflow int.
    long area = cells == 0 ? 0 : (long) (x1 - x0 + 1) * (z1 - z0 + 1);
    if (cells == 0 || area > MAX_CELLS) {
      // Past the limit every column array is null and cellsBy reports 0 for any expansion.
      cellX0 = cellZ0 = cellW = cellH = 0; cellAt = null; cellY = null; cellOrder = null; cellOrderAt = null;
    } else {
      cellX0 = x0; cellZ0 = z0; cellW = x1 - x0 + 1; cellH = z1 - z0 + 1;
      // The area is at most 4,000,000 here, so the int product is exact.
      cellAt = new int[cellW * cellH]; cellY = new float[cellAt.length];
      Arrays.fill(cellAt, Integer.MAX_VALUE);
      int touched = 0;
      for (int i = 0; i < t.n; i++) {
        if (t.closed[i] == Integer.MAX_VALUE || Float.isNaN(t.x[i])) continue;
        int idx = ((int) Math.floor(t.z[i]) - cellZ0) * cellW
            + ((int) Math.floor(t.x[i]) - cellX0);
        if (cellAt[idx] == Integer.MAX_VALUE) touched++;
        // A column keeps its earliest close time and the height of the node closed at that time.
        if (t.closed[i] < cellAt[idx]) { cellAt[idx] = t.closed[i]; cellY[idx] = t.y[i]; }
      }
      // Close time in the high half, column index in the low half: one sort orders both.
      long[] packed = new long[touched];
      for (int idx = 0, k = 0; idx < cellAt.length; idx++)
        if (cellAt[idx] != Integer.MAX_VALUE) packed[k++] = ((long) cellAt[idx] << 32) | idx;
      Arrays.sort(packed);
      cellOrder = new int[touched];
      cellOrderAt = new int[touched];
      for (int j = 0; j < touched; j++) {
        cellOrder[j] = (int) packed[j];
        cellOrderAt[j] = (int) (packed[j] >>> 32);
      }
    }
    // Sized for at least two points; each taut window writes m points into it.
    double[] xyz = new double[3 * Math.max(2, m)];
    // The feel replay: per slice of expansions, the closed node with the lowest h drawn with its
    // ancestry; a slice that closed nothing repeats the previous route. The last window is the grid path.
    feelSteps = t == null ? 0 : Math.min(FEEL_STEPS, Math.max(0, expansions));
    feelFrom = new int[feelSteps + 1];
    feelCount = new int[feelSteps + 1];
    if (feelSteps > 0) {
      int[] best = new int[feelSteps];
      Arrays.fill(best, -1);
      for (int i = 0; i < t.n; i++) {
        int c = t.closed[i];
        if (c != Integer.MAX_VALUE && c < expansions && !Float.isNaN(t.x[i])) {
          // long keeps c * feelSteps from overflowing, and c < expansions keeps w below feelSteps:
          // c 500 of 1000 with 72 windows gives w 36.
          int w = (int) ((long) c * feelSteps / expansions);
          // On equal h the lower node index wins.
          if (best[w] < 0 || t.h[i] < t.h[best[w]]) best[w] = i;
        }
      }
      // Until some window closes a node, the trail is drawn from node 0.
      int last = 0;
      double[] trail = new double[192];
      for (int w = 0; w < feelSteps; w++) {
        if (best[w] >= 0) last = best[w];
        int len = 0;
        // Follows parents until a negative one; ancestors with a NaN x are skipped, so the trail
        // joins the placed ones.
        for (int i = last; i >= 0; i = t.parent[i]) {
          if (!Float.isNaN(t.x[i])) {
            // 192 holds 64 points; the buffer doubles whenever the next point would not fit.
            if (3 * len + 3 > trail.length) trail = Arrays.copyOf(trail, trail.length * 2);
            trail[3 * len] = t.x[i];
            trail[3 * len + 1] = t.y[i] + 0.12;
            trail[3 * len + 2] = t.z[i];
            len++;
          }
        }
        feelFrom[w] = feel.n;
        feel.polyline(trail, len, ORANGE, FEEL_W);
        feelCount[w] = feel.n - feelFrom[w];
      }
    }
    // The final window, reached only at share 1 or more, is the grid path itself.
    feelFrom[feelSteps] = feel.n;
    for (int k = 1; k < m; k++)
      feel.add(px[k - 1], py[k - 1] + 0.12, pz[k - 1], px[k], py[k] + 0.12, pz[k], ORANGE, FEEL_W);
    feelCount[feelSteps] = feel.n - feelFrom[feelSteps];
    // The taut arc's windows: the path points of each leg slide onto that leg's straight line,
    // staggered leg by leg. Without waypoints on the path it switches from path to route halfway.
    tautFrom = new int[TAUT_STEPS + 1];
    tautCount = new int[TAUT_STEPS + 1];
    int[] at = waypointsOnPath(rt, px, pz, m);
    for (int f = 0; f <= TAUT_STEPS; f++) {
      tautFrom[f] = taut.n;
      double u = f / (double) TAUT_STEPS;
      if (at == null) {
        if (f < TAUT_STEPS / 2)
          for (int k = 1; k < m; k++)
            taut.add(px[k - 1], py[k - 1] + 0.1, pz[k - 1], px[k], py[k] + 0.1, pz[k], 0xFFFF00FF, TAUT_W);
        else
          for (int k = 1; k < rt.n; k++) taut.add(rt.x[k - 1], rt.y[k - 1] + 0.1,
              rt.z[k - 1], rt.x[k], rt.y[k] + 0.1, rt.z[k], 0xFFFF00FF, TAUT_W);
      } else {
        // span legs slide at once, 1 to 3. lead runs from 0 to legs + span, so leg L starts moving
        // at lead L-1 and is on its line by L-1+span. With 4 legs at u 0.5, lead is 3.5, so leg 1
        // is done and leg 4 has just begun.
        int legs = rt.n - 1; double span = Math.min(3, Math.max(1, legs));
        for (int i = 0; i < m; i++) {
          double qx = px[i], qy = py[i], qz = pz[i], lead = u * (legs + span);
          // Points at or before the first waypoint, or after the last, get leg 0 and keep their
          // place.
          int leg = legOf(at, i);
          if (leg > 0) {
            double lam = smooth((lead - (leg - 1)) / span);
            double ax = rt.x[leg - 1], ay = rt.y[leg - 1], az = rt.z[leg - 1];
            double bx = rt.x[leg], by = rt.y[leg], bz = rt.z[leg];
            double lx = bx - ax, lz = bz - az, len2 = lx * lx + lz * lz;
            // The projection is horizontal and clamped to the leg; a leg under 1e-9 squared length
            // projects onto its start. Height follows the same fraction s.
            double s = len2 < 1E-9 ? 0
                : Math.max(0, Math.min(1, ((qx - ax) * lx + (qz - az) * lz) / len2));
            double tx = ax + lx * s, ty = ay + (by - ay) * s, tz = az + lz * s;
            qx += (tx - qx) * lam; qy += (ty - qy) * lam; qz += (tz - qz) * lam;
          }
          xyz[3 * i] = qx; xyz[3 * i + 1] = qy + 0.1; xyz[3 * i + 2] = qz;
        }
        taut.polyline(xyz, m, 0xFFFF00FF, TAUT_W);
      }
      tautCount[f] = taut.n - tautFrom[f];
    }
  }

  /** The path index of each route waypoint, found in order, or null when a waypoint is not on the
   *  path. */
  static int[] waypointsOnPath(Route rt, double[] px, double[] pz, int m) {
    // Waypoints match on x and z only, within 0.001. Path points are cell centres, so a waypoint
    // off a centre yields null. j is not advanced after a match, so repeated waypoints share an
    // index.
    if (m == 0 || rt.n == 0) return null;
    int[] at = new int[rt.n];
    for (int k = 0, j = 0; k < rt.n; k++) {
      while (j < m && (Math.abs(px[j] - rt.x[k]) > 0.001 || Math.abs(pz[j] - rt.z[k]) > 0.001)) j++;
      if (j >= m) return null;
      at[k] = j;
    }
    return at;
  }

  private static int legOf(int[] at, int i) {
    // An index equal to waypoint k's index belongs to leg k; the scan is linear in the number of
    // waypoints.
    for (int k = 1; k < at.length; k++) if (i <= at[k]) return i <= at[k - 1] ? 0 : k;
    return 0;
  }

  /**
   * Clamped smoothstep: 0.25 gives 0.15625, 0.5 gives 0.5.
   */
  private static double smooth(double v) {
    v = Math.max(0, Math.min(1, v));
    return v * v * (3 - 2 * v);
  }

  /**
   * A share below 1 always maps below feelSteps, so the grid-path window shows only at share 1 or
   * more.
   */
  int feelStep(double share) { return share >= 1.0 ? feelSteps
      : Math.min(feelSteps, (int) Math.floor(share * feelSteps)); }
  /**
   * The 1e-9 keeps a share such as 5/24 that comes out a hair low from dropping to step 4.
   */
  int tautStep(double share) { return Math.max(0, Math.min(TAUT_STEPS,
      (int) Math.floor(share * TAUT_STEPS + 1e-9))); }
  /**
   * cellsBy and closedBy count closes strictly before expansion e; seenBy counts births up to and
   * including e.
   */
  int cellsBy(int e) { return cellOrderAt == null ? 0 : upper(cellOrderAt, e - 1); }
  int seenBy(int e) { return upper(seenAt, e); }
  int closedBy(int e) { return upper(closedAt, e - 1); }
  /** count of sorted values <= v. */
  private static int upper(int[] a, int v) {
    int lo = 0, hi = a.length;
    while (lo < hi) { int mid = (lo + hi) >>> 1; if (a[mid] <= v) lo = mid + 1; else hi = mid; }
    return lo;
  }

  /** A colour ramp from cyan through violet to pink by t, scaled by bright, with the given alpha. */
  static int ramp(float t, float bright, int alpha) {
    // t at 0, 0.5 and 1 gives (60,230,255), (150,110,255) and (255,90,170) before scaling; bright
    // must stay at or below 1 for each channel to fit a byte.
    t = Math.max(0, Math.min(1, t));
    float r, g, b;
    if (t < 0.5f) { float u = t / 0.5f; r = 60 + 90 * u; g = 230 + -120 * u; b = 255; }
    else { float u = (t - 0.5f) / 0.5f; r = 150 + 105 * u; g = 110 + -20 * u; b = 255 + -85 * u; }
    int ri = (int) (r * bright), gi = (int) (g * bright), bi = (int) (b * bright);
    return alpha << 24 | ri << 16 | gi << 8 | bi;
  }

  /** Outlines every cell of the break run and draws the full path from step k on. */
  void addBreaks(Planner.BreakRun run, PathSearch.Result full, int k, View v) {
    if (run == null) return;
    // Outlines sit 0.01 outside each face so they do not coincide with the block's surfaces.
    double e = 0.01;
    for (long c : run.allCells()) {
      double x0 = Breaks.cellX(c) - e, y0 = Breaks.cellY(c) - e, z0 = Breaks.cellZ(c) - e;
      double x1 = x0 + 1 + 2 * e, y1 = y0 + 1 + 2 * e, z1 = z0 + 1 + 2 * e;
      // Four vertical edges, then the bottom and top rings: twelve edges per cell.
      for (int i = 0; i < 4; i++) {
        double x = (i & 1) == 0 ? x0 : x1, z = (i & 2) == 0 ? z0 : z1;
        breaks.add(x, y0, z, x, y1, z, BREAK_COLOR, BREAK_W);
      }
      for (double y : new double[]{y0, y1}) {
        breaks.add(x0, y, z0, x1, y, z0, BREAK_COLOR, BREAK_W);
        breaks.add(x1, y, z0, x1, y, z1, BREAK_COLOR, BREAK_W);
        breaks.add(x1, y, z1, x0, y, z1, BREAK_COLOR, BREAK_W);
        breaks.add(x0, y, z1, x0, y, z0, BREAK_COLOR, BREAK_W);
      }
    }
    // The first segment drawn ends at step k, and k of 1 or less draws the whole path. A step with
    // a NaN height leaves a gap.
    for (int i = Math.max(1, k); i < full.path.length; i++) {
      long a = full.path[i - 1], b = full.path[i];
      double ha = v.height(a), hb = v.height(b);
      if (Double.isNaN(ha) || Double.isNaN(hb)) continue;
      breaks.add(View.nodeX(a) + 0.5, ha + 0.04, View.nodeZ(a) + 0.5,
          View.nodeX(b) + 0.5, hb + 0.04, View.nodeZ(b) + 0.5, 0xFFFF00FF, ROUTE_W);
    }
  }
}
