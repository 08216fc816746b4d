/*
 * Checks Takeoff.refusal, which returns a reason string or null, against plans from
 * TakeoffModel.fromGround over flat ground. The tests vary the rockets carried, the elytra's
 * endurance and the cruise height.
 */
package ai.rrw.kine.autoflight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class TakeoffTest {
    /**
     * Ground height is 64 at every x and z.
     */
    private static final Terrain2D FLAT = (x, z) -> 64;

    private static TakeoffModel.Plan plan(double cruise) {
        return TakeoffModel.fromGround(0.5, 64, 0.5, 0, cruise, Takeoff.BURN, FLAT, 64, 1);
    }

    private static ItemStack elytra(int left) {
        ItemStack s = new ItemStack(Items.ELYTRA, 1);
        // Sets the damage so that exactly left points of durability remain.
        s.setDamageValue(s.getMaxDamage() - left);
        return s;
    }

    @Test
    void refusesWithFewerRocketsThanPlanned() {
        TakeoffModel.Plan p = plan(104);
        double fresh = Takeoff.endurance(elytra(432), 40);
        assertTrue(p.reachesCruise());
        // One rocket short of the plan is refused with a reason naming rockets; the planned count
        // is accepted.
        assertTrue(Takeoff.refusal(p, p.rockets() - 1, fresh).contains("rockets"));
        assertNull(Takeoff.refusal(p, p.rockets(), fresh));
    }

    @Test
    void refusesWhenTheElytraWouldNotLast() {
        TakeoffModel.Plan p = plan(104);
        // 70 points left: 67 seconds of flight, less a 23-second landing reserve from 40 up.
        assertEquals("the elytra would not last", Takeoff.refusal(p, 64, Takeoff.endurance(elytra(70), 40)));
        assertNull(Takeoff.refusal(p, 64, Takeoff.endurance(elytra(130), 40)));
    }

    @Test
    void refusesAnUnreachableCruiseWithoutPlanningPastTheRocketCap() {
        // A cruise of 100000 cannot be planned within the cap, so the plan stops at MAX_ROCKETS.
        // It is refused as out of reach even with an endurance of 1e9.
        TakeoffModel.Plan p = plan(100000);
        assertEquals(TakeoffModel.MAX_ROCKETS, p.rockets());
        assertEquals("cruise is out of reach", Takeoff.refusal(p, 64, 1e9));
    }
}
