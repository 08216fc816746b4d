/*
 * Checks that HitChance.chance rates a clear shot at a zombie-sized box as likely and a shot
 * blocked by a wall as a certain miss.
 */
package ai.rrw.kine.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class HitChanceTest {
    @Test
    void aClearTargetAheadIsHitAndAWalledOneIsNot() {
        // A zombie-sized box 10 blocks south, aimed (a direction) at its middle with a full-power bow.
        HitChance.Target zombie = HitChance.Target.still(HitChance.Box.ofFeet(0, 64, 10, 0.6, 1.95));
        HitChance.Shot shot = new HitChance.Shot(0, 65.62, 0, 0, -0.3, 10, 3.0, 1.0, 0, 0, 0);
        double clear = HitChance.chance(shot, zombie, List.of(), 64, 100);
        assertTrue(clear > 0.9, "clear shot " + clear);
        // A slab 6 blocks wide, from z 5 to 6 and y 60 to 70, stands across the whole line of
        // fire, so the chance is exactly 0.
        List<HitChance.Box> wall = List.of(new HitChance.Box(-3, 60, 5, 3, 70, 6));
        assertEquals(0, HitChance.chance(shot, zombie, wall, 64, 100), 1e-9);
    }
}
