/*
 * Tells whether the local player is in a mode that takes damage and hunger.
 */
package ai.rrw.kine.util;

import net.minecraft.client.Minecraft;

/** The local player's game mode. */
public final class GameModes {
    private GameModes() {}

    /** Survival or adventure: the modes in which the player takes damage, gets hungry and breaks blocks by hand. */
    public static boolean survivalLike(Minecraft mc) {
        // False while the client has no game-mode handler.
        return mc.gameMode != null && mc.gameMode.getPlayerMode().isSurvival();
    }
}
