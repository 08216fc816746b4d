/*
 * Pins the exact strings and numbers the readouts show, taking each at a boundary. The cases are
 * wrap-around past 360 and below 0, values that mean unknown, the switch of units at a thousand,
 * and the exponential easing.
 */
package ai.rrw.kine.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The readout texts and the compass heading. */
class ReadoutsTest {
    @Test
    void headingsWrapIntoThreeDigits() {
        assertEquals("000", Readouts.heading(360));
        assertEquals("350", Readouts.heading(-10));
        assertEquals("007", Readouts.heading(7));
    }

    @Test
    void compassHeadingIsNorthUpFromTheGameYaw() {
        // Yaw 0 maps to 180, so the bearing is yaw + 180 wrapped into 0..360. For example, -90
        // gives 90, and 450 gives 630, which wraps to 270.
        assertEquals(180.0, Compass.heading(0f));
        assertEquals(0.0, Compass.heading(180f));
        assertEquals(90.0, Compass.heading(-90f));
        assertEquals(270.0, Compass.heading(-270f + 360f * 2));
    }

    @Test
    void etaReadsUnknownForNaNInfinityAndNegative() {
        assertEquals("--:--", Readouts.eta(Double.NaN));
        assertEquals("--:--", Readouts.eta(Double.POSITIVE_INFINITY));
        assertEquals("--:--", Readouts.eta(-1));
        assertEquals("1:15", Readouts.eta(75));
        assertEquals("1:02:05", KineTime.format(3725));
    }

    @Test
    void distanceSwitchesToThousandsAtOneThousand() {
        // 999.4 rounds to 999, but 999.6 rounds to 1000 and so already reads 1.0k. The switch
        // therefore comes after rounding.
        assertEquals("999", Readouts.distance(999.4));
        assertEquals("1.0k", Readouts.distance(999.6));
        assertEquals("12.5k", Readouts.distance(12_460));
    }

    @Test
    void smoothingClosesTheGapByTheExponentialFactor() {
        // With the last two arguments equal, the gap of 10 closes by 1 - e^-1, about 63%.
        assertEquals(10 * (1 - Math.exp(-1)), Smoothing.toward(0, 10, 2, 2), 1e-12);
        // When the value already equals the target it stays exactly there.
        assertEquals(5, Smoothing.toward(5, 5, 1, 12), 0);
    }
}
