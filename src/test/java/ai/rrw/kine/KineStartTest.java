/*
 * Runs short scripts through Scenarios in a fresh process and checks the printed log and the
 * kine.json the run leaves in its config folder. Each test has its own folder, and a script that
 * restarts and starts again within one run shows whether settings survive being written and read
 * back.
 */
package ai.rrw.kine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's start, settings, and its two screens, run in the stand-in host. */
class KineStartTest {
    /**
     * Fresh per test, so no settings leak between tests; Scenarios passes it to the launcher as
     * its config folder.
     */
    @TempDir Path config;

    /**
     * Parses the settings file the last run saved, and fails if none was written.
     */
    private JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(config.resolve("kine.json"))).getAsJsonObject();
    }

    private static int count(String out, String s) {
        // Counts literal occurrences: splitting with limit -1 keeps trailing empty pieces, so "a x
        // b x" split on "x" gives three pieces and a count of 2, and Pattern.quote stops brackets
        // being read as regex.
        return out.split(java.util.regex.Pattern.quote(s), -1).length - 1;
    }

    @Test
    void startRegistersThePartsAndWritesTheDefaults() throws Exception {
        String out = Scenarios.run(config, "start");
        assertTrue(out.contains("[key] registered key.kine.settings"), out);
        assertTrue(out.contains("[hud] attached kine:mob_health after minecraft:misc_overlays"), out);
        assertTrue(out.contains("[hud] attached kine:radalt after minecraft:misc_overlays"), out);
        JsonObject o = saved();
        // The defaults file must hold exactly 83 keys, so adding or dropping a setting changes
        // this total.
        assertEquals(75 + 1 + 6 + 1, o.size());
        assertEquals("sprintJump", o.get("walkGait").getAsString());
        assertEquals("flight", o.get("displaySpeed").getAsString());
        assertEquals(20, o.get("walkSafetyMargin").getAsInt());
    }

    @Test
    void eachReleaseGetsItsCompatLayerAndRules() throws Exception {
        for (String r : new String[]{"26.1", "26.2", "26.3"}) {
            String out = Scenarios.run(config, "release " + r, "start", "print rules");
            // charAt(3) is the release's last digit, so "26.2" expects "compat layer v26_2"; the
            // bounce rule is off only on 26.1 and the eyes-height rule is on only on 26.3.
            assertTrue(out.contains("compat layer v26_" + r.charAt(3)), out);
            assertTrue(out.contains("BOUNCE_RESTITUTION " + !r.equals("26.1")), out);
            assertTrue(out.contains("EYES_CAMERA_HEIGHT " + r.equals("26.3")), out);
        }
    }

    @Test
    void settingsAreReadBackAfterARestartAndLegacyKeysMigrate() throws Exception {
        // Written before the first start: the legacy walkElytraHops key must become walkGait
        // elytraHops and vanish from the saved file, and sectionCombat false must be read back.
        Files.writeString(config.resolve("kine.json"), "{\"fullbright\":true,\"sectionCombat\":false,\"walkElytraHops\":true}");
        String out = Scenarios.run(config, "start", "print settings", "set displayMobNames on", "restart", "start", "print settings");
        assertTrue(out.contains("fullbright = ON") && out.contains("walkGait = ELYTRA HOPS"), out);
        assertTrue(out.contains("section COMBAT false"), out);
        // Printed once before the restart and once after, so the value set in the first start
        // survived the file round trip.
        assertEquals(2, count(out, "displayMobNames = ON"), out);
        JsonObject o = saved();
        assertEquals("elytraHops", o.get("walkGait").getAsString());
        assertFalse(o.has("walkElytraHops"));
    }

    @Test
    void masterAndSectionSwitchesSilenceFeaturesAndResetRestoresThem() throws Exception {
        String out = Scenarios.run(config, "start", "fill -3 63 -3 3 63 8 stone", "player 0 64 0", "spawn zombie 0 64 5",
                "frame", "key k press", "tick",
                "click 380 38", "frame",   // the HUD section off: no health label
                "click 20 6", "frame",     // reset: the label is back
                "click 395 6", "frame");   // the master switch off: gone again
        // Two labels, from the first frame and the one after reset; the frames with the HUD
        // section off and with the master switch off draw none.
        assertEquals(2, count(out, "text \"20 / 20\""), out);
        JsonObject o = saved();
        // The master switch is saved off, while the HUD section stays on because the reset
        // restored it first.
        assertFalse(o.get("enabled").getAsBoolean());
        assertTrue(o.get("sectionHud").getAsBoolean());
    }

    @Test
    void theSettingsKeyOpensTheSettingsScreenOverTheCurrentOne() throws Exception {
        String out = Scenarios.run(config, "start", "player 0 64 0", "key k press", "tick", "print screen");
        assertTrue(out.contains("[screen] ai.rrw.kine.compat.f26.Base26$Settings"), out);
    }

    @Test
    void theSettingsScreenShowsAndChangesOptions() throws Exception {
        String out = Scenarios.run(config, "start", "player 0 64 0", "key k press", "tick", "frame",
                "click 220 22",            // the WALK tab
                "click 330 60",            // walkPathDisplay: ON -> OFF
                "click 390 87",            // walkSafetyMargin: 20 -> 21
                "set walkGait walk", "frame",
                "click 350 6", "print settings");
        assertTrue(out.contains("text \"Heads-up display\"") && out.contains("text \"Mob health\""), out);
        assertTrue(out.contains("text \"N/A (gait)\""), "parkour shown unavailable with the walk gait");
        assertTrue(out.contains("walkPathDisplay = OFF") && out.contains("walkSafetyMargin = 21"), out);
        assertTrue(out.contains("[screen] opened ai.rrw.kine.compat.f26.Base26$Nav"), out);
        // The clicked change reaches the saved file as well as the printed settings.
        assertEquals(21, saved().get("walkSafetyMargin").getAsInt());
    }

    @Test
    void aClickOnARowsTopLineChangesThatRow() throws Exception {
        // The click lands on a row's topmost pixel line; both mob display settings must read ON
        // afterwards.
        String out = Scenarios.run(config, "start", "player 0 64 0", "key k press", "tick", "click 330 59", "print settings");
        assertTrue(out.contains("displayMobNames = ON") && out.contains("displayMobHealths = ON"), out);
    }

    @Test
    void theNavigationScreenSetsModeTargetHeadingAndArrival() throws Exception {
        // Typing 1 2 0, tab, minus 4 0 and enter fills the target fields and gives TARGET 120 -40;
        // the later clicks and the drag must leave heading 090 and arrival land saved.
        String out = Scenarios.run(config, "start", "player 0 64 0", "key k press", "tick", "click 350 6",
                "click 300 24", "click 130 70", "type 1", "type 2", "type 0", "type tab", "type minus", "type 4",
                "type 0", "type enter", "frame",
                "click 210 186",
                "click 150 24", "drag 213 105 253 105", "frame");
        assertTrue(out.contains("text \"TARGET 120 -40\""), out);
        assertTrue(out.contains("text \"HDG 090\""), out);
        assertEquals("land", saved().get("navArrival").getAsString());
    }
}
