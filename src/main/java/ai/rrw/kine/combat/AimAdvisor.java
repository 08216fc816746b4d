package ai.rrw.kine.combat;

import ai.rrw.kine.compat.Compat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Hit-chance and best-aim estimates for the bow overlay.
 *
 * <p>Both are Monte Carlo estimates over the shot's spread ({@link HitChance}) against the
 * target's predicted {@link Ballistics.Course}:
 * <ul>
 * <li>{@link #update} / {@link #chance} — <b>hit chance</b>: the fraction of rolled shots that
 * land. A falling course is scored against its whole predicted drop ({@code Target.falling}).</li>
 * <li>{@link #aimOffset} — <b>where to hold</b>: an up/sideways offset from the solved aim,
 * {@code ZERO} when there is no fresh suggestion.</li>
 * </ul>
 * The estimates run on worker threads; the block boxes they score against are gathered on the
 * calling thread along the shot path.</p>
 */
public final class AimAdvisor {

  /** Rolled shots per asynchronous hit-chance estimate. */
  private static final int ROLLS = 4096;

  /** A result older than this many ticks is no longer reported. */
  private static final int STALE_TICKS = 20;

  /** Cap on the ticks of flight that are simulated. */
  private static final int MAX_FLIGHT_TICKS = 200;

  /** Most uncached block reads a single path march may spend. */
  private static final int MAX_BLOCK_READS = 60_000;

  /** Lifetime of the block-shape cache, in game ticks (see {@link #refreshShapes}). */
  private static final int SHAPE_CACHE_TICKS = 10;

  private AimAdvisor() {}

  /**
   * Cached per-cell collision boxes along the trajectory, keyed by {@link BlockPos#asLong}.
   * Only touched from the thread calling {@link #update} and {@link #chanceNow}, never from the
   * workers, so a plain map is used. It is dropped when the level changes, when the game time
   * moves backwards, or once it is {@link #SHAPE_CACHE_TICKS} ticks old.
   */
  private static final Map<Long, List<HitChance.Box>> shapes = new HashMap<>();
  private static ClientLevel shapesLevel = null;
  private static long shapesTime = Long.MIN_VALUE;

  private record ChanceResult(int targetId, double chance, long gameTime) {}

  private record BestResult(int targetId, double up, double side, long gameTime) {}

  private static volatile ChanceResult lastChance = null;
  private static volatile BestResult lastBest = null;
  // Busy flags: while an estimate is still running on its worker, a new one is skipped rather
  // than queued.
  private static final AtomicBoolean chanceBusy = new AtomicBoolean();
  private static final AtomicBoolean bestBusy = new AtomicBoolean();

  // One daemon worker each, so neither keeps the JVM alive and the Monte Carlo runs off the
  // calling thread.
  private static final ExecutorService chanceWorker = worker("kine-hit-chance");
  private static final ExecutorService bestWorker = worker("kine-best-aim");

  private static ExecutorService worker(String name) {
    return Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, name);
      t.setDaemon(true);
      return t;
    });
  }

  /**
   * Start the estimates: chance from the player's <em>actual</em> shot against the target's
   * predicted course; and, when {@code wantBest}, where to aim using {@code aimSpec}. Both are
   * dispatched to worker threads; an estimate whose worker is still busy is skipped.
   *
   * @param spawn      arrow spawn position
   * @param dir        direction the shot is pointed
   * @param spec       the player's <em>actual</em> shot, for the chance estimate
   * @param aimSpec    the shot used to solve aim directions (best-aim only)
   * @param course     the target's predicted course
   * @param wantBest   whether to run the best-aim estimate at all
   * @param leadTicks  lead time at which the target's course is sampled
   */
  public static void update(ClientLevel level, Vec3 spawn, Vec3 dir, Ballistics.Spec spec,
                            Ballistics.Spec aimSpec, Vec3 shooterMotion, boolean onGround,
                            net.minecraft.world.entity.Entity target, Ballistics.Course course,
                            boolean wantBest, double leadTicks) {
    // Cheap pre-check so nothing is built or read when neither estimate can start; the worker is
    // only claimed by the compareAndSet further down.
    boolean doChance = !chanceBusy.get();
    boolean doBest = wantBest && !bestBusy.get();
    if (!doChance && !doBest) return;
    // On the ground the shooter's vertical motion is not inherited, only the horizontal part; a spec
    // that inherits none (the crossbow's) gets none.
    Vec3 inherited = spec.inherits() ? shooterMotion : Vec3.ZERO;
    HitChance.Shot shot = new HitChance.Shot(spawn.x, spawn.y, spawn.z,
        dir.x, dir.y, dir.z, spec.speed(), 1.0,
        inherited.x, onGround ? 0 : inherited.y, inherited.z);
    Vec3 m = course.motion();
    // Target box moved to where the course puts it at the lead time.
    net.minecraft.world.phys.AABB bb = target.getBoundingBox().move(course.at(leadTicks));
    HitChance.Box box = new HitChance.Box(bb.minX, bb.minY, bb.minZ, bb.maxX, bb.maxY, bb.maxZ);
    // A falling course carries only horizontal motion plus a per-tick drop table from the lead
    // time over at most MAX_FLIGHT_TICKS ticks.
    HitChance.Target tgt = course.falls()
        ? HitChance.Target.falling(box, m.x, m.z, course.dyTable(leadTicks, MAX_FLIGHT_TICKS))
        : new HitChance.Target(box, m.x, m.y, m.z);
    // Aim direction that makes {@code aimSpec} meet the course at a given point.
    HitChance.Aimer aimer = (px, py, pz) -> {
      Vec3 d = Ballistics.solveAim(spawn, new Vec3(px, py, pz), course, leadTicks,
          aimSpec, shooterMotion, onGround)
          .subtract(spawn).normalize();
      return new double[] {d.x, d.y, d.z};
    };
    int id = target.getId();
    // Results are stamped with this dispatch time, not completion time, so staleness counts from
    // when the blocks were read.
    long now = Compat.gameTime(level);
    // Fresh shapes before anyone reads them (chance and best aim share the cache).
    refreshShapes(level, now);
    if (doChance) {
      // Flight length to check, from the actual shot.
      int maxTicks = ticksPast(shot, tgt);
      // Blocks gathered here (cached, copies) so the worker never touches the level. Widen 0:
      // the actual shot rolls the bare spread.
      List<List<HitChance.Box>> perTick = blocksAlong(level, shot, maxTicks, 0);
      // Read budget ran out: report NaN rather than a chance scored against a partial world.
      if (perTick == null) {
        // Stored without running a worker; it replaces any earlier result, including one for
        // another target, and chance() reports it as NaN.
        lastChance = new ChanceResult(id, Double.NaN, now);
      } else if (chanceBusy.compareAndSet(false, true)) {
        HitChance.Blocks blocks = byAge(perTick);
        chanceWorker.execute(() -> {
          try {
            lastChance = new ChanceResult(id, HitChance.chance(shot, tgt, blocks, ROLLS, maxTicks), now);
          } catch (RuntimeException e) {
            lastChance = null; // unknown, not a misleading number
          } finally {
            chanceBusy.set(false);
          }
        });
      }
    }
    if (doBest) {
      HitChance.Box b = tgt.box();
      // Shot aimed at the centre of the target box.
      double[] c = aimer.aim(b.centerX(), b.centerY(), b.centerZ());
      Vec3 aimInherited = aimSpec.inherits() ? shooterMotion : Vec3.ZERO;
      HitChance.Shot aimShot = new HitChance.Shot(spawn.x, spawn.y, spawn.z, c[0], c[1], c[2],
          aimSpec.speed(), 1.0, aimInherited.x, onGround ? 0 : aimInherited.y, aimInherited.z);
      // The best-aim march starts from the centre-aimed shot, not from the player's actual
      // direction.
      HitChance.Shot centreShot = aimShot;
      // Vertical reach gets a 0.3 margin; horizontal uses the wider of the X and Z extents. For a
      // 0.6 by 1.8 box, halfH is 1.2, halfW is 0.3, and the widening is 1.2 * 1.2 = 1.44 blocks.
      double halfH = (b.maxY() - b.minY()) / 2 + 0.3;
      double halfW = Math.max(b.maxX() - b.minX(), b.maxZ() - b.minZ()) / 2;
      // Blocks along the centre shot, widened to cover the offsets tried around the target box.
      int maxTicks = ticksPast(centreShot, tgt);
      List<List<HitChance.Box>> perTick = blocksAlong(level, centreShot, maxTicks,
          1.2 * Math.max(halfH, halfW));
      if (perTick == null) {
        // An exhausted budget clears any earlier suggestion at once, so aimOffset shows ZERO
        // instead of an older offset.
        lastBest = null;
      } else if (bestBusy.compareAndSet(false, true)) {
        HitChance.Blocks blocks = byAge(perTick);
        bestWorker.execute(() -> {
          try {
            HitChance.Aim a = HitChance.bestAim(aimShot, tgt, blocks, maxTicks, aimer);
            // null: no suggestion, so no offset is shown.
            lastBest = a == null ? null
                : new BestResult(id, a.up(), a.side(), now);
          } catch (RuntimeException e) {
            lastBest = null; // hold centre rather than a number from a failed estimate
          } finally {
            bestBusy.set(false);
          }
        });
      }
    }
  }

  /**
   * Refresh the block-read cache: drop it when the level changes, when the game time moves
   * <em>backwards</em>, or once it is {@link #SHAPE_CACHE_TICKS} ticks old.
   */
  private static void refreshShapes(ClientLevel level, long now) {
    // Filled at tick 100, the cache is reused through 109 and cleared at 110; a time below
    // shapesTime also clears it.
    if (level != shapesLevel || now < shapesTime || now - shapesTime >= SHAPE_CACHE_TICKS) {
      shapes.clear();
      shapesLevel = level;
      shapesTime = now;
    }
  }

  /**
   * Synchronous twin of {@link #update}'s chance estimate. {@code spec} is the player's actual
   * shot.
   *
   * @return the hit chance in [0, 1], or <b>NaN</b> if the block read budget ran out along the
   *         path, rather than a chance scored against a partial world.
   */
  public static double chanceNow(ClientLevel level, Vec3 spawn, Vec3 dir, Ballistics.Spec spec,
                                 Vec3 shooterMotion, boolean onGround,
                                 net.minecraft.world.entity.Entity target, Ballistics.Course course,
                                 double leadTicks, int rolls) {
    Vec3 inherited = spec.inherits() ? shooterMotion : Vec3.ZERO;
    HitChance.Shot shot = new HitChance.Shot(spawn.x, spawn.y, spawn.z,
        dir.x, dir.y, dir.z, spec.speed(), 1.0,
        inherited.x, onGround ? 0 : inherited.y, inherited.z);
    Vec3 m = course.motion();
    net.minecraft.world.phys.AABB bb = target.getBoundingBox().move(course.at(leadTicks));
    HitChance.Box box = new HitChance.Box(bb.minX, bb.minY, bb.minZ, bb.maxX, bb.maxY, bb.maxZ);
    HitChance.Target tgt = course.falls()
        ? HitChance.Target.falling(box, m.x, m.z, course.dyTable(leadTicks, MAX_FLIGHT_TICKS))
        : new HitChance.Target(box, m.x, m.y, m.z);
    // Fresh shapes, same as update().
    refreshShapes(level, Compat.gameTime(level));
    int maxTicks = ticksPast(shot, tgt);
    List<List<HitChance.Box>> perTick = blocksAlong(level, shot, maxTicks, 0);
    // Same contract as update(): no partial world is scored.
    if (perTick == null) return Double.NaN;
    return HitChance.chance(shot, tgt, byAge(perTick), rolls, maxTicks);
  }

  /** Collision boxes along the shot path by tick-of-flight, absent = none there. */
  private static HitChance.Blocks byAge(List<List<HitChance.Box>> perTick) {
    // Ages past the table see no blocks.
    return age -> age < perTick.size() ? perTick.get(age) : List.of();
  }

  /**
   * Latest hit chance for {@code targetId}, but only if fresh at {@code gameTime}; otherwise
   * (no result yet, another target, stale) {@code NaN}.
   */
  public static double chance(int targetId, long gameTime) {
    ChanceResult r = lastChance;
    // Inclusive bound: a result stamped at 100 is reported through 120 and is NaN from 121.
    return (r != null && r.targetId() == targetId && gameTime - r.gameTime() <= STALE_TICKS)
        ? r.chance() : Double.NaN;
  }

  /**
   * The suggested aim offset for {@code target} from the last best-aim result, as a world-space
   * {@code (perpX, up, perpZ)}: {@code up} vertical and the sideways part along the horizontal
   * perpendicular to the bearing from {@code from}. {@code ZERO} when there is no result for this
   * target within {@link #STALE_TICKS}, or the target is straight above or below {@code from}.
   */
  public static Vec3 aimOffset(net.minecraft.world.entity.Entity target, Vec3 from, long gameTime) {
    BestResult r = lastBest;
    if (r == null || r.targetId() != target.getId()
        || gameTime - r.gameTime() > STALE_TICKS) return Vec3.ZERO;
    Vec3 c = target.getBoundingBox().getCenter();
    double bx = c.x - from.x, bz = c.z - from.z;
    double d = Math.sqrt(bx * bx + bz * bz);
    // Without this, the division below has no bearing to normalise.
    if (d < 1e-6) return Vec3.ZERO;
    // Unit horizontal perpendicular of the bearing, so the offset's horizontal length equals
    // r.side().
    return new Vec3(-bz / d * r.side(), r.up(), bx / d * r.side());
  }

  /**
   * Ticks until the shot's horizontal travel has passed the target (plus a margin and the
   * target's drift), capped at {@link #MAX_FLIGHT_TICKS}.
   */
  private static int ticksPast(HitChance.Shot s, HitChance.Target t) {
    // The aim vector is normalised here, so its length does not change the speed.
    double len = Math.sqrt(s.aimX() * s.aimX() + s.aimY() * s.aimY() + s.aimZ() * s.aimZ());
    double vx = s.aimX() / len * s.speed() + s.inheritX();
    double vz = s.aimZ() / len * s.speed() + s.inheritZ();
    double vh = Math.sqrt(vx * vx + vz * vz);
    double h = 0;
    double tx = t.box().centerX() - s.x(), tz = t.box().centerZ() - s.z();
    // A 3-block margin past the target's horizontal centre.
    double target = Math.sqrt(tx * tx + tz * tz) + 3.0;
    double drift = Math.hypot(t.vx(), t.vz());
    for (int i = 1; i <= MAX_FLIGHT_TICKS; i++) {
      h += vh;
      // Must use the same float drag as blocksAlong, or the table length and the simulated flight
      // disagree.
      vh *= HitChance.DRAG;
      // Worked example: with vh 3, distance 20 and no drift, h passes 23 on tick 8 (about 23.18),
      // giving 10.
      if (h > target + drift * i) return Math.min(MAX_FLIGHT_TICKS, i + 2);
    }
    // Reached when horizontal speed never carries the shot past the target, as in a near-vertical
    // shot.
    return MAX_FLIGHT_TICKS;
  }

  /**
   * One march along the shot's nominal path: per tick, the collision boxes of all blocks within a
   * radius around that tick's segment. The radius grows with the spread's reach over the distance
   * travelled, plus a fixed margin and {@code extra}. Boxes come from and are added to the
   * {@link #shapes} cache.
   *
   * @return age-indexed boxes (index 0 = shooter position, always empty), or {@code null} when
   *         the read budget ran out, since a truncated table would score cover as open.
   */
  private static List<List<HitChance.Box>> blocksAlong(ClientLevel level, HitChance.Shot s,
                                                       int maxTicks, double extra) {
    double len = Math.sqrt(s.aimX() * s.aimX() + s.aimY() * s.aimY() + s.aimZ() * s.aimZ());
    double x = s.x(), y = s.y(), z = s.z();
    double vx = s.aimX() / len * s.speed() + s.inheritX();
    double vy = s.aimY() / len * s.speed() + s.inheritY();
    double vz = s.aimZ() / len * s.speed() + s.inheritZ();
    // With the uncertainty of 1.0 used by both callers, this is about 0.0298 per block.
    double reach = HitChance.SPREAD * s.uncertainty() * Math.sqrt(3.0); // spread radius per block travelled
    double travelled = 0;
    // Uncached block reads spent in this march.
    int reads = 0;
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    // Age 0 plus one entry per tick, so the list size is maxTicks + 1.
    List<List<HitChance.Box>> out = new ArrayList<>(maxTicks + 1);
    out.add(List.of()); // age 0 = the shooter's position
    for (int age = 1; age <= maxTicks; age++) {
      double nx = x + vx, ny = y + vy, nz = z + vz;
      travelled += Math.sqrt(vx * vx + vy * vy + vz * vz);
      // Example: 30 blocks in with no extra, r is about 0.0298 * 30 + 0.8, so about 1.7 blocks.
      double r = reach * travelled + 0.8 + extra;
      // Floor before the cast, so negative coordinates round down rather than toward zero.
      int x0 = (int) Math.floor(Math.min(x, nx) - r), x1 = (int) Math.floor(Math.max(x, nx) + r);
      int y0 = (int) Math.floor(Math.min(y, ny) - r), y1 = (int) Math.floor(Math.max(y, ny) + r);
      int z0 = (int) Math.floor(Math.min(z, nz) - r), z1 = (int) Math.floor(Math.max(z, nz) + r);
      List<HitChance.Box> near = new ArrayList<>();
      for (int bx = x0; bx <= x1; bx++)
        for (int by = y0; by <= y1; by++)
          for (int bz = z0; bz <= z1; bz++) {
            long key = BlockPos.asLong(bx, by, bz);
            List<HitChance.Box> sh = shapes.get(key);
            if (sh == null) {
              // Only cache misses count, and the count restarts with each march, so a warm cache
              // lets a longer path through.
              if (++reads > MAX_BLOCK_READS) return null; // no partial table
              pos.set(bx, by, bz);
              net.minecraft.world.phys.shapes.VoxelShape v =
                  level.getBlockState(pos).getCollisionShape(level, pos);
              if (v.isEmpty()) {
                // Empty cells are cached too, so air is not read again while the cache lives.
                sh = List.of();
              } else {
                sh = new ArrayList<>();
                for (net.minecraft.world.phys.AABB a : v.toAabbs())
                  sh.add(new HitChance.Box(a.minX + bx, a.minY + by, a.minZ + bz,
                      a.maxX + bx, a.maxY + by, a.maxZ + bz));
              }
              shapes.put(key, sh);
            }
            // A box near two consecutive segments appears in both ticks' lists.
            near.addAll(sh);
          }
      out.add(near);
      // The segment is taken with the velocity before decay, matching ticksPast, which adds speed
      // before applying drag.
      x = nx; y = ny; z = nz;
      // Drag, then gravity.
      vx *= HitChance.DRAG; vy *= HitChance.DRAG; vz *= HitChance.DRAG;
      vy -= HitChance.GRAVITY;
    }
    return out;
  }
}
