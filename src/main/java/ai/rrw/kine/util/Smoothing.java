/*
 * Eases a shown value toward its target, independent of step length.
 */
package ai.rrw.kine.util;

/** Exponential easing of displayed values. */
public final class Smoothing {
    private Smoothing() {}

    /**
     * One step of easing {@code current} toward {@code target}: after {@code dtSeconds} the gap has
     * shrunk by e^(-dt/timeConstant), so a step of one time constant closes about 63% of it.
     */
    public static double toward(double current, double target, double dtSeconds, double timeConstant) {
        // With current 0, target 10 and dt equal to the time constant, the result is 10 * (1 -
        // e^-1), about 6.32. A dt of 0 leaves current unchanged.
        return current + (target - current) * (1 - Math.exp(-dtSeconds / timeConstant));
    }
}
