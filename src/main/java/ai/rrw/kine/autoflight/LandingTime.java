package ai.rrw.kine.autoflight;

/**
 * Landing time estimate for the HUD: a table of seconds by height above the landing spot,
 * linearly interpolated and clamped at both ends.
 */
public final class LandingTime {
    private LandingTime() {}

    // Height above the landing spot, in blocks
    static final double[] HEIGHT = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
        16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 60, 64,
        96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448,
        480, 512, 640, 768, 896, 1024, 1152, 1280, 1408, 1536, 1664, 1792, 1920, 2048, 2176
    };

    /** Seconds to land for each entry of {@link #HEIGHT}. */
    static final double[] SECONDS = {
        0.05, 17.0, 22.2, 23.8, 25.4, 26.8, 28.05, 28.4, 29.55, 29.9, 31.0,
        16.1, 16.3, 17.5, 18.5, 19.35, 20.1, 20.85, 21.6, 22.3, 23.05,
        23.75, 24.5, 25.2, 25.95, 15.65, 16.7, 17.8, 18.95, 20.1, 21.25,
        22.4, 23.55, 24.7, 25.85, 27.0, 28.15, 29.3, 30.45, 31.6, 36.15, 40.75,
        45.35, 49.9, 54.5, 59.1, 63.7, 68.25, 72.85, 77.45, 82.0, 86.6, 91.2
    };

    /**
     * Estimated seconds to land from {@code height} blocks above the spot, interpolated
     * linearly between table entries. Heights at or below the first entry give the first
     * value; heights past the last entry are extrapolated along the last segment.
     */
    public static double seconds(double height) {
        // HEIGHT must rise strictly and match SECONDS in length; equal neighbours would divide by
        // zero.
        int n = HEIGHT.length;
        // The negated test also sends NaN to the first value.
        if (!(height > HEIGHT[0])) return SECONDS[0];
        int i = 1;
        while (i < n - 1 && HEIGHT[i] < height) i++;
        double h0 = HEIGHT[i - 1], h1 = HEIGHT[i];
        return SECONDS[i - 1]
                + (SECONDS[i] - SECONDS[i - 1]) * (height - h0) / (h1 - h0);
    }
}
