/*
 * Picks the hotbar slot that gives up its stack when an item is brought into the hotbar.
 */
package ai.rrw.kine.util;

import java.util.function.IntFunction;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

/** Where an item swapped into the hotbar goes. */
public final class Hotbar {
    private Hotbar() {}

    /**
     * The hotbar slot, 0 to 8, that gives up its stack to a swap: the first empty one, else the first that holds no
     * tool, weapon, food or glider, else the last.
     */
    public static int slotToDisplace(IntFunction<ItemStack> stackAt) {
        // An empty slot comes first, so nothing is displaced when one exists.
        for (int i = 0; i < 9; i++) if (stackAt.apply(i).isEmpty()) return i;
        for (int i = 0; i < 9; i++) {
            ItemStack s = stackAt.apply(i);
            // A stack with any of these components (attribute modifiers, food, glider) is kept;
            // the first slot without all of them is chosen.
            if (!s.has(DataComponents.ATTRIBUTE_MODIFIERS) && !s.has(DataComponents.FOOD) && !s.has(DataComponents.GLIDER)) return i;
        }
        // When every slot holds such a stack, the last slot gives way.
        return 8;
    }
}
