package ai.rrw.kine.search;

import java.util.SplittableRandom;

/** The generic rollout model: worlds, actions and a stochastic dynamics step. */
public interface Model<W> {
    /** A deep copy independent of the source. */
    W copy(W world);

    /** Number of actions available every tick. */
    int actionCount();

    /** Advance one tick under the given tick-action; hold is the actions already
     *  held this segment (0 = a fresh action), rng drives all stochasticity.
     *  Returns the immediate (stage) cost, lower is better. */
    double step(W world, int action, int hold, SplittableRandom rng);

    /** Terminal value added to the accumulated cost at the horizon (lower better). */
    double estimate(W world);

    /** True if the state has failed; such candidates are dropped. */
    default boolean forbidden(W world) { return false; }

    /** True for actions that may be exposed to the planner (masking / gating). */
    default boolean allowed(int action) { return true; }
}
