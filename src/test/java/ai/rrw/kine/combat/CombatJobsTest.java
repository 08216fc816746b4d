/*
 * Runs the kill aura, bow aura, auto weapon, auto totem, reticle, auto aim, arrow glow and AFK
 * protection jobs on a stone floor, then checks the log. Every script gets "start" and GROUND in
 * front. The tests then count lines, read the tick a line fell in, or match HUD coordinates with
 * regular expressions. Tests that need a second scenario put a restart line in the script and
 * repeat start and GROUND after it.
 */
package ai.rrw.kine.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.rrw.kine.Scenarios;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The combat and safety jobs, each run from the mod's start in the stand-in host on a stone floor. */
class CombatJobsTest {
    @TempDir Path config;

    /**
     * A floor from x -10 to 10 and z -8 to 40, with the player standing on it at the origin; the
     * mobs are placed south along z.
     */
    private static final String[] GROUND = {"fill -10 63 -8 10 63 40 stone", "player 0 64 0"};

    private String run(String... lines) throws Exception {
        return Scenarios.run(config, Stream.of(new String[]{"start"}, GROUND, lines).flatMap(Stream::of).toArray(String[]::new));
    }

    private static int count(String out, String s) {
        // The limit -1 keeps trailing empty pieces, so text ending in s still counts: "a[x]b[x]"
        // splits into "a", "b" and "" for a count of 2. Pattern.quote keeps the brackets literal.
        return out.split(Pattern.quote(s), -1).length - 1;
    }

    /** The ticks in which lines containing s were logged (a tick's events come before its "[tick] n" line). */
    private static List<Integer> ticksOf(String out, String s) {
        List<Integer> ticks = new ArrayList<>();
        // Lines containing s wait in pending until the next tick line, which settles them all with
        // its number; two matches before "[tick] 21" give [21, 21].
        int pending = 0;
        for (String line : out.split("\n")) {
            if (line.contains(s)) pending++;
            if (line.startsWith("[tick] ")) for (; pending > 0; pending--) ticks.add(Integer.parseInt(line.substring(7).trim()));
        }
        return ticks;
    }

    @Test
    void killAuraSwingsAtAZombieInReachOnlyAtFullChargeAndLeavesOneOutOfReach() throws Exception {
        String out = run("give 0 diamond_sword", "spawn zombie 0 64 2.5", "tick 20", "set killAura on", "tick 40");
        // The aura turns on after tick 20 and swings at once, then every 12 ticks, each swing at
        // full charge.
        assertEquals(List.of(21, 33, 45), ticksOf(out, "[attack] zombie at charge 1.00"), out);
        assertEquals(3, count(out, "[attack]"), out);
        String far = run("give 0 diamond_sword", "spawn creeper 0 64 5", "set killAura on", "tick 30");
        // A creeper 5 blocks off is counted as a fight but is never attacked.
        assertTrue(far.contains("Kine kill aura: fighting 1 mob(s)") && !far.contains("[attack]"), far);
    }

    @Test
    void neitherAuraAttacksAPiglinWhileThePlayerWearsGold() throws Exception {
        String out = run("give 0 diamond_sword", "give 1 bow", "give 9 arrow 16", "equip head golden_helmet",
                "spawn piglin 0 64 2.5", "spawn piglin 0 64 12", "set killAura on", "set bowAura on", "tick 30",
                "equip head turtle_helmet", "tick 15");
        // Nothing may be attacked or drawn on before the gold helmet comes off, and an attack must
        // follow once it does.
        int gold = out.indexOf("[cmd] equip head turtle_helmet");
        assertTrue(out.indexOf("[attack]") > gold && !out.substring(0, gold).contains("started using"), out);
    }

    @Test
    void theDragonIsReachedAndShotAtByItsPartsNotByItsOwnBox() throws Exception {
        // The dragon's own box comes to 2 blocks ahead, its nearest part (the tail) to 4; a second one's tail to 1.
        String out = run("give 0 diamond_sword", "give 1 bow", "give 9 arrow 16", "spawn ender_dragon 0 64 10", "select 1",
                "key mouse.right down", "tick 25", "frame", "key mouse.right up", "select 0", "set killAura on", "tick 20",
                "spawn ender_dragon 0 64 7", "tick 20");
        // The first attack must come after the second dragon appears and must name its tail; the
        // bow's reticle at the first dragon showed no chance of a hit.
        int second = out.indexOf("[cmd] spawn ender_dragon 0 64 7");
        assertTrue(out.contains("text \"hit 0%\"") && out.indexOf("[attack]") > second && out.contains("[attack] ender_dragon tail"), out);
    }

    @Test
    void killAuraHoldsAFullSwingForTheCriticalOfAJumpUnderWay() throws Exception {
        String out = run("give 0 diamond_sword", "spawn creeper 0 64 2.5", "tick 20", "key space down", "tick 2",
                "set killAura on", "tick 10");
        assertTrue(out.contains("[attack] creeper at charge 1.00 (critical)") && count(out, "[attack]") == 1, out);
    }

