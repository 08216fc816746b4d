package ai.rrw.kine.autoflight;

/**
 * The Porpoise law: a repeating dive / pull-up / sweep / glide oscillation. A cycle dives until its trigger
 * fires, then replays a fixed pitch program ({@link Profile#programCmd}) and returns to the dive. Two profiles
 * exist: {@link #CLIMB} while the last trough was below the target height, {@link #ALT_HOLD} otherwise.
 */
public class PorpoiseLaw {
    public static final int DIVE = 0, PULL_UP = 1, SWEEP = 2, LEVEL = 3, GLIDE = 4;

    /**
     * One cycle shape:
     * <pre>dive → level → hold pull-up → sweep toward sweepTo → glide → dive.</pre>
     *
     * @param dive         wing angle while diving
     * @param level        wing angle of the level segment that opens the program
     * @param levelTicks   ticks spent level
     * @param pullUp       wing angle at the rebound
     * @param pullUpHold   ticks held at the rebound
     * @param sweepGain    fraction of the remaining gap to {@code sweepTo} closed per tick
     * @param sweepTo      wing angle the sweep approaches
     * @param sweepTicks   ticks spent sweeping
     * @param glide        wing angle held during the glide
     * @param glideTicks   ticks spent gliding
     * @param triggerSpeed horizontal speed that fires the pull-up, or NaN for a depth trigger
     */
    public record Profile(double dive, double level, int levelTicks, double pullUp, int pullUpHold,
                              double sweepGain, double sweepTo, int sweepTicks,
                              double glide, int glideTicks, double triggerSpeed) {
        /** Wing angle at the program's τ-th tick; NaN once the program is over. */
        public double programCmd(int tau) {
            if (tau < levelTicks) return level;
            tau -= levelTicks;
            if (tau < pullUpHold) return pullUp;
            tau -= pullUpHold;
            // Each tick closes sweepGain of the remaining gap, counting the first sweep tick, so
            // sweepTo is never quite reached. CLIMB's first sweep tick gives -6.9 + (-71.6 ×
            // 0.9664) ≈ -76.1.
            if (tau < sweepTicks) return sweepTo + (pullUp - sweepTo) * Math.pow(1 - sweepGain, tau + 1);
            tau -= sweepTicks;
            if (tau < glideTicks) return glide;
            // NaN marks the end of the program; program() turns it into a return to the dive.
            return Double.NaN;
        }

        /** The phase at τ (the same grain as {@link #programCmd}); DIVE once the program is over. */
        public int phaseAt(int tau) {
            if (tau < levelTicks) return LEVEL;
            tau -= levelTicks;
            if (tau < pullUpHold) return PULL_UP;
            tau -= pullUpHold;
            if (tau < sweepTicks) return SWEEP;
            tau -= sweepTicks;
            // These thresholds must match programCmd step for step, because program() takes the
            // angle from one and the phase from the other.
            return tau < glideTicks ? GLIDE : DIVE;
        }
    }

    /** Climb cycle: pulls up once the horizontal speed reaches its trigger speed. */
    public static final Profile CLIMB = new Profile(44.3, 0, 13, -78.5, 3, 0.0336, -6.9, 86, 32.9, 81, 44.1);
    /** Hold cycle: pulls up on depth, once the height falls to the target plus {@link #DESC_MARGIN}. */
    public static final Profile ALT_HOLD = new Profile(44.5, 0.1, 13, -82.7, 1, 0.0219, 12.6, 84, 37.6, 173, Double.NaN);
    /** Height above the target at which a hold cycle pulls up. */
    public static final double DESC_MARGIN = 8.7;
    public int phase = DIVE;
    public double cmd;
    /** Ticks into the current pitch program. */
    public int programTicks;
    public boolean climbing;
    public double cycleMin = Double.MAX_VALUE;   // lowest height seen in the current cycle
    public double trough = -1e9;                 // lowest height of the last completed cycle

    /** The profile in force right now — by cycle kind. */
    public Profile profile() { return climbing ? CLIMB : ALT_HOLD; }

    /**
     * This copies every mutable field, so a new field must be added here too.
     */
    public void copyLaw(PorpoiseLaw o) {
        phase = o.phase; cmd = o.cmd; programTicks = o.programTicks;
        climbing = o.climbing; cycleMin = o.cycleMin; trough = o.trough;
    }

    /**
     * Tick the law with the current height and horizontal speed.
     * @return whether this tick fired a pull-up and started a new program.
     */
    public boolean update(double y, double hSpeed, double target) {
        // This is taken before the pull test so that the pull-up tick's height counts toward the
        // trough.
        if (y < cycleMin) cycleMin = y;
        Profile p = profile();
        if (phase == DIVE) {
            cmd = p.dive();
            // ALT_HOLD has no trigger speed (NaN), so the climb test reads CLIMB's, and a hold
            // cycle fires on depth alone.
            boolean pull = climbing ? hSpeed >= CLIMB.triggerSpeed : y <= target + DESC_MARGIN;
            if (pull) {
                trough = cycleMin;
                // The new program's profile is chosen from the trough just closed, so climbing
                // must be set before profile() is read again.
                climbing = trough < target;
                cycleMin = Double.MAX_VALUE;   // the coming trough belongs to a fresh cycle
                p = profile();
                programTicks = 0;
                program(p);
                return true;
            }
        } else {
            // Tick 0 was applied on the pull-up tick itself, so the count advances before the
            // lookup.
            programTicks++;
            program(p);
        }
        return false;
    }

    /** Apply the program's current tick: past the end it falls back to the dive. */
    private void program(Profile p) {
        double c = p.programCmd(programTicks);
        if (Double.isNaN(c)) { cmd = p.dive(); phase = DIVE; }
        else { cmd = c; phase = p.phaseAt(programTicks); }
    }

    /** Reset into a climb cycle at the start of its dive. */
    public void restartClimb() {
        climbing = true; phase = DIVE; cmd = CLIMB.dive(); programTicks = 0; cycleMin = Double.MAX_VALUE;
    }

    /** Reset into a hold cycle at the start of its dive. */
    public void restartHold() {
        climbing = false; phase = DIVE; cmd = ALT_HOLD.dive(); programTicks = 0; cycleMin = Double.MAX_VALUE;
    }
}
