/*
 * Damage and push from a blast on the player's box, and a sampled line test through the block grid
 * that projectiles also use. onPlayer scales by the distance from the blast to the centre of the
 * player's feet, and by exposure, which runs clear from each point of a lattice over the box to
 * the blast centre. clear walks the line in STEP-block samples and asks ShapeProbe whether each
 * sample lies in its cell's collision shape. Boxes are arrays of {minX, minY, minZ, maxX, maxY,
 * maxZ}, and nothing is kept between calls.
 */
package ai.rrw.kine.fight;

import ai.rrw.kine.move.BlockGrid;
import ai.rrw.kine.move.BlockInfo;
import ai.rrw.kine.move.GameMath;
import ai.rrw.kine.move.ShapeProbe;

/**
 * Explosions against the player, and the line-of-sight test through the block grid that blasts
 * and projectiles share.
 */
final class Blast {
    /**
     * Only static methods, so no instances.
     */
    private Blast() {}

    /** Distance between the samples of a line through the grid. */
    private static final double STEP = 0.1;

    /**
     * A blast of {@code radius} at (x, y, z) on the player: {@code {damage, pushX, pushY, pushZ}},
     * or null when the player's feet are farther than twice the radius. The impact is
     * {@code (1 - distance / 2r)} times the share of the player's box in sight of the centre;
     * the damage is {@code (impact² + impact) / 2 · 7 · 2r + 1}, truncated, before difficulty and
     * armour; the push is the impact along the line from the centre to the eyes.
     */
    static double[] onPlayer(double x, double y, double z, double radius, double[] pb, double eyeY, BlockGrid grid) {
        double d = radius * 2;
        // The centre of the box's bottom face, since pb[1] is its lowest y.
        double fx = (pb[0] + pb[3]) / 2, fz = (pb[2] + pb[5]) / 2;
        // The feet's distance as a share of twice the radius: 2 blocks from a radius-3 blast gives
        // 1/3.
        double far = Math.sqrt((fx - x) * (fx - x) + (pb[1] - y) * (pb[1] - y) + (fz - z) * (fz - z)) / d;
        if (far > 1) return null;
        double ex = fx - x, ey = eyeY - y, ez = fz - z, el = Math.sqrt(ex * ex + ey * ey + ez * ez);
        // With the eyes at the centre there is no push direction, and the blast is returned as
        // none.
        if (el == 0) return null;
        double impact = (1 - far) * exposure(x, y, z, pb, grid);
        // At 2 blocks from a radius-3 blast in full sight: impact 2/3 and damage (int) 24.33 = 24.
        double dmg = (int) ((impact * impact + impact) / 2 * 7 * d + 1);
        return new double[]{dmg, ex / el * impact, ey / el * impact, ez / el * impact};
    }

    /** The share of points on a lattice through the box (about two per block on each axis) with
        a clear line to the centre. */
    static double exposure(double x, double y, double z, double[] pb, BlockGrid grid) {
        int seen = 0, all = 0;
        // A player box 0.6 by 1.8 by 0.6 gives 2, 4 and 2 intervals, so 3 by 5 by 3 = 45 points.
        int nx = intervals(pb[3] - pb[0]), ny = intervals(pb[4] - pb[1]), nz = intervals(pb[5] - pb[2]);
        for (int i = 0; i <= nx; i++) {
            for (int j = 0; j <= ny; j++) {
                for (int k = 0; k <= nz; k++) {
                    double px = pb[0] + (pb[3] - pb[0]) * i / nx;
                    double py = pb[1] + (pb[4] - pb[1]) * j / ny;
                    double pz = pb[2] + (pb[5] - pb[2]) * k / nz;
                    // Only a line clear all the way counts; a line blocked partway adds nothing.
                    if (clear(grid, px, py, pz, x, y, z) >= 1) seen++;
                    all++;
                }
            }
        }
        // Each axis has at least two points, so all is never zero.
        return (double) seen / all;
    }

    /** Intervals on an axis of this length: a sample every 1/(2·size + 1) of it. */
    private static int intervals(double size) {
        // The floor of 1 keeps a box of zero size from dividing by zero in exposure.
        return Math.max(1, (int) Math.floor(size * 2 + 1));
    }

    /**
     * How far along the line from a to b it runs before entering a block's collision shape, as a
     * fraction of the line (1 = clear all the way). Sampled every {@link #STEP} blocks; cells
     * outside the grid block.
     */
    static double clear(BlockGrid grid, double ax, double ay, double az, double bx, double by, double bz) {
        double len = Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay) + (bz - az) * (bz - az));
        // A line of 2.5 blocks is sampled 25 times; at least one sample is always taken, even for
        // a zero-length line.
        int n = Math.max(1, (int) Math.ceil(len / STEP));
        double[] box = new double[6];
        // The start point itself is skipped, and the end point is the last sample.
        for (int i = 1; i <= n; i++) {
            double t = (double) i / n;
            double px = ax + (bx - ax) * t, py = ay + (by - ay) * t, pz = az + (bz - az) * t;
            int cx = GameMath.floor(px), cy = GameMath.floor(py), cz = GameMath.floor(pz);
            BlockInfo b = grid.get(cx, cy, cz);
            // Cells with an empty shape need no overlap probe.
            if (b.shape.empty) continue;
            // A box of 1e-4 around the sample stands for the point in the overlap test.
            box[0] = px - 1e-4; box[1] = py - 1e-4; box[2] = pz - 1e-4;
            box[3] = px + 1e-4; box[4] = py + 1e-4; box[5] = pz + 1e-4;
            // The returned fraction stops at the last clear sample: a first blocked sample at i =
            // 5 of 25 gives 4/25 = 0.16.
            if (ShapeProbe.overlaps(b.shape, box, cx, cy, cz)) return (double) (i - 1) / n;
        }
        return 1;
    }
}