    @Test
    void killAuraHoldsForTheCriticalOfATappedJump() throws Exception {
        String out = run("give 0 diamond_sword", "spawn creeper 0 64 2.5", "tick 20", "key space down", "tick 2",
                "set killAura on", "tick", "key space up", "tick 10");
        // Even when space is released one tick after the aura starts, the jump still yields
        // exactly one critical swing.
        assertTrue(out.contains("[attack] creeper at charge 1.00 (critical)") && count(out, "[attack]") == 1, out);
    }

    @Test
    void killAuraValuesNoSweepForAWalkingPlayer() throws Exception {
        // Both under the crosshair: the piglin ahead, and the creeper behind, which a sweep would share with two piglins.
        String out = run("give 0 diamond_sword", "spawn piglin 0 64 0.3", "spawn creeper 0 64 2", "spawn piglin 1 64 2",
                "spawn piglin -1 64 2", "tick 20", "key s down", "tick 4", "set killAura on", "tick");
        // While backing away with s for 4 ticks, the single tick of aura must go to the piglin
        // ahead.
        assertTrue(out.contains("[attack] piglin at charge 1.00") && !out.contains("[attack] creeper"), out);
    }

    @Test
    void autoWeaponFightsWithTheBestWeaponOfTheHotbar() throws Exception {
        String out = run("give 0 iron_pickaxe", "give 3 diamond_sword", "give 5 iron_axe", "spawn zombie 0 64 2.5",
                "set autoWeapon on", "set killAura on", "tick 30");
        // The sword in slot 3 is chosen over the pickaxe in 0 and the axe in 5, and every attack
        // is made with it.
        assertTrue(out.contains("[slot] selected hotbar slot 3"), out);
        assertTrue(count(out, "[attack]") >= 2 && count(out, "[attack]") == count(out, "with diamond_sword"), out);
    }

    @Test
    void bowAuraTakesTheBowAndShootsASkeletonInRangeButNotOutOfRangeOrWithoutArrows() throws Exception {
        String out = run("give 0 stone", "give 2 bow", "give 9 arrow 16", "spawn skeleton 0 64 30", "tick 5",
                "set bowAura on", "tick 60");
        // Slot 0 holds stone, so the aura must switch to the bow in slot 2; the skeleton stands 30
        // blocks south.
        assertTrue(out.contains("[slot] selected hotbar slot 2"), out);
        assertTrue(count(out, "loosed an arrow at power 1.00") >= 2 && out.contains("[hit] arrow hits skeleton"), out);
        // With no arrows nothing is drawn. The missing arrows are reported once, even as the range
        // grows from 20 to 48, past the skeleton's 30.
        String none = run("give 0 bow", "spawn skeleton 0 64 30", "set bowAura on", "set bowAuraRange 20", "tick 10",
                "set bowAuraRange 48", "tick 10");
        assertFalse(none.contains("started using"), none);
        assertEquals(1, count(none, "Kine bow aura: no arrows"), none);
    }

    @Test
    void autoTotemSwapsATotemFromTheInventoryIntoTheOffhand() throws Exception {
        String out = run("give 20 totem_of_undying", "set autoTotem on", "tick 5", "print inventory");
        // Button 40 in the click is the offhand swap. Only one click is made, and slot 20 is
        // emptied.
        assertEquals(1, count(out, "[click] container 0 slot 20 button 40 SWAP"), out);
        assertTrue(out.contains("Kine auto totem: a totem into the offhand from slot 20"), out);
        assertTrue(out.contains("[inventory] offhand: totem_of_undying") && !out.contains("slot 20:"), out);
    }

    @Test
    void reticleMarksTheLandingAndGivesTheHitChanceOrWhyTheHitDoesNothing() throws Exception {
        String out = run("give 0 bow", "give 1 arrow 16", "spawn enderman 0 64 20", "spawn creeper 8 64 20",
                "key mouse.right down", "tick 25", "frame", "look -21.8 -2", "tick 2", "frame");
        assertTrue(out.contains("text \"no damage: teleports\""), out);
        assertTrue(out.contains("text \"hit 100%\""), out);
        assertEquals(2, count(out, "[hud] outline"), out);
    }

    @Test
    void reticleAtADragonTakesItsPartsNotItsOwnBox() throws Exception {
        // Looking level at a dragon 20 ahead the shot passes under every part, but would meet its own 16x8 box.
        String out = run("give 0 bow", "give 1 arrow 16", "spawn ender_dragon 0 64 20", "key mouse.right down", "tick 25", "frame");
        assertTrue(out.contains("text \"hit 0%\""), out);
    }

    @Test
    void reticleMarksWhereToHoldOnTheTarget() throws Exception {
        String out = run("give 0 bow", "give 1 arrow 16", "spawn skeleton 2 64 20", "key mouse.right down", "tick 30 20", "frame");
        // Exactly one thing is drawn in that colour, the mark of where to hold on the skeleton.
        assertEquals(1, count(out, "#FF55FFFF"), out);
    }

