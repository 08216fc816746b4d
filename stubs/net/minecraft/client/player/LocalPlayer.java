// Stand-in for Minecraft's LocalPlayer: the player this client steers.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public ClientInput input = new ClientInput();
    private int sprintTriggerTime;

    public LocalPlayer(ClientLevel level) { super(EntityTypes.PLAYER, level); }
}
