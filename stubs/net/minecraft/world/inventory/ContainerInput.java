// Stand-in for Minecraft's ContainerInput: the kinds of click on a container slot.
package net.minecraft.world.inventory;

public enum ContainerInput {
    /** A left click: takes the stack, puts the carried one down, merges, or swaps the two. */
    PICKUP,
    /** A hotbar number key (button 0-8) or the offhand key (button 40) over the slot: the two swap. */
    SWAP
}
