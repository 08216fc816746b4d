/*
 * Checks RecedingSearch on a one-dimensional Model. Planning from 0 must first step right.
 * Replanning every tick, and executing only the first action of each plan on the real state, must
 * then bring the walker to the goal and keep it there.
 */
package ai.rrw.kine.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.SplittableRandom;

import org.junit.jupiter.api.Test;

class RecedingSearchTest {
    /** A walker on a line: action 0 steps left, 1 steps right, 2 stays; the goal is at 10. */
    static final class Line implements Model<int[]> {
        @Override public int[] copy(int[] w) { return w.clone(); }
        @Override public int actionCount() { return 3; }
        /**
         * The step cost is the distance left after moving, so stepping right from 0 costs 9. hold
         * and rng are ignored.
         */
        @Override public double step(int[] w, int action, int hold, SplittableRandom rng) {
            w[0] += action == 0 ? -1 : action == 1 ? 1 : 0;
            return Math.abs(10 - w[0]);
        }
        /**
         * The estimate weighs distance five times the step cost, so it is 50 at 0 and 0 at the
         * goal.
         */
        @Override public double estimate(int[] w) { return Math.abs(10 - w[0]) * 5.0; }
        /**
         * Overshooting the goal by more than 2 is cut off.
         */
        @Override public boolean forbidden(int[] w) { return w[0] > 12; }
    }

    @Test
    void plansTowardTheGoalAndStopsThere() {
        RecedingSearch.Effort effort = new RecedingSearch.Effort();
        effort.budgetNanos = 1_000_000_000L;
        effort.hold = 1;
        RecedingSearch<int[]> search = new RecedingSearch<>(new Line());
        RecedingSearch.Result r = search.plan(new int[]{0}, null, 0, effort, 1);
        assertEquals(1, r.plan()[0], "first action steps right, toward the goal");
        int[] at = {0};
        // Twenty ticks leave ten to reach 10 and ten to show the plan then stays put.
        for (int tick = 0; tick < 20; tick++) {
            int a = search.plan(at.clone(), null, 0, effort, tick).plan()[0];
            // A null rng is passed because Line's step never reads it.
            new Line().step(at, a, 0, null);
        }
        assertEquals(10, at[0], "the receding plan settles on the goal");
        // Every step short of the goal costs its positive distance, so a plan from 0 must score
        // above zero.
        assertTrue(r.score() > 0);
    }
}
