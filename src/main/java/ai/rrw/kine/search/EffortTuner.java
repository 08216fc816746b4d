package ai.rrw.kine.search;

/** Runtime auto-tune that keeps planning inside a time budget.
 *  Watches the measured planning time, shrinks the effort when over budget, and
 *  grows it again when there is spare headroom. */
public final class EffortTuner {
    private final RecedingSearch.Effort effort;
    private final int minBeam, maxBeam, minDraws, maxDraws;
    private double avgNanos = -1;
    private int calm = 0;

    public EffortTuner(RecedingSearch.Effort start, int minBeam, int maxBeam, int minDraws, int maxDraws) {
        this.effort = start;
        this.minBeam = minBeam;
        this.maxBeam = maxBeam;
        this.minDraws = minDraws;
        this.maxDraws = maxDraws;
    }

    /** The maintained effort (the same instance the search reads). */
    public RecedingSearch.Effort effort() { return effort; }

    public double averageNanos() { return avgNanos; }

    /** Feed one planning result; adjusts the effort toward the budget. */
    public void record(RecedingSearch.Stats stats) {
        // The first sample seeds the average (-1 means none yet); after that each sample weighs
        // 0.2, so one slow plan moves it only a fifth of the way.
        avgNanos = avgNanos < 0 ? stats.nanos() : 0.8 * avgNanos + 0.2 * stats.nanos();
        double use = avgNanos / effort.budgetNanos;
        if (stats.timedOut() || use > 0.80) {
            calm = 0;
            if (effort.beam > minBeam) effort.beam--;
            else if (effort.draws > minDraws) effort.draws--;
            // The average lags real timings, so it is cut by 15% here; without this, several calls
            // in a row would each shrink the effort before any faster timing arrives.
            avgNanos *= 0.85;
            return;
        }
        if (use < 0.35) {
            // Effort grows only after 20 calls in a row below 35% of the budget; any call over
            // budget resets the count.
            if (++calm < 20) return;
            calm = 0;
            // Beam grows first; draws only grow once the beam is at least half its maximum.
            if (effort.draws < maxDraws && effort.beam >= maxBeam / 2) effort.draws++;
            else if (effort.beam < maxBeam) effort.beam++;
        }
    }
}
