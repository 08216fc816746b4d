// Stand-in for Minecraft's ClientInput: the keys of the tick, built from the key mappings.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public class ClientInput {
    public Input keyPresses = Input.EMPTY;

    /** Builds this tick's keyPresses; a plain ClientInput has no keys of its own. */
    public void tick() {}

    /** The move of keyPresses, normalised: x is left minus right, y forward minus backward. */
    public Vec2 getMoveVector() {
        Input k = keyPresses;
        return new Vec2((k.left() ? 1 : 0) - (k.right() ? 1 : 0), (k.forward() ? 1 : 0) - (k.backward() ? 1 : 0)).normalized();
    }
}