    @Test
    void reticleMarksWhereToHoldOnAMovingTargetWhereTheLeadingAimLands() throws Exception {
        // A zombie walks sideways along soul sand 30 off; auto aim leads it, and the dot sits on that aim's landing marker.
        String out = run("fill -40 63 -8 40 63 40 stone", "fill -40 64 29 40 64 29 soul_sand", "fill -40 64 32 40 72 32 stone",
                "give 0 bow", "give 1 arrow 16", "spawn zombie 20 64 30.5", "look -30 0", "set autoAim on", "key mouse.right down",
                "tick 30 20", "frame");
        // Takes the first 5x5 outline, the landing marker, and the fill on the line right after
        // it, the dot, capturing both corners.
        Matcher m = Pattern.compile("outline (\\d+),(\\d+) size 5x5.*\n.*fill (\\d+),(\\d+) to").matcher(out);
        assertTrue(m.find(), out);
        // The marker's middle is 2 px in from its corner, the dot's 1.
        int dx = Integer.parseInt(m.group(3)) - Integer.parseInt(m.group(1)) - 1;
        int dy = Integer.parseInt(m.group(4)) - Integer.parseInt(m.group(2)) - 1;
        assertTrue(Math.abs(dx) <= 3 && Math.abs(dy) <= 3, out);
    }

    @Test
    void arrowsGlowInFlightWithTheThinOutlineWhileThinOutlinesWereOnAtStart() throws Exception {
        // One shot: draw for 25 ticks, release, then a frame two ticks later with the arrow in the
        // air.
        String[] shoot = {"give 0 bow", "give 1 arrow 4", "key mouse.right down", "tick 25", "key mouse.right up", "tick 2", "frame"};
        // The first run starts with thin outlines on. The setting is then turned off and the mod
        // restarted before the same shot, so each drawing path is logged exactly once.
        String out = run(Stream.of(shoot, new String[]{"tick 40", "frame", "set thinOutlines off", "restart", "start"}, GROUND, shoot)
                .flatMap(Stream::of).toArray(String[]::new));
        assertEquals(1, count(out, "glows, drawn with the entity_outline post effect of kine:thin_outlines_26.1- (2 passes)"), out);
        assertEquals(1, count(out, "glows, drawn with the game's entity_outline post effect"), out);
    }

    @Test
    void autoAimTurnsTheDrawnBowToTheSolvedAim() throws Exception {
        String out = run("give 0 bow", "give 1 arrow 16", "spawn skeleton 5 64 30", "set autoAim on", "key mouse.right down",
                "tick 15", "print player");
        Matcher m = Pattern.compile("look (\\S+) (\\S+)").matcher(out);
        assertTrue(m.find(), out);
        // The skeleton, 5 east and 30 south, sits at atan2(-5, 30) ≈ -9.5 degrees of yaw; a pitch
        // below -2 aims upwards to allow for the drop.
        assertEquals(Math.toDegrees(Math.atan2(-5, 30)), Double.parseDouble(m.group(1)), 0.2, out);
        assertTrue(Double.parseDouble(m.group(2)) < -2, out);
    }

    @Test
    void withToggleUseOnAnEatAndADrawAreHeldAndAToggledUseKeyIsNoInput() throws Exception {
        // With toggleUse on, a single press of the use key leaves it held. The player then does
        // nothing for 600 ticks and is dropped from 70. AFK protection must still leave, because a
        // toggled key counts as no input.
        String out = run("option toggleUse on", "food 10", "give 3 beef 1", "set autoEat on", "tick 40", "give 2 bow",
                "give 9 arrow 16", "spawn skeleton 0 64 30", "set bowAura on", "tick 60", "set bowAura off", "tick 2",
                "key mouse.right press", "look 0 0", "tick 600", "player 0 70 0", "tick 30");
        assertTrue(out.contains("Kine auto eat: beef at hunger 13") && count(out, "loosed an arrow at power 1.00") >= 2, out);
        assertTrue(out.contains("[disconnect] Kine AFK protection"), out);
    }

    @Test
    void afkProtectionLeavesOnDamageOnlyAfterThirtySecondsWithoutInput() throws Exception {
        String out = run("tick 590", "key w down", "tick", "key w up", "tick 10", "player 0 70 0", "tick 30", "tick 600",
                "player 0 70 0", "tick 30");
        // A drop from 70 to the floor top at 64 is 6 blocks, 3 of them free, so each landing costs
        // 3.0. The first landing comes soon after the w tap; only the second, after 600 ticks at
        // 20 per second, passes thirty seconds.
        assertEquals(2, count(out, "[hurt] player took 3.0 (fall)"), out);
        assertEquals(1, count(out, "[disconnect] Kine AFK protection: took 3.0 damage after 3"), out);
        assertTrue(out.indexOf("[disconnect]") > out.lastIndexOf("[cmd] tick 600"), out);
    }
}
