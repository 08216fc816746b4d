/*
 * Flies whole flights in the launcher and judges them from its log. flight builds the common
 * script, EAST and TO_600 fill the navigation screen, states parses each printed player line and
 * inOrder checks that messages come in sequence. Each test lays a floor with fill, then asserts on
 * messages, on positions at given print indices, on health and on the absence of hurt lines.
 * flight prints every 10 ticks, so 300 ticks give 30 states and index 29 is the last.
 */
package ai.rrw.kine.autoflight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.rrw.kine.Scenarios;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Takeoff, the autopilot's jobs, landing and the elytra failsafe, flown in the stand-in host. */
class FlightTest {
    @TempDir Path config;

    /**
     * Groups are x, y, z, yaw, pitch and health; whatever is printed between the position and the
     * look is skipped by .*.
     */
    private static final Pattern POS = Pattern.compile("\\[player] pos (\\S+) (\\S+) (\\S+) .* look (\\S+) (\\S+) health (\\S+)");

    /** The printed player states: x, y, z, yaw, pitch, health. */
    private static List<double[]> states(String out) {
        List<double[]> l = new ArrayList<>();
        Matcher m = POS.matcher(out);
        while (m.find()) {
            double[] s = new double[6];
            // Groups 1 to 6 in order, so index 1 of a state is its height.
            for (int i = 0; i < 6; i++) s[i] = Double.parseDouble(m.group(i + 1));
            l.add(s);
        }
        return l;
    }

    /** Glides off from (x, y, 0) looking south, with the nav mode set on the navigation screen first (falling
     *  meanwhile: fall prevention, which would open the glide first, is off). The elytra is worn on the ground
     *  first, for the guardian to copy the chunks around: one not yet copied reads as a wall. */
    private static String[] flight(String[] world, String[] nav, int x, int y, int ticks, String... more) {
        List<String> l = new ArrayList<>(List.of("start", "set fallPrevention off"));
        l.addAll(Arrays.asList(world));
        // The player waits 20 ticks on the ground at y 64 with the elytra on, then is moved to the
        // flight height; key k and the click at 350 6 open the navigation screen.
        l.addAll(List.of("player " + x + ".5 64 0.5", "equip chest elytra", "tick 20", "player " + x + ".5 " + y + " 0.5",
                "key k press", "tick", "click 350 6"));
        l.addAll(Arrays.asList(nav));
        // Escape closes the screen, so the extra lines run with no screen open, just before the
        // jump.
        l.add("type escape");
        l.addAll(Arrays.asList(more));
        // Space held for one tick opens the glide.
        l.addAll(List.of("key space down", "tick", "key space up"));
        // One print per 10 ticks; ticks is divided down, so a count that is not a multiple of 10
        // loses its remainder.
        for (int i = 0; i < ticks / 10; i++) l.addAll(List.of("tick 10", "print player"));
        return l.toArray(new String[0]);
    }

    /**
     * Sets heading 090, as the navigation test in KineStartTest shows.
     */
    private static final String[] EAST = {"click 150 24", "drag 213 105 253 105"};
    /**
     * Types 600, tab and 0 into the target fields: target 600 0.
     */
    private static final String[] TO_600 = {"click 300 24", "click 130 70", "type 6", "type 0", "type 0", "type tab",
            "type 0", "type enter"};

    private static boolean inOrder(String out, String... parts) {
        int at = 0;
        for (String s : parts) {
            // Each part is searched from where the previous one starts, not past its end, so a
            // repeated part needs a second occurrence only when a different part lies between
            // them.
            at = out.indexOf(s, at);
            if (at < 0) return false;
        }
        return true;
    }

    @Test
    void theTakeoffKeyLooksUpJumpsFiresAndHandsOverToTheAutopilotAtCruise() throws Exception {
        String out = Scenarios.run(config, "start", "fill -80 63 -80 80 63 300 stone", "player 0.5 64 0.5",
                "equip chest elytra", "give 0 firework_rocket 16", "tick", "key g press", "tick 5", "print player", "tick 150",
                "print player");
        List<double[]> s = states(out);
        // The state printed after five ticks shows the look raised to pitch -48 while still on the
        // ground.
        assertTrue(out.contains("look 0.0 -48.0 health 20.0 food 20 ground true"), out);
        assertTrue(inOrder(out, "Kine takeoff: to 104 with 3 of 16 rockets", "started fall-flying",
                "rocket boost, 15 left", "rocket boost, 13 left", "cruise holds, the autopilot holds 104",
                "engaged, autopilot (hold above 104)"), out);
        // The second print, 150 ticks later, is above 104 and gliding.
        assertTrue(s.get(1)[1] > 104 && out.contains("gliding true"), out);
    }

