package ai.rrw.kine.mixin;

import ai.rrw.kine.walk.Walk;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The pre-keybind step: before the tick's key bindings run, each part may set the slot and keys. */
@Mixin(Minecraft.class)
public class KeybindsMixin {
    @Inject(method = "handleKeybinds", at = @At("HEAD"))
    private void kine$beforeKeybinds(CallbackInfo ci) {
        Walk.beforeKeybinds((Minecraft) (Object) this);
    }
}
