/*
 * Runs combat movement and projectile dodge on a wide stone floor and reads what they did from the
 * log. "print combat" reports whether the job controls the player and, if not, why; phases() cuts
 * the output at those reports. The debug runs add one line per search showing the fight as read,
 * which the tests match with regular expressions.
 */
package ai.rrw.kine.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.rrw.kine.Scenarios;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Combat movement, its bias, projectile dodge and what the fight snapshot reads, run from the mod's start on a stone floor. */
class CombatMovementJobsTest {
    @TempDir Path config;

    /** Ticks until the first plan has landed and moves the player. */
    private static final String UNTIL = "until fight.CombatMovement controlling";

    private String run(String... lines) throws Exception {
        return run(Map.of(), lines);
    }

    /** The same with each search's debug line, which shows the fight as the snapshot read it. */
    private String debug(String... lines) throws Exception {
        // The option is set through JAVA_TOOL_OPTIONS, which a JVM reads as it starts, so it
        // reaches the run as the system property kine.combatDebug.
        return run(Map.of("JAVA_TOOL_OPTIONS", "-Dkine.combatDebug"), lines);
    }

    private String run(Map<String, String> env, String... lines) throws Exception {
        return Scenarios.run(env, config, Stream.concat(Stream.of("start", "fill -100 63 -40 100 63 40 stone", "player 0.5 64 0.5"),
                Stream.of(lines)).toArray(String[]::new));
    }

    /** The parts of the output between "print combat" commands. */
    private static String[] phases(String out) {
        // Piece 0 holds everything before the first report; piece i holds what follows the i-th
        // report.
        return out.split(Pattern.quote("[cmd] print combat"));
    }

    private static int count(String s, String of) {
        return s.split(Pattern.quote(of), -1).length - 1;
    }

    @Test
    void aZombieNearMovesThePlayerUntilHisKeysWaterAnUnmodelledHostileOrRidingStandItDown() throws Exception {
        // Five reports in turn: with the zombie near, with w held, standing in water, with a
        // shulker near, and riding a pig.
        String out = run("spawn zombie 0.5 64 4.5", "set combatMovement on", UNTIL, "frame", "print combat", "tick 10",
                "print player", "key w down", "tick 2", "print combat", "key w up", "player 0.5 64 0.5",
                "fill -1 64 -1 1 64 1 water", "tick 2", "print combat", "fill -1 64 -1 1 64 1 air",
                "spawn shulker 3.5 64 0.5", "tick 20", "print combat", "ride pig", "tick 2", "print combat");
        assertTrue(out.contains("[hud] text \"MOVE\""), out);
        // The printed position must differ from the start, so the player was moved.
        assertFalse(out.contains("[player] pos 0.500 64.000 0.500"), out);
        List<String> reasons = new ArrayList<>();
        Matcher m = Pattern.compile("\\[combat\\] controlling (\\w+), reason \"([^\"]*)\"").matcher(out);
        while (m.find()) reasons.add(m.group(1) + " " + m.group(2));
        String off = "false off, not on foot, or the pathfinder walking";
        // The first report controls, with an empty reason; standing in water and riding give the
        // same reason.
        assertEquals(List.of("true ", "false your keys", off, "false a hostile it doesn't model is near", off), reasons, out);
    }

    @Test
    void withTheKillAuraBiasHundredFightsZombiesThatBiasZeroKeepsAwayFrom() throws Exception {
        // A creeper out of reach warms the search up; then each bias meets two zombies, one at a time, far apart.
        List<String> l = new ArrayList<>(List.of("give 0 diamond_sword",
                "spawn creeper 0.5 64 6.5", "set combatMovement on", "set killAura on", UNTIL, "tick 20"));
        for (String at : new String[]{"80.5 64 -19.5", "-80.5 64 -19.5", "80.5 64 20.5", "-80.5 64 20.5"}) {
            String[] xyz = at.split(" ");
            l.addAll(List.of("print combat", "set combatMovementBias " + (xyz[0].startsWith("-") ? 100 : 0), "player " + at,
                    "spawn zombie " + xyz[0] + " 64 " + (Double.parseDouble(xyz[2]) + 4), "tick 60"));
        }
        // Each station begins with print combat, so phases 1 and 3 are bias 0, phases 2 and 4 are
        // bias 100, and phase 0 is the warm-up.
        String[] p = phases(run(l.toArray(String[]::new)));
        // Bias 0 weighs only the damage taken and mostly keeps away; 100 counts what the aura deals and closes in.
        int fled = count(p[1] + p[3], "[attack]"), fought = count(p[2] + p[4], "[attack] zombie");
        assertTrue(fought >= 4 && fought > fled, String.join("", p));
    }

