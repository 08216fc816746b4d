/*
 * Exposes the local player's sprintTriggerTime counter for the physics snapshot.
 */
package ai.rrw.kine.mixin;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The local player's sprint double-tap timer. */
@Mixin(LocalPlayer.class)
public interface MoveLocalPlayerAccessor {
    @Accessor("sprintTriggerTime")
    int kine$sprintTriggerTime();
}
