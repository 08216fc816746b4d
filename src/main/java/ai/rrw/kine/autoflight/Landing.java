package ai.rrw.kine.autoflight;

import ai.rrw.kine.Kine;
import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Gui2D;
import ai.rrw.kine.hud.HudDraw;
import ai.rrw.kine.hud.HudLayout;
import ai.rrw.kine.hud.ScreenProjection;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Point-at-the-ground landing during manual elytra flight. Every tick the look ray is cast
 * onto the terrain; when the surface it meets is far enough below, within reach, safe, and
 * {@link LandingModel#simulate} flies the landing law onto it from the current state, a
 * marker is drawn on that block and a left click hands the landing to the autopilot.
 */
public final class Landing {
    /** Maximum horizontal distance from the player to a landing spot. */
    public static final double MAX_DIST = 1024;

    /** Length of the look ray cast onto the terrain. */
    private static final double RAY = 1536;

    /** How far below the player the spot must be at least. */
    private static final double MIN_BELOW = 2;

    /** Any neighbour column whose ground lies more than this below the spot rejects it. */
    private static final int MAX_DROP = 3;

    /** Tick limit for the landing simulation. */
    private static final int REACH_TICKS = 4000;

    /** Near plane used when projecting the marker onto the screen. */
    private static final float NEAR_W = 0.05f;

    /** Half size of the centre square of the marker, in GUI pixels. */
    private static final int MARK = 5;

    private Landing() {}

    // The currently marked spot, recomputed every tick
    private static boolean valid = false;
    private static int spotX, spotZ;
    private static double spotTop;

    /** Whether a landing spot is currently marked. */
    public static boolean valid() {
        return valid;
    }

    /** The marked spot as {x, top, z}, or null when nothing is marked. */
    public static int[] spot() {
        // The cast is exact because spotTop is only ever assigned an int.
        return valid ? new int[] {spotX, (int) spotTop, spotZ} : null;
    }

    /**
     * Call once: every call adds another tick listener.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(Landing::tick);
        Compat.hud("landing", Landing::render);
    }

    private static void tick(Minecraft mc) {
        // Start unmarked; the spot is only kept when every check below passes.
        valid = false;
        LocalPlayer p = mc.player;
        ClientLevel level = mc.level;
        // A spot is only searched for during manual elytra flight; while the autopilot or takeoff
        // owns the flight, nothing is marked.
        if (p == null
                || level == null
                || !Settings.landing
                || !Settings.autopilot
                || !p.isFallFlying()
                || Autopilot.isEngaged()
                || Takeoff.active()) return;

        Vec3 eye = p.getEyePosition();
        // Cast along the look direction from the eye.
        BlockHitResult hit = level.clip(new ClipContext(
                eye,
                eye.add(p.getLookAngle().scale(RAY)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY,
                p));
        // A miss or a hit in an unloaded chunk leaves nothing marked; surface reads the heightmap
        // at the hit.
        if (hit.getType() != HitResult.Type.BLOCK || !level.hasChunkAt(hit.getBlockPos())) return;

        int[] spot = surface(level, hit);
        if (spot == null) return;
        int x = spot[0], top = spot[1], z = spot[2];
        // The block centre, used by both the reach check and the simulation.
        double cx = x + 0.5, cz = z + 0.5;

        // Horizontal reach limit.
        double rdx = cx - p.getX(), rdz = cz - p.getZ();
        // Squared distances avoid a square root: the limit is 1024 squared, 1048576.
        if (rdx * rdx + rdz * rdz > MAX_DIST * MAX_DIST) return;
        // The spot must lie below the player.
        if (top > p.getY() - MIN_BELOW) return;
        if (!safe(level, x, top, z)) return;

        // Simulate the landing law from the current state; the spot counts only if the
        // simulated flight touches down close to it without fall damage.
        Vec3 v = p.getDeltaMovement();
        // A fresh Law starts in APPROACH, and keep 0 records no path. The simulation starts from
        // the player's actual velocity, yaw and pitch, so the same block can be accepted or
        // rejected depending on the current flight state.
        LandingModel.Result r = LandingModel.simulate(
                new LandingModel.Law(),
                p.getX(),
                p.getY(),
                p.getZ(),
                v.x,
                v.y,
                v.z,
                p.getYRot(),
                p.getXRot(),
                cx,
                top,
                cz,
                REACH_TICKS,
                0);
        // An untouched result has NaN offset and damage, which compare false, so the touched test
        // is what rejects it.
        if (!r.touched() || r.offset() > LandingModel.MAX_OFFSET // touched down too far from the spot
                || r.damage() > 0) // the touchdown would cause fall damage
        return;
        spotX = x;
        spotZ = z;
        spotTop = top;
        valid = true;
    }

    /**
     * Turns the ray hit into a landing spot {x, top, z}. A hit on a top face counts only if
     * that face is the top of its column. For a side hit the column's top is used, or the
     * ground in front of the hit face when that lies at or below the hit and closer to it.
     */
    private static int[] surface(ClientLevel level, BlockHitResult hit) {
        BlockPos b = hit.getBlockPos();
        Direction face = hit.getDirection();
        // MOTION_BLOCKING gives the first y above the highest motion-blocking block of the column.
        // A top-face hit on that block therefore has colTop equal to its y + 1.
        int colTop = level.getHeight(Heightmap.Types.MOTION_BLOCKING, b.getX(), b.getZ());
        if (face == Direction.UP) {
            // A top face under an overhang, where colTop lies higher, is rejected rather than
            // moved up to the roof.
            return colTop == b.getY() + 1 ? new int[] {b.getX(), colTop, b.getZ()} : null;
        }
        double hy = hit.getLocation().y;
        int[] best = {b.getX(), colTop, b.getZ()};
        // Candidates are scored by their height distance from the hit. The column top is the
        // default even when it is far above the hit.
        double bestD = colTop - hy;
        // DOWN-face hits have no ground in front and always use the column top.
        if (face.getAxis().isHorizontal()) {
            BlockPos c = b.relative(face);
            // The front column may lie in another chunk. When that chunk is unloaded, the column
            // top stays.
            if (level.hasChunkAt(c)) {
                int foot = level.getHeight(Heightmap.Types.MOTION_BLOCKING, c.getX(), c.getZ());
                // Example: a wall hit at y 70.4 in a column topping out at 80 scores 9.6; ground
                // in front at 68 scores 2.4 and wins. Ground in front above the hit, such as 71,
                // is never chosen.
                if (foot <= hy && hy - foot < bestD) best = new int[] {c.getX(), foot, c.getZ()};
            }
        }
        return best;
    }

    /**
     * Checks the spot's own column and its eight neighbours: every neighbour must be loaded,
     * must not drop more than {@link #MAX_DROP} below the spot, and must have no dangerous
     * block or lava at or just below its top.
     */
    private static boolean safe(ClientLevel level, int x, int top, int z) {
        if (!Nav.safeColumn(level, x, z)) return false;
        for (int ox = -1; ox <= 1; ox++)
        for (int oz = -1; oz <= 1; oz++) {
            if (ox == 0 && oz == 0) continue;
            int nx = x + ox, nz = z + oz;
            // Any unloaded neighbour rejects the spot.
            if (!level.hasChunkAt(new BlockPos(nx, top, nz))) return false;
            int nTop = level.getHeight(Heightmap.Types.MOTION_BLOCKING, nx, nz);
            // Higher neighbours are allowed. With top 64, a neighbour at 61 passes and one at 60
            // fails.
            if (nTop < top - MAX_DROP) return false;
            // nTop - 1 is the neighbour's surface block, and nTop is the block resting on it.
            BlockState s = level.getBlockState(new BlockPos(nx, nTop - 1, nz));
            if (Nav.DANGER.contains(s.getBlock()) || s.getFluidState().is(FluidTags.LAVA)) return false;
            if (Nav.DANGER.contains(level.getBlockState(new BlockPos(nx, nTop, nz)).getBlock())) return false;
        }
        return true;
    }

    /**
     * While a spot is marked, a left click starts the autopilot landing on it. Returns true
     * when the click was used for that.
     */
    public static boolean beforeKeybinds(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (!valid || p == null) return false;
        // A click while looking at an entity stays an attack.
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.ENTITY) return false;
        // Takes exactly one click; the returns above leave the click queued, so the attack still
        // happens.
        if (!mc.options.keyAttack.consumeClick()) return false;
        // Drop any further queued clicks.
        while (mc.options.keyAttack.consumeClick()) {}
        // Leftover clicks would otherwise reach normal attack handling after the landing starts.
        Nav.landAt(spotX, spotTop, spotZ, p);
        Autopilot.engageForLanding(p);
        Kine.LOGGER.info(
                "Kine landing: aimed at {} {} {} from y {}",
                spotX,
                String.format("%.0f", spotTop),
                spotZ,
                String.format("%.1f", p.getY()));
        // The marker clears at once, and the tick will not mark again while the autopilot is
        // engaged.
        valid = false;
        return true;
    }

    private static void render(Gui2D g, DeltaTracker delta) {
        if (!valid) return;
        Minecraft mc = Minecraft.getInstance();
        int W = mc.getWindow().getGuiScaledWidth();
        int H = mc.getWindow().getGuiScaledHeight();
        // Prompt text, centred on the warning row.
        String s = "LEFT CLICK TO LAND";
        // Example: with W 320 and text 100 pixels wide, drawing starts at x 110.
        g.text(mc.font, s, W / 2 - mc.font.width(s) / 2, HudLayout.warningRow(H, mc.font.lineHeight), 0xFF44FF44, true);

        // Outline the top face of the spot block, slightly above the surface, and draw a
        // small square with a dot at its centre.
        Matrix4f vp = Compat.viewProjection(mc);
        Vec3 cam = Compat.cameraPos(mc);
        final int color = 0xFF44FF44;
        double y = spotTop + 0.02;
        double[][] corners = {
            {spotX, spotZ}, {spotX + 1, spotZ}, {spotX + 1, spotZ + 1}, {spotX, spotZ + 1}
        };
        // project returns null for a point it cannot place on screen. Edges touching such a corner
        // are skipped, so part of the outline can disappear near the camera.
        float[][] projected = new float[4][];
        for (int k = 0; k < 4; k++)
            projected[k] = ScreenProjection.project(vp, cam, corners[k][0], y, corners[k][1], W, H, NEAR_W);
        for (int k = 0; k < 4; k++) {
            float[] from = projected[k];
            // (k + 1) % 4 closes the outline back to the first corner.
            float[] to = projected[(k + 1) % 4];
            if (from == null || to == null) continue;
            HudDraw.line(g, Math.round(from[0]), Math.round(from[1]), Math.round(to[0]), Math.round(to[1]), color);
        }
        float[] mid = ScreenProjection.project(vp, cam, spotX + 0.5, y, spotZ + 0.5, W, H, NEAR_W);
        if (mid == null) return; // the centre does not project onto the screen
        int mx = Math.round(mid[0]), my = Math.round(mid[1]);
        // A square of side 2 * MARK, 10 GUI pixels, around the projected centre.
        HudDraw.line(g, mx - MARK, my - MARK, mx + MARK, my - MARK, color);
        HudDraw.line(g, mx + MARK, my - MARK, mx + MARK, my + MARK, color);
        HudDraw.line(g, mx + MARK, my + MARK, mx - MARK, my + MARK, color);
        HudDraw.line(g, mx - MARK, my + MARK, mx - MARK, my - MARK, color);
        g.fill(mx, my, mx + 1, my + 1, color);
    }
}
