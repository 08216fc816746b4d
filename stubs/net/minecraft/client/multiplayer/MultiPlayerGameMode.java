// Stand-in for Minecraft's MultiPlayerGameMode: the client's side of breaking blocks and of container clicks.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    private BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);
    private float destroyProgress;
    private int destroyDelay;

    /** A click on a slot of the player's menu, carried out at once as the server would. */
    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        standin.game.Log.event("click", "container " + containerId + " slot " + slot + " button " + button + " " + input);
        if (containerId == player.inventoryMenu.containerId) player.inventoryMenu.clicked(slot, button, input, player);
    }
}
