/*
 * Writes a movement test scenario as keyword-led text lines, reads such text back into a File, and
 * replays a Run through GroundPhysics to measure how far the engine drifts from recorded truth. A
 * scenario holds the Body, a voxel grid of block kinds, and named runs of ticks. Writing follows a
 * fixed order: writeHeader emits the body lines, grid dimensions, one kind line per kind, optional
 * fluid and bounce lines that patch that kind, and then the cells line; after that, writeRunStart
 * and writeTick run for each run. read keeps the current run and the kinds list as it goes, so
 * each line must come after the lines it depends on. Tick lines come in three lengths, and read
 * fills missing trailing fields with the same defaults the shorter constructors use.
 */
package ai.rrw.kine.move;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serialise {@link Run}s to a plain-text file, read them back, and replay them.
 *
 * Encoding: values stored as Java hex-float literals
 * ({@link Double#toHexString}) so they survive a text round-trip exactly.
 */
public final class Traces {

    private Traces() {}

    /** One timestep: inputs, then truth after it. Water bitfield bit 0 inWater, bit 1 swimming, bit 2 swimPose, bit 3 eyesInWater, bit 4 fallFlying, bit 5 glidePose, bit 6 set when all flag bits are recorded. */
    public record Tick(int keys, float yaw, double x, double y, double z,
                       double vx, double vy, double vz,
                       boolean onGround, boolean sprinting, float pitch, int water, int air) {
        /** Constructor for ticks without pitch, water flags or air level. */
        public Tick(int keys, float yaw, double x, double y, double z,
                    double vx, double vy, double vz, boolean onGround, boolean sprinting) {
            // Missing pitch becomes 0. Water -1 marks the flags as unrecorded, so replay skips the
            // flag comparison. NO_AIR makes writeTick pick the shortest line form.
            this(keys, yaw, x, y, z, vx, vy, vz, onGround, sprinting, 0f, -1, NO_AIR);
        }
        /** Constructor for ticks without an air level. */
        public Tick(int keys, float yaw, double x, double y, double z,
                    double vx, double vy, double vz, boolean onGround, boolean sprinting,
                    float pitch, int water) {
            // With air left at NO_AIR, writeTick emits the twelve-field form that ends with water.
            this(keys, yaw, x, y, z, vx, vy, vz, onGround, sprinting, pitch, water, NO_AIR);
        }

        /** Sentinel for "no air level recorded at this tick." */
        public static final int NO_AIR = Integer.MIN_VALUE;
        /** Pack the four water-state booleans into the low bits of the flags bitfield. */
        public static int water(boolean inWater, boolean swimming, boolean swimPose, boolean eyesInWater) {
            // Example: inWater and eyesInWater alone give 1|8 = 9; the result always lies in
            // 0..15.
            return (inWater ? 1 : 0) | (swimming ? 2 : 0) | (swimPose ? 4 : 0) | (eyesInWater ? 8 : 0);
        }
        /** Pack every flag bit from a {@link MoveState}, with bit 6 set to mark the full set as recorded. */
        public static int flags(MoveState s) {
            // The result is always at least 64. Example: inWater plus fallFlying gives 1|16|64 =
            // 81.
            return water(s.inWater, s.swimming, s.swimPose, s.eyesInWater)
                    | (s.fallFlying ? 16 : 0) | (s.glidePose ? 32 : 0)
                    | 64; // bit 6: all flag bits recorded
        }
    }

    /** One validation scenario: a name, the starting state and the recorded ticks. */
    public record Run(String name, MoveState start, List<Tick> ticks) {}

    /** A complete trace file: the shared body + one voxel grid + the validation runs. The {@code grid} is {@code null} when the file has no grid line. */
    public record File(Body body, BlockGrid grid, List<Run> runs) {}

    /** Largest |engine − truth| gap across a replay, plus the first tick whose flags differ and the last tick that raised the maximum. */
    public record Diff(double pos, double vel, int flagTick, int worstTick) {}

    /** Replay a trace through an engine and diff it against its truth. Flag mismatches are recorded, not thrown. */
    public static Diff replay(GroundPhysics phys, Run run) {
        // The engine steps the result of copy() rather than the stored start object.
        MoveState s = run.start().copy();
        double pos = 0, vel = 0;
        // -1 means no mismatch was found; an empty run returns Diff(0, 0, -1, -1).
        int flag = -1, worst = -1;
        for (int i = 0; i < run.ticks().size(); i++) {
            Traces.Tick t = run.ticks().get(i);
            phys.step(s, t.keys(), t.yaw(), t.pitch());
            // Per-tick gap is the largest absolute error on any one axis, not the Euclidean
            // distance.
            double dp = Math.max(Math.abs(s.x - t.x()), Math.max(Math.abs(s.y - t.y()), Math.abs(s.z - t.z())));
            double dv = Math.max(Math.abs(s.vx - t.vx()), Math.max(Math.abs(s.vy - t.vy()), Math.abs(s.vz - t.vz())));
            // This is tested before the maxima update, so worst moves only when a gap strictly
            // exceeds its running maximum; ties keep the earlier tick.
            if (dp > pos || dv > vel) { worst = i; }
            pos = Math.max(pos, dp);
            vel = Math.max(vel, dv);
            // With bit 6 set the trace carries all seven flag bits; otherwise only
            // the four water bits (0..3) are compared.
            int mask = (t.water() & 64) != 0 ? 127 : 15;
            // A negative water value means the tick has no flags, so only onGround and sprinting
            // are compared. Example: truth 9 without bit 6 gives mask 15; engine flags 81 & 15 = 1
            // against 9, so the flags differ.
            boolean flagsDiff = t.water() >= 0 && (Traces.Tick.flags(s) & mask) != (t.water() & mask);
            // Only the first mismatching tick is kept; later mismatches leave flag unchanged.
            if (flag < 0 && (s.onGround != t.onGround() || s.sprinting != t.sprinting() || flagsDiff)) {
                flag = i;
            }
        }
        return new Diff(pos, vel, flag, worst);
    }

    // --- writing -------------------------------------------------------------

    /** Write the shared header: the {@link Body}, the {@link BlockGrid} (dims + the {@link BlockInfo} kind table + run-length cells). */
    public static void writeHeader(PrintWriter w, Body b, BlockGrid g) {
        // Token order must match the p[1]..p[15] indices in read's body case. enoughFood is not
        // written; read derives it from canSprint.
        w.printf(Locale.ROOT, "body %s %s %s %s %s %s %s %s %s %s %s %s %d %s %s%n",
                f(b.walkSpeed), f(b.sprintSpeed), f(b.sneakSpeed),
                f(b.jumpStrength), f(b.jumpBoost), d(b.gravity),
                f(b.stepHeight), f(b.movementEfficiency), f(b.width), f(b.height), f(b.crouchHeight), b.canSprint, b.sprintWindow, b.canGlide, d(b.knockbackResistance));
        w.printf(Locale.ROOT, "body2 %s %s %s %s %s %b%n",
                f(b.swimHeight), f(b.eyeHeight), f(b.crouchEyeHeight),
                f(b.swimEyeHeight), f(b.waterMovementEfficiency), b.dolphinsGrace);
        w.printf(Locale.ROOT, "body3 %b %d%n", b.glide, b.glideLandTicks);
        w.printf(Locale.ROOT, "body4 %d %s %b%n", b.maxAir, d(b.oxygenBonus), b.turtleHelmet);
        // Origin and size; read builds the BlockGrid from these, and the cells decoding divides by
        // ny and nz.
        w.printf(Locale.ROOT, "grid %d %d %d %d %d %d%n", g.x0, g.y0, g.z0, g.nx, g.ny, g.nz);
        // The kind's position in this list is the number cells tokens refer to. read appends kinds
        // in file order, so this loop order is what keeps the indices aligned.
        List<BlockInfo> kinds = g.kinds();
        for (int i = 0; i < kinds.size(); i++) {
            BlockInfo k = kinds.get(i);
            StringBuilder sb = new StringBuilder();
            // On reading these are p[1]..p[5]: index, friction, speedFactor, jumpFactor, flags,
            // followed by the shape tag in p[6].
            sb.append("kind ").append(i).append(' ').append(f(k.friction)).append(' ')
              .append(f(k.speedFactor)).append(' ').append(f(k.jumpFactor)).append(' ')
              .append(k.flags).append(' ');
            Shape s = k.shape;
            if (s.block) {
                sb.append("block");
            } else if (s.empty) {
                sb.append("empty");
            } else {
                // Layout is "shape xs a,b ys ... zs ... full bits", which puts the coordinate
                // lists at p[8], p[10], p[12] and the cell bits at p[14], where read looks for
                // them.
                sb.append("shape");
                String[] names = {"xs", "ys", "zs"};
                for (int a = 0; a < 3; a++) {
                    sb.append(' ').append(names[a]).append(' ');
                    for (int j = 0; j < s.coords[a].length; j++) {
                        sb.append(j > 0 ? "," : "").append(d(s.coords[a][j]));
                    }
                }
                sb.append(" full ");
                // One character per cell, in the array's own order. fromBoxes fills that order as
                // (i*sy+j)*sz+k.
                for (boolean x : s.full) {
                    sb.append(x ? '1' : '0');
                }
            }
            w.println(sb);
            // Emitted only for non-default values and always right after the kind line, because
            // read patches the kind at index i, which must already exist. fallFactor is not
            // written; read carries over whatever the kind line produced.
            if (k.fluid != BlockInfo.NO_FLUID) w.printf(Locale.ROOT, "fluid %d %d %s%n", i, k.fluid, f(k.fluidHeight));
            if (k.bounce != 0) w.printf(Locale.ROOT, "bounce %d %s%n", i, f(k.bounce));
        }
        StringBuilder cells = new StringBuilder("cells");
        // If the first cell's kind happens to equal -2, count just goes from 0 to 1 and the run is
        // still recorded correctly.
        int last = -2, count = 0;
        // Loop nesting (x outer, z inner) defines the linear index ((x-x0)*ny + (y-y0))*nz +
        // (z-z0), which read's cells case inverts.
        for (int x = g.x0; x < g.x0 + g.nx; x++) {
            for (int y = g.y0; y < g.y0 + g.ny; y++) {
                for (int z = g.z0; z < g.z0 + g.nz; z++) {
                    int k = g.kindAt(x, y, z);
                    if (k == last) {
                        count++;
                    } else {
                        // Each token is kind*count, e.g. "3*12" for twelve consecutive cells of
                        // kind 3.
                        if (count > 0) cells.append(' ').append(last).append('*').append(count);
                        last = k;
                        count = 1;
                    }
                }
            }
        }
        // Flushes the final run. A grid with a zero dimension writes a bare "cells".
        if (count > 0) cells.append(' ').append(last).append('*').append(count);
        w.println(cells);
    }

    /** Write a run header: its name + the pre-tick {@link MoveState}. Callers follow with {@link #writeTick} per tick. */
    public static void writeRunStart(PrintWriter w, String name, MoveState s) {
        // The name goes in unquoted; read takes everything after "run ", so names may contain
        // spaces.
        w.println("run " + name);
        // Token order must match read's start case, p[1] through p[22].
        w.printf(Locale.ROOT, "start %s %s %s %s %s %s %b %b %b %b %b %b %d %d %s %b %b %d %d %d %d %s%n",
                d(s.x), d(s.y), d(s.z), d(s.vx), d(s.vy), d(s.vz),
                s.onGround, s.horizontalCollision, s.minorHorizontalCollision,
                s.sprinting, s.crouching, s.crouchPose, s.sprintTriggerTime,
                s.noJumpDelay, d(s.fallDistance), s.hasSupport,
                s.onGroundNoBlocks, s.supX, s.supY, s.supZ,
                s.lastKeys, f(s.lastMoveForward));
        w.printf(Locale.ROOT, "start2 %b %b %b %b %s%n",
                s.swimPose, s.swimming, s.inWater, s.eyesInWater, d(s.waterHeight));
        w.printf(Locale.ROOT, "start3 %b %b %d%n",
                s.fallFlying, s.glidePose, s.glideGroundTicks);
        w.printf(Locale.ROOT, "start4 %s %d%n", d(s.air), s.waterBreathingTicks);
    }

    /**
     * One tick line: keys and yaw, then the truth after the tick — position, velocity, ground,
     * sprint. Ticks with an air level also write pitch, flags and air; ticks without air but with
     * flags write pitch and flags; ticks with neither stop after sprint.
     */
    public static void writeTick(PrintWriter w, Tick t) {
        // A tick with air always writes pitch and water as well, even when water is -1. The other
        // two forms are chosen by whether flags exist, and read tells all three apart by token
        // count.
        if (t.air() != Tick.NO_AIR) {
            w.printf(Locale.ROOT, "tick %d %s %s %s %s %s %s %s %b %b %s %d %d%n",
                    t.keys(), f(t.yaw()), d(t.x()), d(t.y()), d(t.z()), d(t.vx()), d(t.vy()), d(t.vz()),
                    t.onGround(), t.sprinting(), f(t.pitch()), t.water(), t.air());
        } else if (t.water() < 0) {
            w.printf(Locale.ROOT, "tick %d %s %s %s %s %s %s %s %b %b%n",
                    t.keys(), f(t.yaw()), d(t.x()), d(t.y()), d(t.z()), d(t.vx()), d(t.vy()), d(t.vz()),
                    t.onGround(), t.sprinting());
        } else {
            w.printf(Locale.ROOT, "tick %d %s %s %s %s %s %s %s %b %b %s %d%n",
                    t.keys(), f(t.yaw()), d(t.x()), d(t.y()), d(t.z()), d(t.vx()), d(t.vy()), d(t.vz()),
                    t.onGround(), t.sprinting(), f(t.pitch()), t.water());
        }
    }

    // Hex-float storage: reading back gives the bit-identical value.
    private static String d(double v) { return Double.toHexString(v); }
    private static String f(float v) { return Float.toHexString(v); }

    // --- reading -------------------------------------------------------------

    public static File read(Reader in) throws IOException {
        BufferedReader r = new BufferedReader(in);
        Body body = new Body();
        BlockGrid grid = null;
        List<BlockInfo> kinds = new ArrayList<>();
        List<Run> runs = new ArrayList<>();
        Run run = null;
        String line;
        // Lines are trimmed and split on single spaces. A blank line yields p[0] = "" and falls to
        // the default branch.
        while ((line = r.readLine()) != null) {
            String[] p = line.trim().split(" ");
            switch (p[0]) {
                case "body" -> {
                    body.walkSpeed = pf(p[1]); body.sprintSpeed = pf(p[2]); body.sneakSpeed = pf(p[3]);
                    body.jumpStrength = pf(p[4]); body.jumpBoost = pf(p[5]);
                    body.gravity = pd(p[6]); body.stepHeight = pf(p[7]);
                    body.movementEfficiency = pf(p[8]); body.width = pf(p[9]);
                    body.height = pf(p[10]); body.crouchHeight = pf(p[11]);
                    body.canSprint = Boolean.parseBoolean(p[12]);
                    // enoughFood has no token of its own and always mirrors canSprint after
                    // reading.
                    body.enoughFood = body.canSprint;
                    body.sprintWindow = Integer.parseInt(p[13]);
                    body.canGlide = Boolean.parseBoolean(p[14]);
                    body.knockbackResistance = pd(p[15]);
                }
                case "body2" -> { body.swimHeight = pf(p[1]); body.eyeHeight = pf(p[2]); body.crouchEyeHeight = pf(p[3]); body.swimEyeHeight = pf(p[4]); body.waterMovementEfficiency = pf(p[5]); body.dolphinsGrace = Boolean.parseBoolean(p[6]); }
                case "body3" -> { body.glide = Boolean.parseBoolean(p[1]); body.glideLandTicks = Integer.parseInt(p[2]); }
                case "body4" -> { body.maxAir = Integer.parseInt(p[1]); body.oxygenBonus = pd(p[2]); body.turtleHelmet = Boolean.parseBoolean(p[3]); }
                // A later grid line replaces the earlier grid; the kinds list is kept.
                case "grid" -> grid = new BlockGrid(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4]), Integer.parseInt(p[5]), Integer.parseInt(p[6]));
                case "kind" -> {
                    Shape s;
                    if (p[6].equals("block")) {
                        s = Shape.BLOCK;
                    } else if (p[6].equals("empty")) {
                        s = Shape.EMPTY;
                    } else {
                        double[][] c = new double[3][];
                        for (int a = 0; a < 3; a++) {
                            // 8 + 2*a picks p[8], p[10] and p[12], skipping the xs/ys/zs labels at
                            // p[7], p[9] and p[11].
                            String[] v = p[8 + 2 * a].split(",");
                            c[a] = new double[v.length];
                            for (int j = 0; j < v.length; j++) c[a][j] = pd(v[j]);
                        }
                        String bits = p[14];
                        boolean[] full = new boolean[bits.length()];
                        for (int j = 0; j < full.length; j++) full[j] = bits.charAt(j) == '1';
                        s = new Shape(c, full, false);
                    }
                    // A kind with index 0, an empty shape and flags 0 becomes the shared
                    // BlockInfo.AIR, and its friction, speed and jump tokens are ignored.
                    BlockInfo b = Integer.parseInt(p[1]) == 0 && s.empty && Integer.parseInt(p[5]) == 0
                            ? BlockInfo.AIR
                            : new BlockInfo(s, pf(p[2]), pf(p[3]), pf(p[4]), Integer.parseInt(p[5]));
                    // Position in this list, not p[1], is what fluid, bounce and cells lines index
                    // by.
                    kinds.add(b);
                }
                case "fluid" -> {
                    // The kind line for this index must come earlier, or kinds.get throws
                    // IndexOutOfBoundsException.
                    int i = Integer.parseInt(p[1]);
                    BlockInfo k = kinds.get(i);
                    kinds.set(i, new BlockInfo(k.shape, k.friction, k.speedFactor, k.jumpFactor,
                            k.flags, Integer.parseInt(p[2]), pf(p[3]), k.fallFactor, k.bounce));
                }
                case "bounce" -> { // bounce scalar for an existing kind
                    int i = Integer.parseInt(p[1]);
                    BlockInfo k = kinds.get(i);
                    kinds.set(i, new BlockInfo(k.shape, k.friction, k.speedFactor, k.jumpFactor,
                            k.flags, k.fluid, k.fluidHeight, k.fallFactor, pf(p[2])));
                }
                // Needs an earlier grid line and every referenced kind line, because grid and
                // kinds are indexed directly.
                case "cells" -> {
                    int idx = 0;
                    for (int j = 1; j < p.length; j++) {
                        String[] kc = p[j].split("\\*");
                        int k = Integer.parseInt(kc[0]);
                        int n = Integer.parseInt(kc[1]);
                        for (int m = 0; m < n; m++, idx++) {
                            // Inverts the writer's x-major order. Example: ny=2, nz=3, idx 7 gives
                            // x0+1, y0+(2%2)=y0, z0+1.
                            int x = grid.x0 + idx / (grid.ny * grid.nz);
                            int y = grid.y0 + (idx / grid.nz) % grid.ny;
                            int z = grid.z0 + idx % grid.nz;
                            // Negative kind numbers map to BlockInfo.UNKNOWN rather than to a list
                            // entry.
                            grid.set(x, y, z, k < 0 ? BlockInfo.UNKNOWN : kinds.get(k));
                        }
                    }
                }
                case "run" -> {
                    // substring(4) drops the "run " prefix from the untrimmed line. Later start
                    // and tick lines attach to this run until the next run line.
                    run = new Run(line.substring(4), new MoveState(), new ArrayList<>());
                    runs.add(run);
                }
                case "start" -> {
                    // Fields are set in place on the latest run's MoveState, so a run line must
                    // come first. The four start lines can come in any order.
                    MoveState s = run.start();
                    s.x = pd(p[1]); s.y = pd(p[2]); s.z = pd(p[3]);
                    s.vx = pd(p[4]); s.vy = pd(p[5]); s.vz = pd(p[6]);
                    s.onGround = Boolean.parseBoolean(p[7]);
                    s.horizontalCollision = Boolean.parseBoolean(p[8]);
                    s.minorHorizontalCollision = Boolean.parseBoolean(p[9]);
                    s.sprinting = Boolean.parseBoolean(p[10]);
                    s.crouching = Boolean.parseBoolean(p[11]);
                    s.crouchPose = Boolean.parseBoolean(p[12]);
                    s.sprintTriggerTime = Integer.parseInt(p[13]);
                    s.noJumpDelay = Integer.parseInt(p[14]);
                    s.fallDistance = pd(p[15]);
                    s.hasSupport = Boolean.parseBoolean(p[16]);
                    s.onGroundNoBlocks = Boolean.parseBoolean(p[17]);
                    s.supX = Integer.parseInt(p[18]); s.supY = Integer.parseInt(p[19]); s.supZ = Integer.parseInt(p[20]);
                    s.lastKeys = Integer.parseInt(p[21]);
                    s.lastMoveForward = pf(p[22]);
                }
                case "start2" -> {
                    MoveState s = run.start();
                    s.swimPose = Boolean.parseBoolean(p[1]); s.swimming = Boolean.parseBoolean(p[2]); s.inWater = Boolean.parseBoolean(p[3]); s.eyesInWater = Boolean.parseBoolean(p[4]); s.waterHeight = pd(p[5]);
                }
                case "start3" -> { MoveState s = run.start(); s.fallFlying = Boolean.parseBoolean(p[1]); s.glidePose = Boolean.parseBoolean(p[2]); s.glideGroundTicks = Integer.parseInt(p[3]); }
                case "start4" -> { MoveState s = run.start(); s.air = pd(p[1]); s.waterBreathingTicks = Integer.parseInt(p[2]); }
                // Eleven tokens give pitch 0, water -1 and NO_AIR; thirteen add pitch and water;
                // fourteen add air. These match writeTick's three forms.
                case "tick" -> run.ticks().add(new Tick(Integer.parseInt(p[1]), pf(p[2]),
                        pd(p[3]), pd(p[4]), pd(p[5]), pd(p[6]), pd(p[7]), pd(p[8]),
                        Boolean.parseBoolean(p[9]), Boolean.parseBoolean(p[10]),
                        p.length > 11 ? pf(p[11]) : 0f, p.length > 12 ? Integer.parseInt(p[12]) : -1,
                        p.length > 13 ? Integer.parseInt(p[13]) : Tick.NO_AIR));
                default -> { /* unknown lines are skipped */ }
            }
        }
        // grid stays null if the text had no grid line.
        return new File(body, grid, runs);
    }

    /**
     * Double.parseDouble accepts the hex-float literals that d writes, giving back the same value.
     */
    private static double pd(String s) { return Double.parseDouble(s); }
    /**
     * Float.parseFloat likewise reads f's hex-float output back exactly.
     */
    private static float pf(String s) { return Float.parseFloat(s); }
}
