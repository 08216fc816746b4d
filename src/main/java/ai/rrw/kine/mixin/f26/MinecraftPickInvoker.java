/*
 * Calls the game's private pick method with a given partial tick, so the crosshair target can be
 * refreshed at will.
 */
package ai.rrw.kine.mixin.f26;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Runs the game's crosshair pick on demand. */
@Mixin(Minecraft.class)
public interface MinecraftPickInvoker {
    @Invoker("pick")
    void invokePick(float partialTick);
}
