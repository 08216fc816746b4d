package ai.rrw.kine.combat;

import ai.rrw.kine.compat.Rules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

/**
 * How likely an arrow is to reach a target, simulated tick by tick with arrow
 * drag and gravity, so callers can rank shots and pick the aim with the best chance.
 *
 * <p>The chance is a quasi-Monte-Carlo estimate: a fixed set of spread samples is
 * reused for every candidate direction, so candidates are compared on the same samples.
 * A sample counts as a hit when its flight reaches the target's box (or the box
 * widened by {@link #margin}) before it enters a block.
 */
public final class HitChance {

    private HitChance() {}

    /** Spread per unit of shot uncertainty. */
    public static final double SPREAD = 0.0172275;
    /** Per-tick velocity retention. */
    public static final double DRAG = 0.99f;
    /** Downward acceleration, blocks/tick². */
    public static final double GRAVITY = 0.05;

    /** Axis-aligned box in world coordinates. */
    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {

        /** The box an entity whose feet are at (x, y, z) has. */
        public static Box ofFeet(double x, double y, double z, double width, double height) {
            // Example: width 0.6 with feet at x = 10 gives minX 9.7 and maxX 10.3.
            double h = width / 2.0;
            return new Box(x - h, y, z - h, x + h, y + height, z + h);
        }

        public Box inflate(double d) {
            return new Box(minX - d, minY - d, minZ - d, maxX + d, maxY + d, maxZ + d);
        }

        public Box move(double dx, double dy, double dz) {
            return new Box(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
        }

        public double centerX() {
            return (minX + maxX) / 2;
        }

        public double centerY() {
            return (minY + maxY) / 2;
        }

        public double centerZ() {
            return (minZ + maxZ) / 2;
        }

        /**
         * Half-open: a point on a max face is outside, so two boxes sharing a face never both
         * contain it.
         */
        public boolean contains(double x, double y, double z) {
            return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
        }

        /**
         * Entry fraction (0, 1) of the segment origin → origin + velocity into this
         * box through one of its faces, or NaN on a miss. Faces are widened by a
         * small epsilon.
         */
        public double clip(double ox, double oy, double oz,
                double vx, double vy, double vz) {
            // Starting best at 1 drops entries beyond the segment's end. Because t must be above
            // 0, a face at or behind the origin is ignored, so a segment that starts inside the
            // box reports a miss.
            double best = 1.0;
            boolean miss = true;
            double eps = 1e-7;

            // An axis whose velocity is within eps of zero crosses none of its faces and is
            // skipped; the other axes still find the entry.
            if (vx > eps || vx < -eps) {
                // Only the near face on each axis can be an entry: the min face when moving in +,
                // the max face when moving in -.
                double t = ((vx > 0 ? minX : maxX) - ox) / vx;
                double py = oy + t * vy, pz = oz + t * vz;
                if (t > 0 && t < best && minY - eps < py && py < maxY + eps && minZ - eps < pz && pz < maxZ + eps) {
                    best = t;
                    miss = false;
                }
            }
            if (vy > eps || vy < -eps) {
                double t = ((vy > 0 ? minY : maxY) - oy) / vy;
                double pz = oz + t * vz, px = ox + t * vx;
                if (t > 0 && t < best && minZ - eps < pz && pz < maxZ + eps && minX - eps < px && px < maxX + eps) {
                    best = t;
                    miss = false;
                }
            }
            if (vz > eps || vz < -eps) {
                double t = ((vz > 0 ? minZ : maxZ) - oz) / vz;
                double px = ox + t * vx, py = oy + t * vy;
                if (t > 0 && t < best && minX - eps < px && px < maxX + eps && minY - eps < py && py < maxY + eps) {
                    best = t;
                    miss = false;
                }
            }
            return miss ? Double.NaN : best;
        }
    }

    /**
     * The blocks that matter at a given arrow age. {@link #of} turns a fixed list
     * into a source that returns it for every age.
     */
    public interface Blocks {
        List<HitChance.Box> near(int age);

        static Blocks of(List<HitChance.Box> all) {
            // The same list object comes back for every age, so Indexed builds a single grid for
            // all ages.
            return age -> all;
        }
    }

    /**
     * A uniform grid of unit cells over a set of blocks, so point and segment
     * queries only look at the boxes in the cells they touch.
     */
    static final class Grid {
        // Widening of the cell ranges a segment query covers.
        private static final double EPS = 1e-6;
        // Boxes larger than this along any axis are not put into cells.
        private static final double BIG = 4.0;
        // Above this many cells, every box is scanned instead.
        private static final int MAX_CELLS = 1 << 20;

        // Boxes checked by every query instead of being filed into cells.
        private final Box[] every;
        private final int x0, y0, z0, nx, ny, nz;
        private final int[] start; // CSR offsets per cell
        private final Box[] items; // boxes filed by cell

        Grid(List<Box> boxes) {
            List<Box> all = new ArrayList<>();
            List<Box> filed = new ArrayList<>();
            int ax = Integer.MAX_VALUE, ay = ax, az = ax;
            int bx = Integer.MIN_VALUE, by = bx, bz = bx;
            for (Box b : boxes) {
                // A large box would be filed into many cells, so it goes to every instead and is
                // clipped on each query.
                if (b.maxX() - b.minX() > BIG || b.maxY() - b.minY() > BIG || b.maxZ() - b.minZ() > BIG) {
                    all.add(b);
                    continue;
                }
                filed.add(b);
                ax = Math.min(ax, lo(b.minX()));
                bx = Math.max(bx, hi(b.minX(), b.maxX()));
                ay = Math.min(ay, lo(b.minY()));
                by = Math.max(by, hi(b.minY(), b.maxY()));
                az = Math.min(az, lo(b.minZ()));
                bz = Math.max(bz, hi(b.minZ(), b.maxZ()));
            }
            // Too large a span falls back to scanning instead of sizing an index.
            long cells = filed.isEmpty() ? 0 : (long) (bx - ax + 1) * (by - ay + 1) * (bz - az + 1);
            // cells is a long, so a wide span can pass MAX_CELLS here without overflowing. The
            // (int) casts below rely on cells being at most MAX_CELLS.
            if (cells > MAX_CELLS) {
                all.addAll(filed);
                filed.clear();
                cells = 0;
            }
            this.every = all.toArray(new Box[0]);
            // An empty index: nx = 0 makes contains return before it reads start, and firstEntry
            // returns before the cell loop because items is empty.
            if (cells == 0) {
                this.x0 = this.y0 = this.z0 = 0;
                this.nx = this.ny = this.nz = 0;
                this.start = new int[] {0};
                this.items = new Box[0];
                return;
            }
            this.x0 = ax;
            this.y0 = ay;
            this.z0 = az;
            this.nx = bx - ax + 1;
            this.ny = by - ay + 1;
            this.nz = bz - az + 1;
            // Compressed layout: items[start[c]] up to items[start[c + 1]] belong to cell c.
            // Counts go into start[c + 1], a prefix sum turns them into offsets, then each box is
            // copied into every cell it spans.
            this.start = new int[(int) cells + 1];
            for (Box b : filed)
                forCells(b, c -> start[c + 1]++);
            for (int c = 0; c < cells; c++)
                start[c + 1] += start[c];
            this.items = new Box[start[(int) cells]];
            // fill is a write cursor per cell, so start keeps the final offsets.
            int[] fill = start.clone();
            for (Box b : filed)
                forCells(b, c -> items[fill[c]++] = b);
        }

        // First and last unit cell a box spans along one axis.
        private static int lo(double min) {
            return (int) Math.floor(min);
        }

        private static int hi(double min, double max) {
            // ceil(max) - 1 keeps a box that ends on a whole number out of the next cell: minX 2,
            // maxX 3 gives cells 2..2. The max with floor(min) still gives a zero-width box one
            // cell.
            return Math.max((int) Math.floor(min), (int) Math.ceil(max) - 1);
        }

        private void forCells(Box b, IntConsumer f) {
            // Cell index is (i * ny + j) * nz + k, so k varies fastest; firstEntry relies on this
            // order.
            for (int i = lo(b.minX()); i <= hi(b.minX(), b.maxX()); i++)
                for (int j = lo(b.minY()); j <= hi(b.minY(), b.maxY()); j++)
                    for (int k = lo(b.minZ()); k <= hi(b.minZ(), b.maxZ()); k++)
                        f.accept(((i - x0) * ny + (j - y0)) * nz + (k - z0));
        }

        boolean contains(double x, double y, double z) {
            for (Box b : every)
                if (b.contains(x, y, z))
                    return true;
            // Boxes are half-open, so a point can only lie in boxes filed under the cell at floor
            // of each coordinate, and no neighbour cell is needed.
            int i = (int) Math.floor(x) - x0, j = (int) Math.floor(y) - y0, k = (int) Math.floor(z) - z0;
            if (i < 0 || i >= nx || j < 0 || j >= ny || k < 0 || k >= nz)
                return false;
            int c = (i * ny + j) * nz + k;
            for (int n = start[c]; n < start[c + 1]; n++)
                if (items[n].contains(x, y, z))
                    return true;
            return false;
        }

        /** Entry fraction of the flown segment into the nearest block, or 1. */
        double firstEntry(double ox, double oy, double oz, double vx, double vy, double vz) {
            double best = 1.0;
            for (Box b : every) {
                // clip gives NaN on a miss, and NaN < best is false, so misses never lower best.
                double t = b.clip(ox, oy, oz, vx, vy, vz);
                if (t < best)
                    best = t;
            }
            if (items.length == 0)
                return best;
            // The corridor widens by eps per axis, so its cell ranges do too.
            int ia = Math.max(0, (int) Math.floor(Math.min(ox, ox + vx) - EPS) - x0);
            // The clamps can leave a start above its end when the segment lies outside the grid;
            // the loops then do nothing.
            int ib = Math.min(nx - 1, (int) Math.floor(Math.max(ox, ox + vx) + EPS) - x0);
            int ja = Math.max(0, (int) Math.floor(Math.min(oy, oy + vy) - EPS) - y0);
            int jb = Math.min(ny - 1, (int) Math.floor(Math.max(oy, oy + vy) + EPS) - y0);
            int ka = Math.max(0, (int) Math.floor(Math.min(oz, oz + vz) - EPS) - z0);
            int kb = Math.min(nz - 1, (int) Math.floor(Math.max(oz, oz + vz) + EPS) - z0);
            // Cells with consecutive k are adjacent, so one (i, j) column is a contiguous run.
            for (int i = ia; i <= ib; i++)
                for (int j = ja; j <= jb; j++)
                    for (int k = ((i * ny + j) * nz + ka), end = k + (kb - ka); k <= end; k++)
                        for (int n = start[k]; n < start[k + 1]; n++) {
                            // A box spanning several cells can be clipped more than once; only the
                            // minimum is kept, so this is harmless.
                            double t = items[n].clip(ox, oy, oz, vx, vy, vz);
                            if (t < best)
                                best = t;
                        }
            return best;
        }
    }

    /**
     * Per-age grids, built lazily. When consecutive ages return the same list,
     * the previous grid is reused.
     */
    private static final class Indexed {
        /**
         * One Indexed is made per public call, and bestAim shares one across all its aim points,
         * so each grid is built once per search.
         */
        private final Blocks blocks;
        private Grid[] grids = new Grid[0];
        private List<Box> lastList = null;
        private Grid lastGrid = null;

        private Indexed(Blocks blocks) {
            this.blocks = blocks;
        }

        Grid grid(int age) {
            // Growing to at least age + 1, otherwise doubling, lets ages arrive in any order.
            if (age >= grids.length)
                grids = Arrays.copyOf(grids, Math.max(age + 1, 2 * grids.length));
            Grid g = grids[age];
            if (g == null) {
                List<Box> l = blocks.near(age);
                // Reuse is by identity, not equals: only the very list object returned for the
                // previous build shares its grid.
                g = l == lastList ? lastGrid : new Grid(l);
                lastList = l;
                lastGrid = g;
                grids[age] = g;
            }
            return g;
        }
    }

    /**
     * One shot's fixed parameters. {@code inheritX/Y/Z} is velocity in blocks/tick
     * added to the arrow's launch velocity.
     */
    public record Shot(double x, double y, double z, double aimX, double aimY, double aimZ,
            double speed, double uncertainty, double inheritX, double inheritY, double inheritZ) {
        public Shot aimed(double aimX, double aimY, double aimZ) {
            return new Shot(x, y, z, aimX, aimY, aimZ, speed, uncertainty, inheritX, inheritY, inheritZ);
        }
    }

    /**
     * A target box that moves with age. With {@code dy} the vertical offset at each
     * age is read from it ({@code low} holds the lowest offset from each age on);
     * without it the box moves by {@code vx}/{@code vy}/{@code vz} per age.
     */
    public record Target(Box box, double vx, double vy, double vz,
            double[] dy, double[] low) {
        public Target(Box box, double vx, double vy, double vz) {
            this(box, vx, vy, vz, null, null);
        }

        public static Target still(Box box) {
            return new Target(box, 0, 0, 0);
        }

        public static Target falling(Box box, double vx, double vz, double[] dy) {
            // low is a suffix minimum: dy = {0, -0.1, -0.3, -0.2} gives low = {-0.3, -0.3, -0.3,
            // -0.2}.
            double[] low = new double[dy.length];
            double m = Double.POSITIVE_INFINITY;
            for (int age = dy.length - 1; age >= 0; age--)
                low[age] = (m = Math.min(m, dy[age]));
            // vy keeps the first step, dy[1] - dy[0], but fly reads dy whenever it is set. fly
            // indexes dy.length - 1, so dy must not be empty.
            return new Target(box, vx, dy.length > 1 ? dy[1] - dy[0] : 0, vz, dy, low);
        }
    }

    /**
     * The aim {@link #bestAim} settled on: the direction, the point it aims at,
     * its chance, and {@code up}/{@code side}, the point's offsets from the target's
     * centre vertically and sideways.
     */
    public record Aim(double dirX, double dirY, double dirZ, double pointX, double pointY, double pointZ,
            double chance, double up, double side) {}

    /** The bow's shot power after holding it for the given ticks, clamped to at most 1. */
    public static float bowPower(int ticksHeld) {
        // Examples: 10 ticks gives (0.25 + 1) / 3, about 0.417; 20 ticks gives exactly 1, and
        // longer holds clamp to 1.
        float pow = ticksHeld / 20.0f;
        pow = (pow * pow + pow * 2.0f) / 3.0f;
        return Math.min(pow, 1.0f);
    }

    /**
     * How far around the target box a flight still counts as a hit at the given
     * age: 0.3 when {@link Rules#FIXED_HIT_MARGIN} is set, otherwise ramping from 0
     * at age 2 up to 0.3.
     */
    public static double margin(int age) {
        // 0.3f is a float widened to double, so this is the float nearest 0.3. Ramp example: age 5
        // gives 0.15, age 8 or older gives 0.3.
        if (Rules.FIXED_HIT_MARGIN)
            return 0.3f;
        return Math.max(0f, Math.min(0.3f, (age - 2) / 20.0f));
    }

    public static double triangleQuantile(double p, double a) {
        // Inverse CDF of the symmetric triangular distribution on [-a, a] with mode 0: p = 0 gives
        // -a, p = 0.125 gives -a/2, p = 0.5 gives 0.
        return p <= 0.5 ? a * (Math.sqrt(2 * p) - 1) : a * (1 - Math.sqrt(2 * (1 - p)));
    }

    /**
     * {@code n} spread sample triples (x, y, z): Halton points in bases 2, 3 and 5
     * mapped onto a triangular distribution over [-1, 1].
     */
    public static double[][] rolls(int n) {
        int[] base = {2, 3, 5};
        double[][] out = new double[n][3];
        // Indexing starts at i + 1 because index 0 has radical inverse 0 in every base, which
        // would put one sample at (-1, -1, -1).
        for (int i = 0; i < n; i++)
            for (int k = 0; k < 3; k++)
                out[i][k] = triangleQuantile(radicalInverse(i + 1, base[k]), 1);
        return out;
    }

    private static double radicalInverse(int i, int b) {
        // Mirrors the base-b digits of i about the point: i = 6 in base 2 is 110, giving 0.011,
        // which is 0.375.
        double f = 1, r = 0;
        for (; i > 0; i /= b)
            r += (f /= b) * (i % b);
        return r;
    }

    /**
     * One array per n, shared by every caller, so its contents must not be changed.
     */
    private static final Map<Integer, double[][]> cachedRolls = new ConcurrentHashMap<>();
    static final double TIE = 0.005;

    private static double[][] rollsCached(int n) {
        return cachedRolls.computeIfAbsent(n, HitChance::rolls);
    }

    /** Fraction of {@code n} spread samples whose flight hits the target. */
    public static double chance(Shot shot, Target target, Blocks blocks, int n, int maxTicks) {
        return chance(shot, target, new Indexed(blocks), n, maxTicks);
    }

    private static double chance(Shot shot, Target target, Indexed blocks, int n, int maxTicks) {
        // Every sample is scaled by the same a, so changing only the aim never changes the
        // deviations. n = 0 gives 0 / 0, which is NaN.
        double a = SPREAD * shot.uncertainty();
        int hits = 0;
        for (double[] s : rollsCached(n))
            if (hits(shot, a * s[0], a * s[1], a * s[2], target, blocks, maxTicks))
                hits++;
        return (double) hits / n;
    }

    public static double chance(Shot shot, Target target, List<Box> blocks, int n, int maxTicks) {
        return chance(shot, target, Blocks.of(blocks), n, maxTicks);
    }

    /** Whether the shot with one specific spread deviation ({@code sx/sy/sz}) hits. */
    public static boolean hits(Shot shot, double sx, double sy, double sz,
            Target target, Blocks blocks, int maxTicks) {
        return hits(shot, sx, sy, sz, target, new Indexed(blocks), maxTicks);
    }

    private static boolean hits(Shot shot, double sx, double sy, double sz,
            Target target, Indexed blocks, int maxTicks) {
        // A zero aim vector makes len 0 and the velocity NaN, so the aim must be non-zero.
        double len = Math.sqrt(shot.aimX() * shot.aimX()
                  + shot.aimY() * shot.aimY() + shot.aimZ() * shot.aimZ());
        // Spread is added to the unit direction before scaling by speed. Inherited velocity is
        // added afterwards and is not scaled.
        double vx = (shot.aimX() / len + sx) * shot.speed() + shot.inheritX();
        double vy = (shot.aimY() / len + sy) * shot.speed() + shot.inheritY();
        double vz = (shot.aimZ() / len + sz) * shot.speed() + shot.inheritZ();
        return fly(shot.x(), shot.y(), shot.z(), vx, vy, vz, target, blocks, maxTicks) == Outcome.TARGET;
    }

    public static boolean hits(Shot shot, double sx, double sy, double sz,
            Target target, List<Box> blocks, int maxTicks) {
        return hits(shot, sx, sy, sz, target, Blocks.of(blocks), maxTicks);
    }

    /** Entity hit, block impact, or flight without contact. */
    public enum Outcome { TARGET, BLOCK, NONE }

    /** Direction to shoot at a given point for {@link #bestAim}; null when there is none. */
    public interface Aimer {
        double[] aim(double x, double y, double z);
    }

    /**
     * Flies an arrow from ({@code x,y,z}) at velocity ({@code vx,vy,vz}) for up to
     * {@code maxTicks} ticks and returns the first contact: the target's box (or the
     * box widened by {@link #margin} with a clear line to its centre), a block, or none.
     */
    public static Outcome fly(double x, double y, double z,
            double vx, double vy, double vz, Target target, Blocks blocks, int maxTicks) {
        return fly(x, y, z, vx, vy, vz, target, new Indexed(blocks), maxTicks);
    }

    private static Outcome fly(double x, double y, double z,
            double vx, double vy, double vz, Target target, Indexed blocks, int maxTicks) {
        Box box0 = target.box();
        for (int age = 1; age <= maxTicks; age++) {
            Grid near = blocks.grid(age);
            // An arrow already inside a block counts as hitting it. clip cannot report this,
            // because a segment that starts inside a box has no entry.
            if (near.contains(x, y, z))
                return Outcome.BLOCK;
            // This tick's segment, cut short at the first block it enters.
            double blockAt = near.firstEntry(x, y, z, vx, vy, vz);
            double ex = vx * blockAt, ey = vy * blockAt, ez = vz * blockAt;
            // Where the target is at this age.
            double[] dy = target.dy();
            int at = dy == null ? 0 : Math.min(age, dy.length - 1);
            // The box moves by velocity times age, so at age 1 it has already moved one step. With
            // dy, ages past its end keep the last offset.
            Box tb = box0.move(target.vx() * age, dy == null ? target.vy() * age : dy[at],
                    target.vz() * age);
            // The plain box is tested before the widened one, so a direct hit never depends on the
            // line-of-sight test. Both tests use the cut segment, so a target behind the first
            // block is missed that tick.
            if (!Double.isNaN(tb.clip(x, y, z, ex, ey, ez)))
                return Outcome.TARGET;
            double m = margin(age);
            if (m > 0) {
                double s = tb.inflate(m).clip(x, y, z, ex, ey, ez);
                // Entering the widened box counts only with a clear line to the target.
                if (!Double.isNaN(s) && marginHit(x + s * ex, y + s * ey, z + s * ez, tb, near))
                    return Outcome.TARGET;
            }
            // The block is reported only after both target tests, so a target reached earlier on
            // the same tick wins.
            if (blockAt < 1)
                return Outcome.BLOCK;
            // blockAt is 1 here, so the arrow moves its full velocity.
            x += vx;
            y += vy;
            z += vz;
            // Drag applies before gravity. DRAG is a float literal widened to double, so the
            // factor is the float nearest 0.99.
            vx *= DRAG;
            vy *= DRAG;
            vz *= DRAG;
            vy -= GRAVITY;
            // A falling arrow below everything the target can still reach will not hit.
            boolean below = dy == null
                    ? y < tb.minY() - 0.3 - Math.abs(target.vy()) * (maxTicks - age)
                    : y < box0.minY() + target.low()[at] - 0.3;
            // Only a descending arrow is dropped. Without dy, the target could still rise |vy| per
            // remaining tick. With dy, low[at] is the lowest offset still ahead. The 0.3 matches
            // the largest margin.
            if (vy < 0 && below)
                return Outcome.NONE;
        }
        return Outcome.NONE;
    }

    public static Outcome fly(double x, double y, double z,
            double vx, double vy, double vz, Target target, List<Box> blocks, int maxTicks) {
        return fly(x, y, z, vx, vy, vz, target, Blocks.of(blocks), maxTicks);
    }

    /**
     * Whether a straight line from {@code (px,py,pz)} towards the target's centre
     * reaches the target's box before any block.
     */
    private static boolean marginHit(double px, double py, double pz, Box tb, Grid blocks) {
        double dx = tb.centerX() - px, dy = tb.centerY() - py, dz = tb.centerZ() - pz;
        // end is 1 when no block cuts the line, so the line reaches the centre and must enter the
        // box. A block nearer than the face shortens it and clip misses.
        double end = blocks.firstEntry(px, py, pz, dx, dy, dz);
        return !Double.isNaN(tb.clip(px, py, pz, dx * end, dy * end, dz * end));
    }

    /**
     * Searches aim points on the target's face for the best chance, refining a grid
     * around the best point over three rounds and finally also trying the centre.
     * Among points within {@link #TIE} of the best chance, the one nearest the centre
     * wins. Returns null when no aim point could be tried.
     */
    public static Aim bestAim(Shot shot, Target target, Blocks blocks, int maxTicks, Aimer aimer) {
        Indexed filed = new Indexed(blocks);
        Box b = target.box();
        double cx = b.centerX(), cy = b.centerY(), cz = b.centerZ();
        double bx = cx - shot.x(), bz = cz - shot.z();
        double dist = Math.sqrt(bx * bx + bz * bz);
        // Directly above or below the shooter there is no sideways direction.
        if (dist < 1e-6)
            return null;
        // Horizontal direction across the face, perpendicular to the line of sight.
        double lx = -bz / dist, lz = bx / dist;
        // halfW is the box's half extent along (lx, lz): looking along +x gives lx = 0, lz = 1, so
        // halfW is half the z width. halfH adds 0.3 for the largest margin.
        double halfW = Math.abs(lx) * (b.maxX() - b.minX()) / 2 + Math.abs(lz) * (b.maxZ() - b.minZ()) / 2;
        double halfH = (b.maxY() - b.minY()) / 2 + 0.3;
        Aim best = null;
        List<Aim> tried = new ArrayList<>();
        // Samples per aim point in each round.
        int[] rollsByRound = {1024, 4096, 4096};
        for (int round = 0; round < 3; round++) {
            // Round 0 tries 9 x 5 points spanning the full halfH and halfW on 1024 samples. Later
            // rounds try 3 x 3 points around the best, with the step halved each round, on 4096
            // samples.
            int nv = round == 0 ? 4 : 1, nl = round == 0 ? 2 : 1;
            double v0 = best == null ? 0 : best.up(), l0 = best == null ? 0 : best.side();
            // tried is replaced each round, so the final pick compares only the last round and the
            // centre, all scored on 4096 samples.
            tried = new ArrayList<>();
            for (int i = -nv; i <= nv; i++)
                for (int j = -nl; j <= nl; j++) {
                    Aim a = aimAt(shot, target, filed, maxTicks, aimer, cx, cy, cz, lx, lz,
                            v0 + i * halfH / 4, l0 + j * halfW / 2, rollsByRound[round]);
                    if (a != null)
                        tried.add(a);
                }
            // If the aimer gives no direction for any point in a round, the search ends with null.
            if (tried.isEmpty())
                return null;
            best = nearestCentreOfBest(tried);
            halfH /= 2;
            halfW /= 2;
        }
        Aim centre = aimAt(shot, target, filed, maxTicks, aimer, cx, cy, cz, lx, lz, 0, 0, 4096);
        if (centre != null)
            tried.add(centre);
        best = nearestCentreOfBest(tried);
        return best;
    }

    static Aim nearestCentreOfBest(List<Aim> aims) {
        double max = Double.NEGATIVE_INFINITY;
        for (Aim a : aims)
            max = Math.max(max, a.chance());

        Aim pick = null;
        for (Aim a : aims) {
            // The negated test also skips a NaN chance. With 4096 samples TIE is about 20 hits, so
            // a best of 0.62 keeps every aim at 0.615 or more.
            if (!(a.chance() >= max - TIE))
                continue;
            // Strict < keeps the earlier aim when two are equally far from the centre. An empty
            // list returns null.
            if (pick == null || Math.hypot(a.up(), a.side()) < Math.hypot(pick.up(), pick.side()))
                pick = a;
        }
        return pick;
    }

    public static Aim bestAim(Shot shot, Target target, List<Box> blocks, int maxTicks, Aimer aimer) {
        return bestAim(shot, target, Blocks.of(blocks), maxTicks, aimer);
    }

    /** Scores the aim point offset {@code v} up and {@code l} sideways from the centre. */
    private static Aim aimAt(Shot shot, Target target, Indexed blocks, int maxTicks, Aimer aimer,
                             double cx, double cy, double cz, double lx, double lz,
                             double v, double l, int n) {
        // up moves along world y and side along the horizontal (lx, lz).
        double px = cx + l * lx, py = cy + v, pz = cz + l * lz;
        double[] dir = aimer.aim(px, py, pz);
        if (dir == null)
            return null;
        // The direction need not be unit length, because hits normalises the aim.
        double c = chance(shot.aimed(dir[0], dir[1], dir[2]), target, blocks, n, maxTicks);
        return new Aim(dir[0], dir[1], dir[2], px, py, pz, c, v, l);
    }
}
