package ai.rrw.kine.guard;

import ai.rrw.kine.move.MoveState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SplittableRandom;

/**
 * Flight as data: a list of phases, each holding a yaw offset and a pitch, then the glide that
 * follows. Being data, they can be searched and mutated.
 *
 * <p>Offsets are measured from the track: flying forward is 0 no matter where the compass points.
 */
public final class Maneuver implements Pilot {

    /** The most the look may move in one tick, in degrees. */
    public static final double MAX_TURN = 28.0;
    /** Below this the direction of travel is noise, not a track. */
    static final double TRACK_MIN_SPEED = 0.05;

    /**
     * One stage. Held for {@code ticks}, or handed on once the track has swung {@code turn}
     * degrees in the direction of the offset.
     */
    public record Phase(int ticks, double offset, double pitch, double turn) {
        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%d:%.0f/%.0f%s", ticks, offset, pitch, turn > 0 ? "/" + Math.round(turn) : "");
        }
    }

    public final String name;
    public final Phase[] phases;
    public final double glidePitch;

    /**
     * Progress through the phases; fresh() drops it, copy() carries it.
     */
    private int phase = 0;
    private int inPhase = 0;
    private boolean started = false;
    private double lastTrack;
    private double turned;

    /**
     * phases is kept as given and shared by fresh(), copy() and their results, so it must not be
     * changed afterwards.
     */
    public Maneuver(String name, double glidePitch, Phase... phases) {
        this.name = name;
        this.phases = phases;
        this.glidePitch = glidePitch;
    }

    public Maneuver fresh() {
        return new Maneuver(name, glidePitch, phases);
    }

    @Override
    public Maneuver copy() {
        Maneuver m = new Maneuver(name, glidePitch, phases);
        m.phase = phase;
        m.inPhase = inPhase;
        m.started = started;
        m.lastTrack = lastTrack;
        m.turned = turned;
        return m;
    }

    /** True once every phase is done and only the glide is left. */
    public boolean gliding() {
        return phase >= phases.length;
    }

    /** How far the track has actually swung, by this maneuver's own measure. */
    public double turned() {
        return turned;
    }

    @Override
    public void look(MoveState s, float yaw, float pitch, float[] out) {
        double speed = Math.sqrt(s.vx * s.vx + s.vz * s.vz);
        // Too slow to have a track, so the current yaw stands in and offsets are taken from the
        // look itself.
        double track = speed > TRACK_MIN_SPEED ? Pilot.trackYaw(s.vx, s.vz) : yaw;
        // The first look sets the baseline; turned counts from the track seen then.
        if (!started) {
            started = true;
            lastTrack = track;
            turned = 0;
        } else {
            // wrap keeps a crossing of ±180 small: going from 170 to -170 adds 20, not -340.
            turned += Pilot.wrap(track - lastTrack);
            lastTrack = track;
        }

        // This is a loop so that several finished phases, including ones of zero ticks, can be
        // passed in one tick.
        while (phase < phases.length) {
            Phase p = phases[phase];
            // A turn completes only toward the offset's side, so a left phase (negative offset)
            // needs turned at or below -turn. Phases with no offset or no turn end on ticks alone.
            boolean done = inPhase >= p.ticks()
                    || (p.turn() > 0 && p.offset() != 0 && Math.signum(p.offset()) * turned >= p.turn());
            if (!done) break;
            phase++;
            inPhase = 0;
        }
        double toYaw, toPitch;
        if (phase < phases.length) {
            Phase p = phases[phase];
            toYaw = track + p.offset();
            toPitch = p.pitch();
            // Counts the ticks this phase was commanded; the next look checks it against ticks.
            inPhase++;
        } else {
            toYaw = track;
            toPitch = glidePitch;
        }
        // Yaw and pitch together move at most MAX_TURN per tick, so a distant target takes several
        // ticks to reach.
        Pilot.toward(yaw, pitch, toYaw, toPitch, MAX_TURN, out);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(name).append(" [");
        for (int i = 0; i < phases.length; i++) b.append(i > 0 ? " " : "").append(phases[i]);
        return b.append(String.format(Locale.ROOT, "] glide %.0f", glidePitch)).toString();
    }

    /**
     * The portfolio: turns to either side, fixed templates, flares, dive pull-ups and a level
     * hold, as named starting points for the search.
     */
    public static List<Maneuver> seeds() {
        List<Maneuver> l = new ArrayList<>();
        // side -1 names the seed L and negates its offset.
        for (int side = -1; side <= 1; side += 2) {
            String sd = side < 0 ? "L" : "R";
            // Turns back toward where we came from.
            l.add(new Maneuver("back" + sd, 5, new Phase(90, side * 45, 0, 165)));
            l.add(new Maneuver("backHard" + sd, 5, new Phase(90, side * 70, 5, 165)));
            l.add(new Maneuver("backDive" + sd, 5, new Phase(90, side * 45, 20, 165)));
            l.add(new Maneuver("backClimb" + sd, 5, new Phase(90, side * 45, -15, 165)));
            // Plain turns.
            l.add(new Maneuver("turn45" + sd, 5, new Phase(60, side * 30, 0, 45)));
            l.add(new Maneuver("turn90" + sd, 5, new Phase(60, side * 40, 0, 90)));
            l.add(new Maneuver("turn135" + sd, 5, new Phase(80, side * 45, 0, 135)));
            l.add(new Maneuver("flareTurn" + sd, 5, new Phase(60, side * 45, -25, 90)));
        }
        // Fixed templates, mirrored for each side: {glidePitch, ticks, offset, pitch, turn}.
        double[][] fed = {
                {8.2, 79, 29.1, -59.9, 170.9},
                {3.8, 73, 27.8, -56.9, 180.1},
                {0.3, 96, 66.6, 75.7, 131.1},
                {1.2, 83, 16.4, 30.4, 174.4},
                {16.0, 110, 29.3, -52.2, 173.8},
                {6.6, 118, 135, -56.1, 105.7},
                {-0.6, 114, 135, 79.5, 105.8},
                {16.7, 118, 64.2, 32.1, 164.5}};
        // Each template yields an L and an R seed with the offset mirrored.
        for (int i = 0; i < fed.length; i++) {
            for (int side = -1; side <= 1; side += 2) {
                double[] f = fed[i];
                l.add(new Maneuver("fed" + (i + 1) + (side < 0 ? "L" : "R"), f[0],
                        new Phase((int) f[1], side * f[2], f[3], f[4])));
            }
        }
        // Flares: pitch up to bleed speed, then level out.
        l.add(new Maneuver("flare", 5, new Phase(10, 0, -35, 0), new Phase(15, 0, -5, 0)));
        l.add(new Maneuver("flareHard", 5, new Phase(8, 0, -60, 0), new Phase(20, 0, 0, 0)));
        // Dive, then pull up.
        l.add(new Maneuver("divePull", 5, new Phase(12, 0, 45, 0), new Phase(12, 0, -30, 0)));
        l.add(new Maneuver("divePullLong", 5, new Phase(25, 0, 60, 0), new Phase(15, 0, -35, 0)));
        // Hold level for a moment, then glide slightly nose-down.
        l.add(new Maneuver("level", 3, new Phase(20, 0, 0, 0)));
        return l;
    }

    /** A jittered copy; {@code scale} sets how far each value may move, within fixed bounds. */
    public Maneuver mutate(SplittableRandom r, double scale) {
        Phase[] ps = new Phase[phases.length];
        for (int i = 0; i < phases.length; i++) {
            Phase p = phases[i];
            // Ticks move by up to ±20·scale and stay within [2, 120].
            int ticks = Math.max(2, Math.min(120, p.ticks() + (int) Math.round((r.nextDouble() * 2 - 1) * 20 * scale)));
            double off = p.offset();
            // A zero offset stays zero unless a 0.2·scale draw picks a random side. A nonzero one
            // keeps its sign, with its magnitude held in [5, 135].
            if (off != 0 || r.nextDouble() < 0.2 * scale) {
                double side = off != 0 ? Math.signum(off) : (r.nextBoolean() ? 1 : -1);
                off = side * Math.max(5, Math.min(135, Math.abs(off) + (r.nextDouble() * 2 - 1) * 30 * scale));
            }
            double pitch = Math.max(-80, Math.min(80, p.pitch() + (r.nextDouble() * 2 - 1) * 30 * scale));
            // A zero turn stays zero, so such phases still end on ticks.
            double turn = p.turn() > 0 ? Math.max(20, Math.min(200, p.turn() + (r.nextDouble() * 2 - 1) * 40 * scale)) : 0;
            ps[i] = new Phase(ticks, off, pitch, turn);
        }
        double glide = Math.max(-10, Math.min(20,
                glidePitch + (r.nextDouble() * 2 - 1) * 8 * scale));
        // A single trailing * marks a mutant, however many generations deep.
        return new Maneuver(name.endsWith("*") ? name : name + "*", glide, ps);
    }
}
