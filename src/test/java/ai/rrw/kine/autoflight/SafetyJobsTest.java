/*
 * Runs the guardian, fall prevention and water bucket clutch through scripted scenarios and checks
 * the printed log. Every helper list begins with restart. run() joins several lists into one
 * Scenarios.run call, and splitting the output on "[host] restart" puts the i-th scenario in
 * element i, leaving element 0 for whatever came before the first restart.
 */
package ai.rrw.kine.autoflight;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.rrw.kine.Scenarios;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Collision avoidance, fall prevention and the water bucket clutch, run in the stand-in host. */
class SafetyJobsTest {
    /**
     * A fresh temporary directory for each test, used as the config directory of every run in it.
     */
    @TempDir Path config;

    /** A glide from a standstill at y 120, looking south at a wall 100 blocks off; more lines follow the start. */
    private static List<String> glide(String set, String... then) {
        // This is an ArrayList so that lines can still be appended later. The floor runs from z
        // -60 to 140 at y 63 and the wall fills z 100 to 102 above it, so facing south from z 0.5
        // the wall is about 100 blocks off. The space press and release, one tick apart, open the
        // glide.
        List<String> l = new ArrayList<>(List.of("restart", "start", "set collisionAvoidance " + set,
                "fill -60 63 -60 60 63 140 stone", "fill -60 64 100 60 140 102 stone", "player 0.5 120 0.5 0 0",
                "equip chest elytra", "tick", "key space down", "tick", "key space up"));
        l.addAll(List.of(then));
        return l;
    }

    /** A fall from y 100 onto stone at 63; {@code what} is worn or given first, on the ground. */
    private static List<String> fall(String set, String what) {
        // Stands the player on the floor top at 64 for 20 ticks so the item line takes effect
        // there, then lifts the player to y 100 and allows 60 ticks to land before printing.
        return List.of("restart", "start", "set " + set, "fill -8 63 -8 8 63 200 stone", "player 0.5 64 0.5", what, "tick 20",
                "player 0.5 100 0.5 0 0", "tick 60", "print player", "print inventory");
    }

    private static String run(Path config, List<List<String>> parts) throws Exception {
        List<String> l = new ArrayList<>();
        parts.forEach(l::addAll);
        return Scenarios.run(config, l.toArray(new String[0]));
    }

    @Test
    void theGuardianTurnsAwayFromAWallUnlessOffOverriddenOrHeldByRecentInput() throws Exception {
        // The glide runs 115 ticks, then six 5-tick steps each end in a frame, so the HUD drawn
        // while the guardian acts is logged.
        List<String> on = glide("on", "tick 115");
        for (int i = 0; i < 6; i++) on.addAll(List.of("tick 5", "frame"));
        on.add("print player");
        String[] out = run(config, List.of(on, glide("off", "tick 150"),
                glide("on", "tick 125", "key w down", "tick 3", "key w up"),
                glide("on", "tick 112", "look 1 0", "tick 20"))).split("\\[host] restart");
        // The guardian must fire, show the TERRAIN warning, engage the rescue autopilot and later
        // hand back once clear.
        assertTrue(out[1].contains("Kine guardian: fired at") && out[1].contains("[hud] text \"TERRAIN\" at 192,45 #FFFF3030")
                && out[1].contains("engaged, autopilot (rescue)") && out[1].contains("handed back (clear)"), out[1]);
        // No damage is allowed, and the printed pose must no longer read yaw 0 and pitch 0, which
        // shows the turn away happened.
        assertFalse(out[1].contains("[hurt]") || out[1].contains("look 0.0 0.0 health"), out[1]);
        assertTrue(out[2].contains("(fly_into_wall)") && !out[2].contains("fired at"), out[2]);
        assertTrue(out[3].contains("Kine guardian: overridden by a movement key"), out[3]);
        assertTrue(out[4].contains("Kine guardian: held: your input"), out[4]);
    }

    @Test
    void theElytraFailsafeLandsOnlyAfterTheGuardiansRescueHandsBack() throws Exception {
        String out = run(config, List.of(glide("on", "until autoflight.Guardian rescuing", "equip chest elytra 1 12", "tick 60")));
        int back = out.indexOf("handed back (clear)");
        // The check back > 0 proves the hand-back was logged; both landing messages must come
        // after it.
        assertTrue(back > 0 && out.indexOf("Kine nav: landing on") > back && out.indexOf("elytra failsafe: landing") > back, out);
    }

    @Test
    void fallPreventionOpensTheGlideBeforeAFallThatWouldHurt() throws Exception {
        String[] out = run(config, List.of(fall("fallPrevention on", "equip chest elytra"),
                fall("fallPrevention off", "equip chest elytra"))).split("\\[host] restart");
        // The fall from 100 to the floor top at 64 is 36 blocks, less the 3 that cost nothing, so
        // the avoided landing would cost 33.0. The glide opens a tenth of a block below the start.
        assertTrue(out[1].contains("opened the glide at 0.5 99.9 0.5; the landing would have cost 33.0")
                && !out[1].contains("[hurt]"), out[1]);
        assertTrue(out[2].contains("[hurt] player took 33.0 (fall)") && !out[2].contains("fall-flying"), out[2]);
    }

    @Test
    void aDropOfThreeAndAHalfBlocksHurtsNothingSoNeitherJobActs() throws Exception {
        // Both scenarios drop from 67.6 onto the floor top at 64, one with an elytra worn and one
        // with buckets in slot 3. Neither may open a glide, use an item or take damage.
        String out = Scenarios.run(config, "start", "fill -8 63 -8 8 63 8 stone", "player 0.5 67.6 0.5", "equip chest elytra",
                "tick 30", "restart", "start", "fill -8 63 -8 8 63 8 stone", "player 0.5 67.6 0.5", "give 3 water_bucket", "tick 30");
        assertFalse(out.contains("fall-flying") || out.contains("[use]") || out.contains("[hurt]"), out);
    }

    @Test
    void theClutchPlacesWaterOnTheLandingBlockAndScoopsItUp() throws Exception {
        String[] out = run(config, List.of(fall("waterBucketClutch on", "give 3 water_bucket"),
                fall("waterBucketClutch off", "give 3 water_bucket"))).split("\\[host] restart");
        // Player x and z of 0.5 floor to block 0 0, and the block above the floor at 63 is y 64,
        // so the water goes exactly where the player lands.
        assertTrue(out[1].contains("[use] placed water at 0 64 0") && out[1].contains("[use] took up water at 0 64 0")
                && !out[1].contains("[hurt]"), out[1]);
        // After the scoop the bucket is back in slot 3, slot 0 is selected again and the view is
        // back at yaw 0 pitch 0, with the player on the ground at full health.
        assertTrue(out[1].contains("slot 3: water_bucket") && out[1].contains("selected 0")
                && out[1].contains("look 0.0 0.0 health 20.0 food 20 ground true"), out[1]);
        assertTrue(out[2].contains("[hurt] player took 33.0 (fall)") && !out[2].contains("[use]"), out[2]);
    }

    @Test
    void theClutchKeepsTheBucketWhereWaterEvaporates() throws Exception {
        // A 16-block drop in the nether, where the clutch must neither use the bucket nor move it
        // out of slot 3.
        String out = Scenarios.run(config, "start", "dimension nether", "fill -8 63 -8 8 63 8 stone", "player 0.5 80 0.5",
                "give 3 water_bucket", "tick 40", "print inventory");
        assertTrue(out.contains("slot 3: water_bucket") && !out.contains("[use]"), out);
    }
}
