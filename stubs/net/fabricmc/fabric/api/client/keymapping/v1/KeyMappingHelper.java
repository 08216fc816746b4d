// Stand-in for Fabric API's key mapping helper.
package net.fabricmc.fabric.api.client.keymapping.v1;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    public static KeyMapping registerKeyMapping(KeyMapping km) {
        // Only logs and returns it; Fabric's also adds it to the game's key options.
        standin.game.Log.event("key", "registered " + km.getName() + " on " + km.key.getType() + " " + km.key.getValue());
        return km;
    }

    public static InputConstants.Key getBoundKeyOf(KeyMapping km) { return km.key; }
}
