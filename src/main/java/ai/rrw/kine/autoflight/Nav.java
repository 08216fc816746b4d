/*
 * Holds the client's navigation choice as static state. That state is a mode, a compass heading
 * for SELECTED and a block column for MANAGED, plus a landing that takes over the MANAGED target
 * while it runs. landAt saves the current route only on the first call, so re-aiming a running
 * landing does not lose it. abandonLanding puts the saved route back, and landed then turns
 * navigation off. Mode and target changes reset the HUD's ETA. safeColumn vets a landing column,
 * and the arrival policy round-trips through Settings.navArrival.
 */
package ai.rrw.kine.autoflight;

import ai.rrw.kine.Kine;
import ai.rrw.kine.Settings;
import ai.rrw.kine.hud.NavHud;

import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Navigation state: the nav mode, the selected heading (SELECTED) or target column (MANAGED), and
 * what to do on arrival. Set from the navigation screen; the arrival policy is saved in Settings.
 * A landing sets its spot as the MANAGED target for as long as it runs, and gives the route it
 * replaced back when it is abandoned.
 */
public final class Nav {
    private Nav() {}

    public enum Mode { OFF, SELECTED, MANAGED }

    /** What the autopilot does at the destination; key is the saved form in Settings.navArrival. */
    public enum Arrival {
        HOLD_TILL_DAY("holdTillDay", "HOLD TILL DAY"),
        HOLD("hold", "HOLD"),
        LAND("land", "LAND");

        public final String key, label;

        Arrival(String key, String label) {
            this.key = key;
            this.label = label;
        }
    }

    /** Blocks that hurt whoever lands on or in them. */
    public static final Set<Block> DANGER = Set.of(Blocks.LAVA, Blocks.FIRE, Blocks.MAGMA_BLOCK, Blocks.CACTUS,
            Blocks.SWEET_BERRY_BUSH, Blocks.WITHER_ROSE, Blocks.CAMPFIRE, Blocks.SOUL_CAMPFIRE, Blocks.POWDER_SNOW,
            Blocks.POINTED_DRIPSTONE);

    /**
     * Navigation starts switched off.
     */
    private static Mode mode = Mode.OFF;
    /** Compass heading, 0 = north, clockwise; NaN until one is set. */
    private static double heading = Double.NaN;
    /**
     * targetX and targetZ mean nothing until setTarget has run and hasTarget is true.
     */
    private static boolean hasTarget;
    private static int targetX, targetZ;
    /**
     * The spot and saved fields are only meaningful while this is true.
     */
    private static boolean landing;
    /** The landing spot: block centre and the top of its column. */
    private static double spotX, spotZ, spotTop;
    /** The route a landing replaced. */
    private static Mode savedMode;
    private static boolean savedHasTarget;
    private static int savedX, savedZ;

    public static Mode mode() { return mode; }
    public static void setMode(Mode m) { mode = m; NavHud.resetEta(); }

    public static boolean hasHeading() { return !Double.isNaN(heading); }
    public static double selectedHeading() { return heading; }
    /**
     * Any finite angle lands in [0, 360): -90 becomes 270 and 450 becomes 90. A NaN stays NaN, so
     * hasHeading turns false again.
     */
    public static void setHeading(double h) { heading = ((h % 360) + 360) % 360; }

    public static boolean hasTarget() { return hasTarget; }
    public static int targetX() { return targetX; }
    public static int targetZ() { return targetZ; }
    public static void setTarget(int x, int z) {
        targetX = x;
        targetZ = z;
        hasTarget = true;
        NavHud.resetEta();
    }

    public static boolean landing() { return landing; }
    /**
     * There is a spot exactly while a landing runs, because landAt sets the spot fields together
     * with the flag.
     */
    public static boolean hasSpot() { return landing; }
    public static double spotX() { return spotX; }
    public static double spotZ() { return spotZ; }
    public static double spotTop() { return spotTop; }

    /** Circling at the destination. */
    public static boolean holding() {
        ApModel m = Autopilot.model;
        // With no autopilot model there is no circling to report.
        return m != null && m.mode == ApModel.CIRCLE;
    }

    /** Starts a landing on the block column at (x, z) whose top is {@code top}: the spot becomes the
     *  MANAGED target until the landing ends. */
    public static void landAt(int x, double top, int z, LocalPlayer p) {
        // On a second landAt during a landing, the route is not saved again. Saving it would store
        // the landing's own target, and abandonLanding would then return to the landing instead of
        // the original route.
        if (!landing) {
            savedMode = mode;
            savedHasTarget = hasTarget;
            savedX = targetX;
            savedZ = targetZ;
        }
        landing = true;
        // The spot is the centre of the block: column 10 gives 10.5.
        spotX = x + 0.5;
        spotZ = z + 0.5;
        spotTop = top;
        // The mode is set directly, not through setMode; the single ETA reset comes from setTarget
        // on the next line.
        mode = Mode.MANAGED;
        setTarget(x, z);
        Kine.LOGGER.info("Kine nav: landing on {} {} {}, {} blocks off", x, Math.round(top), z,
                Math.round(Math.hypot(spotX - p.getX(), spotZ - p.getZ())));
    }

    /** Drops the landing; the route it replaced is back. */
    public static void abandonLanding() {
        // Outside a landing the saved fields are stale, so they must not overwrite the current
        // route.
        if (!landing) return;
        landing = false;
        mode = savedMode;
        hasTarget = savedHasTarget;
        targetX = savedX;
        targetZ = savedZ;
        NavHud.resetEta();
    }

    /** The landing is over on the ground: so is the route. */
    static void landed() {
        abandonLanding();
        // The route restored by abandonLanding is kept as the target, but the mode is forced off
        // afterwards.
        mode = Mode.OFF;
    }

    /**
     * Whether a landing on the column is safe: its chunk is loaded, and neither the block at the top
     * of the column nor the one resting on it is dangerous or lava.
     */
    public static boolean safeColumn(ClientLevel level, int x, int z) {
        // The shift divides by 16, rounding down also for negatives: -1 >> 4 is -1, which is the
        // chunk holding x = -1.
        if (!level.hasChunk(x >> 4, z >> 4)) return false;
        // The MOTION_BLOCKING heightmap gives the y just above the highest motion-blocking block.
        // top - 1 is therefore the surface block, and top is the cell resting on it.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        BlockState s = level.getBlockState(new BlockPos(x, top - 1, z));
        // The surface block is tested both as a block and by its fluid. The cell above is tested
        // only as a block.
        return !DANGER.contains(s.getBlock()) && !s.getFluidState().is(FluidTags.LAVA)
                && !DANGER.contains(level.getBlockState(new BlockPos(x, top, z)).getBlock());
    }

    /** The saved policy; an unknown string reads as the default, HOLD_TILL_DAY. */
    public static Arrival arrival() {
        // The match is exact and case-sensitive. A null navArrival matches no key and reads as the
        // default.
        for (Arrival a : Arrival.values()) if (a.key.equals(Settings.navArrival)) return a;
        return Arrival.HOLD_TILL_DAY;
    }

    public static void setArrival(Arrival a) {
        // The change is written out at once, not only when the screen closes.
        Settings.navArrival = a.key;
        Settings.save();
    }
}
