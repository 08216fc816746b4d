/*
 * At the end of each camera setup, moves the camera to the Freecam position for the current
 * partial tick, if there is one.
 */
package ai.rrw.kine.mixin;

import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.view.Freecam;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The camera's placement for the frame: Freecam moves it off the player's eyes. */
@Mixin(Camera.class)
public class CameraMixin {

    @Inject(method = "setup", at = @At("TAIL"))
    private void kine$freecam(CallbackInfo ci) {
        Vec3 at = Freecam.cameraPos(Compat.partialTick(Minecraft.getInstance(), false));
        // A null position leaves the game's own placement unchanged.
        if (at != null) ((Camera) (Object) this).setPosition(at);
    }
}
