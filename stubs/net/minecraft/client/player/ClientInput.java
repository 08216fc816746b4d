// Stand-in for Minecraft's ClientInput: the keys of the tick, built from the key mappings.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;

public class ClientInput {
    public Input keyPresses = Input.EMPTY;
}
