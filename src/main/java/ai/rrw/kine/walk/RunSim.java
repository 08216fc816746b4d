package ai.rrw.kine.walk;

import ai.rrw.kine.move.BlockGrid;
import ai.rrw.kine.move.Body;
import ai.rrw.kine.move.GroundPhysics;
import ai.rrw.kine.move.MoveState;
import ai.rrw.kine.search.RecedingSearch;

import java.util.ArrayList;
import java.util.List;

/** Layer 2 run in closed loop: each tick a receding search plans ahead, its first step is applied
 *  to the simulated physics, and the sent yaw and keys are recorded. A recipe is returned once the
 *  body lands on or holds one of the landing cells. */
final class RunSim {
  /**
   * If no landing happens within 50 ticks, the run yields no recipe.
   */
  static final int MAX_TICKS = 50;
  /**
   * Two seconds per replan, in nanoseconds.
   */
  static final long REPLAN_BUDGET = 2_000_000_000L;
  private RunSim() {}

  /** The run goal: target column and height, whether to stand on arrival, the view pitch, the
   *  largest allowed fall, and the parkour options. */
  record Goal(int x, int z, double y, boolean stand, float viewPitch, double maxFall,
      boolean parkour, boolean freeJumps) {}

  /** Overrides for the search's beam and draws when positive. */
  static int beam = 0, draws = 0; static final int BEAM = 8;
  static RecedingSearch.Effort effort() {
    RecedingSearch.Effort e = Layer2.startEffort();
    e.budgetNanos = REPLAN_BUDGET;
    // BEAM applies unless the static beam override is positive; both overrides are shared by every
    // run.
    e.beam = BEAM; if (beam > 0) e.beam = beam;
    if (draws > 0) e.draws = draws;
    return e;
  }
  /** Whether the body's footprint overlaps any landing column. */
  private static boolean landsOn(MoveState q, int[][] land) {
    // The footprint reaches 0.3 either side of the centre; touching a column edge exactly does not
    // count.
    for (int[] l : land)
      if (q.x + 0.3 > l[0] && q.x - 0.3 < l[0] + 1 && q.z + 0.3 > l[2] && q.z - 0.3 < l[2] + 1) return true;
    return false;
  }

  static Recipe run(Field f, BlockGrid g, Body body, Goal goal, MoveState start,
      float sentYaw, float sentPitch, int[][] land) {
    GroundPhysics phys = new GroundPhysics(g, body);
    RunWorld w = new RunWorld(start.copy(), sentYaw, sentPitch);
    RecedingSearch.Effort e = effort();
    int[] prev = null;
    RunModel.FreeMemory mem = null;
    double groundY = start.y;
    List<Float> yaws = new ArrayList<>(); List<Integer> keys = new ArrayList<>();
    for (int t = 0; t < MAX_TICKS; t++) {
      MoveState s = w.s;
      // The model is rebuilt each tick because stand depends on whether the current state has
      // arrived.
      RunModel model = new RunModel(phys, f, goal.x(), goal.z(), goal.viewPitch(), goal.maxFall());
      model.parkour = goal.parkour();
      model.goalY = goal.y();
      model.stand = goal.stand() && model.arrived(s);
      // With free jumps the search aims at the next jump ahead.
      double[] target = goal.parkour() && goal.freeJumps() ? f.jumpAhead(s.x, s.y, s.z, Layer2.FREE_RANGE) : null;
      if (target != null) {
        model.targetX = target[0]; model.targetY = target[1]; model.targetZ = target[2];
        // The memory follows its target: a new target starts a fresh memory.
        long key = RunModel.FreeMemory.key(target[0], target[1], target[2]);
        if (mem == null || mem.target != key) mem = new RunModel.FreeMemory(key);
        model.freeMemory = mem; model.now = t;
      }
      if (body.glide) model.gaits = 9;
      RecedingSearch<RunWorld> rs = new RecedingSearch<>(model);
      // The root's tick count, arrival flag and first yaw are reset each tick, so the search
      // scores from the present state.
      RunWorld root = w.copy(); root.ticks = 0; root.arrived = false; root.firstYaw = Float.NaN;
      // Takeoff height: reset on the ground, in water or on a ladder; kept while airborne.
      if (s.onGround || s.inWater || phys.onClimbable(s)) groundY = s.y;
      root.takeoffY = groundY;
      RecedingSearch.Effort et = e.copy();
      if (s.inWater) et.hold = 8;
      // The previous plan seeds the search. The random seed changes every tick and is 0 on the
      // first.
      RecedingSearch.Result r = RunModel.plan(model, rs, root, prev, 1, et, t * -7046029254386353131L);
      if (r.plan() == null) return null;
      // a plan scoring far above the estimate is no way forward
      if (r.score() - model.estimate(root) >= Layer2.NO_WAY) return null;
      // ground0 records contact before the step; the stall check needs contact both before and
      // after, a tick past 10, and speed at most 0.01.
      prev = r.plan(); boolean ground0 = s.onGround;
      // Only the first planned step is applied; the rest is planned again next tick.
      double cost = model.step(w, r.plan()[0], 0, null);
      if (cost >= 40.0) return null;
      yaws.add(w.sentYaw); keys.add(w.lastKeys);
      MoveState q = w.s;
      // Falling more than 6 below the start ends the run.
      if (q.y < start.y - 6) return null;
      if (Recipe.offFloor(start, q) && !landsOn(q, land)) return null;
      for (int[] l : land) {
        boolean onCol = q.x + 0.3 > l[0] && q.x - 0.3 < l[0] + 1 && q.z + 0.3 > l[2] && q.z - 0.3 < l[2] + 1;
        // A landing needs ground contact, no upward speed, and a height between 0.4 and 1.6 above
        // the column's block y.
        boolean landed = q.onGround && !(q.vy > 0) && onCol && q.y > l[1] + 0.4 && q.y < l[1] + 1.6;
        boolean held = !q.onGround && Recipe.holdsOn(phys, q, l[0], l[1], l[2]);
        if (!landed && !held) continue;
        // Holds one yaw and one key set per applied tick, in order.
        float[] fy = new float[yaws.size()]; int[] fk = new int[keys.size()];
        for (int i = 0; i < fy.length; i++) { fy[i] = yaws.get(i); fk[i] = keys.get(i); }
        // margin is the centre's distance to the nearer column edge. It is negative when the
        // centre is past the edge but the footprint still overlaps.
        Recipe out = Recipe.of(phys, start, fy, fk, l);
        out.how = "layer 2's run, " + fy.length + " ticks";
        // distance to the nearer cell edge at landing
        out.margin = Math.min(Math.min(q.x - l[0], l[0] + 1 - q.x), Math.min(q.z - l[2], l[2] + 1 - q.z));
        return out;
      }
      // stuck on the ground with no horizontal speed: give up
      if (ground0 && q.onGround && t > 10
          && q.vx * q.vx + q.vz * q.vz <= 1e-4) return null;
    }
    return null;  // out of ticks
  }

}