    @Test
    void theTakeoffKeyWithoutRocketsIsRefusedOnTheActionBar() throws Exception {
        String out = Scenarios.run(config, "start", "fill -8 63 -8 8 63 8 stone", "player 0.5 64 0.5",
                "equip chest elytra", "tick", "key g press", "tick 10");
        assertTrue(out.contains("[actionbar] Takeoff: no rockets in the hotbar"), out);
        // Once refused, no fall-flying starts.
        assertFalse(out.contains("fall-flying"), out);
    }

    @Test
    void theTakeoffCountsUnbreakingAndAnUnbreakableElytraLasts() throws Exception {
        // Two starts in one run, separated by restart, one for each elytra; both must begin a
        // takeoff.
        String out = Scenarios.run(config, Stream.of("elytra 1 60 unbreaking 3", "elytra 1 5 unbreakable").flatMap(e -> Stream.of(
                "restart", "start", "fill -8 63 -8 8 63 8 stone", "player 0.5 64 0.5", "give 0 firework_rocket 16",
                "equip chest " + e, "tick", "key g press", "tick")).toArray(String[]::new));
        assertEquals(2, out.split("Kine takeoff: to 104 with").length - 1, out);
    }

    @Test
    void aSelectedHeadingIsTurnedOntoAndFlownUntilAMovementKey() throws Exception {
        String out = Scenarios.run(config, Stream.concat(Arrays.stream(flight(new String[]{"fill -30 63 -30 700 63 200 stone"},
                EAST, 0, 150, 300)), Stream.of("key w down", "tick", "key w up", "tick")).toArray(String[]::new));
        // The third part must come after the let-go, so a second heading engagement must follow
        // the movement key.
        assertTrue(inOrder(out, "Kine autopilot: engaged, autopilot (heading, above 150)", "let go (a movement key)",
                "engaged, autopilot (heading"), out);
        // Index 29 is the last print of the 300 ticks, taken before the W key.
        double[] end = states(out).get(29);
        // Yaw -90 points along +x, the opposite of FlightModel3DTest's yaw 90.
        assertEquals(-90, end[3], 1);
        // East of 250, within 5 of the z axis, at full health.
        assertTrue(end[0] > 250 && Math.abs(end[2]) < 5 && end[5] == 20, out);
    }

    @Test
    void terrainAvoidanceDescendsOverLowGroundAndClimbsOverAPlateau() throws Exception {
        // On a floor at 63, the plateau fills x 700 to 1200 up to y 110, across z -20 to 20.
        String out = Scenarios.run(config, flight(new String[]{"fill -30 63 -20 1200 63 200 stone",
                "fill 700 64 -20 1200 110 20 stone"}, EAST, 0, 200, 700));
        List<double[]> s = states(out);
        // Somewhere before the plateau the glide must come down under 120 from its start at 200.
        assertTrue(s.stream().anyMatch(p -> p[0] < 650 && p[1] < 120), out);
        // Over the plateau every print stays above 145, at least 35 over its top, and the flight
        // must end past x 850.
        assertTrue(s.stream().filter(p -> p[0] > 700).allMatch(p -> p[1] > 145) && s.get(s.size() - 1)[0] > 850, out);
        assertFalse(out.contains("[hurt]"), out);
    }

    @Test
    void arrivingAtNightTheAutopilotHoldsTillDawnThenLands() throws Exception {
        String[] lines = flight(new String[]{"fill 300 63 -300 900 63 300 stone"}, TO_600, 300, 200, 1100, "time 22300");
        String out = Scenarios.run(config, lines);
        int arrived = out.indexOf("Kine autopilot: arrived at 600 0, HOLD TILL DAY"), landing = out.indexOf("Kine nav: landing on");
        // The glide starts on tick 22, so dawn (22822) comes at the start of tick 544.
        assertTrue(arrived > 0 && arrived < out.indexOf("[tick] 320\n") && landing > out.indexOf("[tick] 543\n"), out);
        // The states printed between the arrival and the landing message are the hold.
        List<double[]> held = states(out.substring(arrived, landing));
        // More than 20 prints means over 200 ticks of holding, all within 300 blocks of the
        // target.
        assertTrue(held.size() > 20 && held.stream().allMatch(p -> Math.hypot(p[0] - 600, p[2]) < 300), out);
        // Touchdown x from 600.0 to 609.9, on the floor top at 64.0, z within 9.9 of 0, health
        // unchanged.
        assertTrue(Pattern.compile("touched down at 60\\d\\.\\d 64\\.0 -?\\d\\.\\d, health 20\\.0").matcher(out).find(), out);
    }

