package ai.rrw.kine.combat;

/**
 * Step law for steering an aim angle toward a target angle, with a bounded feed-forward of the
 * motion already under way.
 */
public final class AimControl {
  private AimControl() {}

  /** Fraction of the remaining gap taken per step while the gap is large. */
  public static final float SMOOTH = 0.35f;

  /** Largest step, either way. */
  public static final float MAX_STEP = 10f;

  /**
   * Count scale for {@link #step}: once the gap left after the feed-forward is within twice the
   * given count, the whole gap is taken in one step.
   */
  public static final double DIRECT_COUNTS = 2.0;

  /** Bound on the motion feed-forward, either way. */
  public static final float MAX_FEED = 10f;

  /** One step: the clamped motion feed-forward plus a {@link #SMOOTH} share of the rest of the
   * gap, or the whole gap when the rest is small; clamped to {@link #MAX_STEP}. */
  public static float step(float gap, float feed, double directCounts) {
    float ff = Math.max(-MAX_FEED, Math.min(MAX_FEED, feed));
    float rest = gap - ff;
    // Example with directCounts 2: gap 3 and feed 0 take the whole 3; gap 20 and feed 4 leave 16,
    // giving 4 + 5.6 = 9.6, under MAX_STEP.
    float s = Math.abs(rest) <= 2 * directCounts ? gap : ff + SMOOTH * rest;
    return Math.max(-MAX_STEP, Math.min(MAX_STEP, s));
  }
}
