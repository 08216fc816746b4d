/*
 * Checks Track.cost, which scores an end point and heading against a recorded course. The ring
 * records 61 points along +Z at y 100, 1.5 apart, from z 0 to z 90. Track.NONE scores everything
 * 0.
 */
package ai.rrw.kine.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TrackTest {

    @Test
    void endingOnTheOldPathAndCourseCostsLeast() {
        Track.Ring r = new Track.Ring();
        for (int i = 0; i <= 60; i++) r.add(0, 100, i * 1.5);
        Track t = r.snapshot();
        // Back on the course ahead, at its height and heading, costs nothing.
        double rejoin = t.cost(0, 100, 150, 0, 0.5);
        assertEquals(0, rejoin, 1e-9);
        double aside = t.cost(30, 100, 60, 0, 0.5);
        double across = t.cost(0, 100, 60, 90, 0.5);
        double below = t.cost(0, 80, 60, 0, 0.5);
        assertTrue(aside > 0.2 && across > 0.2 && below > 0.2);
        // Being off to the side, below and turned across all at once costs more than any one of
        // these alone.
        assertTrue(t.cost(30, 80, 60, 90, 0.5) > Math.max(aside, Math.max(across, below)));
        assertEquals(0, Track.NONE.cost(30, 80, 60, 90, 0.5));
    }
}
