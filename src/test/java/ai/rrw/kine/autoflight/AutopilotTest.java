/*
 * Drives the static Autopilot through three rescues on one player in sequence, so each phase
 * starts from the state the last one left. A rescue after a nav engagement turns the look and
 * hands the nav model back. A rescue after an abandoned landing hands back nothing, and a rescue
 * released quietly ignores later commands.
 */
package ai.rrw.kine.autoflight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.Test;

/** The rescue API the guardian calls. */
class AutopilotTest {
    @Test
    void aRescueSteersTheLookThenHandsBackToWhatFlewBeforeButNotToAnAbandonedLanding() {
        LocalPlayer p = new LocalPlayer(new ClientLevel());
        // Set as the client player before any engagement.
        Minecraft.getInstance().player = p;
        ApModel nav = new ApModel();
        nav.mode = ApModel.NAV;
        Autopilot.engage(nav);
        Autopilot.engageForRescue(p);
        Autopilot.setRescueCommand(30, -10);
        assertEquals(30, p.getYRot());
        assertEquals(-10, p.getXRot());
        Autopilot.disengage();
        assertSame(nav, Autopilot.model);

        Nav.landAt(5, 64, 5, p);
        Autopilot.engageForLanding(p);
        Nav.abandonLanding();
        Autopilot.engageForRescue(p);
        Autopilot.disengage();
        // The abandoned landing is not restored, so nothing is engaged.
        assertFalse(Autopilot.isEngaged());

        Autopilot.engage(nav);
        Autopilot.engageForRescue(p);
        Autopilot.releaseQuietly();
        Autopilot.setRescueCommand(90, 0);
        Autopilot.disengage();
        assertFalse(Autopilot.isEngaged());
        // Still the 30 set in the first phase: the 90 command after releaseQuietly never reached
        // the look.
        assertEquals(30, p.getYRot());
    }
}
