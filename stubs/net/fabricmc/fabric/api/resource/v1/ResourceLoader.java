// Stand-in for Fabric API's resource loader: records the built-in packs a mod registers; those enabled by default
// are active, and the first that holds an asset overrides the game's own.
package net.fabricmc.fabric.api.resource.v1;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class ResourceLoader {
    private record Pack(Identifier id, ModContainer mod, PackActivationType type) {}

    private static final List<Pack> PACKS = new ArrayList<>();

    public static boolean registerBuiltinPack(Identifier id, ModContainer mod, Component title, PackActivationType type) {
        standin.game.Log.event("pack", id + " \"" + title.getString() + "\" " + type);
        PACKS.add(new Pack(id, mod, type));
        // Always true, even when the mod holds no folder for the pack; Fabric's returns false when
        // it cannot register the pack.
        return true;
    }

    /** Which post effect the game loads under this name: an active pack's (with its pass count), else the game's own. */
    public static String postEffect(String name) {
        for (Pack p : PACKS) {
            // NORMAL packs count as never enabled here, whereas in the game a player can turn them
            // on.
            if (p.type() == PackActivationType.NORMAL) continue;
            Optional<Path> f = p.mod().findPath("resourcepacks/" + p.id().getPath() + "/assets/minecraft/post_effect/" + name + ".json");
            if (f.isEmpty()) continue;
            try {
                int passes = JsonParser.parseString(Files.readString(f.get())).getAsJsonObject().getAsJsonArray("passes").size();
                return name + " post effect of " + p.id() + " (" + passes + " passes)";
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return "game's " + name + " post effect";
    }
}
