/*
 * Runs auto eat from the mod's start and checks the order of its log lines. It covers eating food
 * already in the hotbar, and swapping food in from the inventory once no other job holds the
 * inventory.
 */
package ai.rrw.kine.combat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.rrw.kine.Scenarios;

import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Auto eat run from the mod's start: food in the hotbar, and food only in the inventory. */
class AutoEatJobsTest {
    @TempDir Path config;

    private String run(String... lines) throws Exception {
        // Each scenario puts the player on a small stone floor with stone in the selected slot 0
        // and hunger at 10, so a meal must switch slots and switch back afterwards.
        return Scenarios.run(config, Stream.concat(Stream.of("start", "fill -5 63 -5 5 63 5 stone", "player 0.5 64 0.5",
                "give 0 stone", "food 10"), Stream.of(lines)).toArray(String[]::new));
    }

    /** Whether the parts appear in the output in this order. */
    private static boolean inOrder(String out, String... parts) {
        int at = 0;
        // Each search starts where the previous part was found, so a part that is missing or out
        // of order makes the result false.
        for (String s : parts) if ((at = out.indexOf(s, at)) < 0) return false;
        return true;
    }

    @Test
    void aHungryPlayerEatsHotbarFoodOrFoodSwappedInFromTheInventory() throws Exception {
        // Beef takes hunger from 10 to 13. The player crouches while eating, and slot 0 is
        // selected again afterwards.
        String out = run("give 3 beef 4", "set autoEat on", "tick 2", "print player", "tick 40");
        assertTrue(inOrder(out, "[slot] selected hotbar slot 3", "crouching true", "started using 4 beef",
                "ate beef, food 13", "Kine auto eat: beef at hunger 13", "[slot] selected hotbar slot 0"), out);
        // The totem takes the first inventory open, so the eat waits for one of its own.
        String inv = run("give 20 cooked_beef 2", "give 22 totem_of_undying", "set autoTotem on", "set autoEat on", "tick 55");
        // Cooked beef takes hunger from 10 to 18, eaten from hotbar slot 1 after the swap out of
        // slot 20.
        assertTrue(inOrder(inv, "slot 22 button 40 SWAP", "Kine auto eat: stopped (the inventory was busy)",
                "slot 20 button 1 SWAP", "[slot] selected hotbar slot 1", "started using 2 cooked_beef",
                "Kine auto eat: cooked_beef at hunger 18", "[slot] selected hotbar slot 0"), inv);
    }

    @Test
    void anotherSlotPickedMidMealStopsItKeepsThatSlotAndWaits() throws Exception {
        String out = run("give 3 cooked_beef 3", "set autoEat on", "tick 8", "select 1", "tick 30", "print inventory");
        // Picking slot 1 stops the meal before it ends, so all three cooked beef stay in slot 3
        // and slot 1 stays selected.
        assertTrue(inOrder(out, "started using 3 cooked_beef", "Kine auto eat: stopped (you picked another slot)",
                "next try in 5s", "[inventory] slot 3: 3 cooked_beef", "[inventory] selected 1"), out);
    }
}