    @Test
    void projectileDodgeStepsOutOfASkeletonsArrowsWithNoMeleeNear() throws Exception {
        // The skeleton stands east: the plans that dodge tie, and the search keeps the first, heading south across its line.
        String[] p = phases(run("spawn skeleton 12.5 64 0.5", "set projectileDodge on", "tick 60", "print combat",
                "tick 160", "print combat", "set projectileDodge off", "player 0.5 64 0.5", "tick 60"));
        assertTrue(count(p[1], "skeleton shoots") >= 3 && count(p[1], "arrow hits player") <= 1, p[1]);
        assertTrue(count(p[2], "arrow hits player") >= 1, p[2]);
    }

    @Test
    void projectileDodgeEngagesForAnArrowWithNoMobInTheSnapshot() throws Exception {
        // The skeleton stands 18 blocks up, outside the snapshot's 16: only its arrows are in the fight.
        String out = run("fill 0 81 10 0 81 10 stone", "spawn skeleton 0.5 82 10.5", "set projectileDodge on", "tick 55 10");
        assertTrue(count(out, "skeleton shoots") == 2 && count(out, "arrow hits player") == 0, out);
    }

    @Test
    void aCreeperAlreadySwellingIsReadWithItsSwell() throws Exception {
        // Two blocks off, it swells 12 ticks before combat movement is on.
        String out = debug("spawn creeper 0.5 64 2.5", "tick 12", "set combatMovement on", UNTIL);
        Matcher m = Pattern.compile("CREEPER [^|]* swell (\\d+)/(-?\\d+)").matcher(out);
        // The swell read must be at least the 12 ticks already spent, with 1 after the slash.
        assertTrue(m.find() && Integer.parseInt(m.group(1)) >= 12 && m.group(2).equals("1"), out);
    }

    @Test
    void aWitchsSplashPotionInTheAirIsInTheFight() throws Exception {
        // The witch throws on the first tick, so the first search's fight holds the potion.
        String out = debug("spawn witch 0.5 64 6.5", "set combatMovement on", UNTIL);
        // The witch's line must carry a field after its bar that starts with a and digits.
        assertTrue(out.contains("witch throws a splash potion") && Pattern.compile("WITCH [^|]*\\| a\\d+ ").matcher(out).find(), out);
    }

    @Test
    void aMeleeMobsAttackIsTimedFromItsSwingNotFromAnyLoss() throws Exception {
        // The player, shut in, loses health with a zombie two blocks off behind the wall; then the wall opens to it.
        String out = debug("fill -1 64 -1 1 65 1 stone", "fill 0 64 0 0 65 0 air", "spawn zombie 0.5 64 2.5",
                "set combatMovement on", "tick 4 30", "health 15", "tick 4 30", "fill 0 64 1 0 65 1 air", "tick 20 30");
        // The first MELEE line with an atk value must follow the first line naming (zombie), so
        // the drop to 15 health while shut in starts no attack timing.
        Matcher m = Pattern.compile("MELEE [^|]* atk [0-9]{1,3} ").matcher(out);
        int hit = out.indexOf("(zombie)");
        assertTrue(hit > 0 && m.find() && m.start() > hit, out);
    }

    @Test
    void aPiglinIsNoHostileToStandDownForWhileThePlayerWearsGold() throws Exception {
        String out = run("equip head golden_helmet", "spawn piglin 3.5 64 0.5", "spawn zombie 0.5 64 4.5",
                "set combatMovement on", UNTIL, "print combat");
        // The zombie keeps the job in control; the piglin, with gold worn, does not stand it down.
        assertTrue(out.contains("[combat] controlling true"), out);
    }
}
