package ai.rrw.kine.autoflight;

/** Ground height lookup by horizontal position. */
@FunctionalInterface
public interface Terrain2D {
    /** Ground height at the given horizontal position; NaN where unknown. */
    double heightAt(double x, double z);
}
