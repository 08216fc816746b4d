package ai.rrw.kine.mixin;

import ai.rrw.kine.autoflight.Landing;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The step before the game handles its key bindings: the parts that may use a click first. */
@Mixin(Minecraft.class)
public class KeybindsMixin {
    /** Landing takes a left click to land before the attack handling sees it. */
    @Inject(method = "handleKeybinds", at = @At("HEAD"))
    private void kine$beforeKeybinds(CallbackInfo ci) {
        Landing.beforeKeybinds((Minecraft) (Object) this);
    }
}
