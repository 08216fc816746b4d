/*
 * Pins FlightDirector.mode, which picks the vertical mode from the porpoise law's climbing flag
 * and last trough, the floor and the height. Each case changes only the law fields or the
 * arguments named before it, so one case leads into the next.
 */
package ai.rrw.kine.autoflight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The director's vertical mode over a floor at 100, as the porpoise cycles go. */
class FlightDirectorTest {
    @Test
    void climbCapturesThenHoldsAndATroughAboveTheBandDescends() {
        PorpoiseLaw law = new PorpoiseLaw();
        // No trough yet: the height stands for it.
        assertEquals(FlightDirector.DESC, FlightDirector.mode(law, 100, 150));
        // Same empty law, 105 over a floor at 100: close enough to hold, where 150 was high enough
        // to descend.
        assertEquals(FlightDirector.ALT, FlightDirector.mode(law, 100, 105));
        law.climbing = true;
        law.trough = 80;
        assertEquals(FlightDirector.CLB, FlightDirector.mode(law, 100, 120));
        // The climb's last trough came up to the floor: captured at the next trough.
        law.climbing = false;
        law.trough = 103;
        assertEquals(FlightDirector.ALT_CAPTURE, FlightDirector.mode(law, 100, 160));
        assertEquals(FlightDirector.ALT_CAPTURE, FlightDirector.mode(law, 100, 110));
        // A trough at 106 over the floor at 100 counts as held, where 103 was still capturing
        // whatever the height.
        law.trough = 106;
        assertEquals(FlightDirector.ALT, FlightDirector.mode(law, 100, 190));
        // The floor dropped under the last trough's band, or rose above it.
        assertEquals(FlightDirector.DESC, FlightDirector.mode(law, 90, 190));
        assertEquals(FlightDirector.CLB, FlightDirector.mode(law, 120, 190));
    }
}