    @Test
    void whereTimeStandsStillTheHoldLandsAtTheOverworldsDawn() throws Exception {
        // The same flight with the dimension switched first and the time set to 22400.
        String out = Scenarios.run(config, flight(new String[]{"dimension nether", "fill 300 63 -300 900 63 300 stone"},
                TO_600, 300, 200, 600, "time 22400"));
        int arrived = out.indexOf("arrived at 600 0, HOLD TILL DAY"), landing = out.indexOf("Kine nav: landing on");
        // Dawn (22822) comes at the start of tick 444.
        assertTrue(arrived > 0 && arrived < out.indexOf("[tick] 320\n") && landing > out.indexOf("[tick] 443\n")
                && landing < out.indexOf("[tick] 470\n"), out);
    }

    @Test
    void aClickOnTheMarkedSpotLandsThereWithoutFallDamage() throws Exception {
        // After three ticks of glide a frame draws the landing prompt, and then the left click is
        // pressed.
        String out = Scenarios.run(config, Stream.concat(Stream.of("start", "fill -150 63 -150 150 63 300 stone",
                "player 0.5 150 0.5 0 45", "equip chest elytra", "key space down", "tick", "key space up", "tick 3",
                "frame", "key mouse.left press"), Stream.generate(() -> "tick 20").limit(40)).toArray(String[]::new));
        assertTrue(inOrder(out, "text \"LEFT CLICK TO LAND\"", "engaged, autopilot (landing on 0 64 86)",
                "Kine landing: aimed at 0 64 86"), out);
        // The landing click is not passed on as an attack.
        assertFalse(out.contains("[attack]"), out);
        // Touchdown x from 0.0 to 1.9 and z from 86.0 to 87.9, by the aimed 0 64 86, at full
        // health.
        assertTrue(Pattern.compile("touched down at [01]\\.\\d 64\\.0 8[67]\\.\\d, health 20\\.0").matcher(out).find(), out);
    }

    @Test
    void aFloorFarAboveBringsARocketClimbFromTheGlide() throws Exception {
        // A block from x 300 to 330 rises to y 140, across the eastbound track flown from 150; the
        // rockets are given before the jump.
        String out = Scenarios.run(config, flight(new String[]{"fill -30 63 -20 1000 63 200 stone",
                "fill 300 64 -20 330 140 20 stone"}, EAST, 0, 150, 600, "give 0 firework_rocket 16"));
        // The climb ends with the autopilot holding 181 on the heading.
        assertTrue(inOrder(out, "Kine takeoff: climbing from", "firework rocket boost", "cruise holds, the autopilot holds 181",
                "engaged, autopilot (heading, above 181)"), out);
        // Index 59 is the last of 60 prints: past x 450, beyond the block, with nothing hurt.
        assertTrue(states(out).get(59)[0] > 450 && !out.contains("[hurt]"), out);
    }

    @Test
    void aSpentElytraIsSwappedForTheSpareAndTheLastWingLandsInTime() throws Exception {
        String out = Scenarios.run(config, Stream.concat(Stream.of("start", "fill -100 63 -100 500 63 100 stone",
                "player 0.5 150 0.5 -90 0", "equip chest elytra 1 4", "give 20 elytra 1 30", "key space down", "tick",
                "key space up"), Stream.concat(Stream.generate(() -> "tick 20").limit(40), Stream.of("print inventory")))
                .toArray(String[]::new));
        // Three pickups in the inventory menu, slot 20, then the chest armour slot 6, then slot 20
        // again; because each part is searched from the previous one's start, the second slot 20
        // click must be a new one after slot 6, and after touchdown slot 20 holds the elytra taken
        // off while an elytra is worn.
        assertTrue(inOrder(out, "[click] container 0 slot 20 button 0 PICKUP", "[click] container 0 slot 6 button 0 PICKUP",
                "[click] container 0 slot 20 button 0 PICKUP",
                "swapped the worn elytra (3 left) for the one in slot 20 (30 left)", "Kine elytra failsafe: landing",
                "touched down at", "[inventory] slot 20: elytra (3/432)", "chest: elytra"), out);
        assertTrue(Pattern.compile("touched down at .*, health 20\\.0").matcher(out).find(), out);
    }

    @Test
    void anUnbreakableSpareIsPutOnAndNoLandingIsWanted() throws Exception {
        String out = Scenarios.run(config, "start", "fill -100 63 -100 300 63 100 stone", "player 0.5 150 0.5 -90 0",
                "equip chest elytra 1 4", "give 12 elytra 1 2 unbreakable", "key space down", "tick", "key space up",
                "tick 60", "print inventory");
        // The unbreakable spare goes on from slot 12, and the worn one ends up in slot 12.
        assertTrue(inOrder(out, "swapped the worn elytra (3 left) for the one in slot 12 (2 left)",
                "[inventory] slot 12: elytra (3/432)", "chest: elytra"), out);
        // The spare never wears out, so the failsafe never starts a landing.
        assertFalse(out.contains("elytra failsafe: landing"), out);
    }
}
