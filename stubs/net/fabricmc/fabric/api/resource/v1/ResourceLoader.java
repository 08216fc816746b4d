// Stand-in for Fabric API's resource loader: records the built-in packs a mod registers.
package net.fabricmc.fabric.api.resource.v1;

import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class ResourceLoader {
    public static boolean registerBuiltinPack(Identifier id, ModContainer mod, Component title, PackActivationType type) {
        standin.game.Log.event("pack", id + " \"" + title.getString() + "\" " + type);
        return true;
    }
}
