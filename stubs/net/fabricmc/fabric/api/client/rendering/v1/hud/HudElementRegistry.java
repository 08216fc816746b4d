// Stand-in for Fabric API's HUD registry: elements in draw order, drawn by the stand-in frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    public record Entry(Identifier id, Identifier after, HudElement element) {}

    /** Vanilla's misc overlays first, then the attached elements in draw order. */
    public static final List<Entry> ELEMENTS =
            new ArrayList<>(List.of(new Entry(VanillaHudElements.MISC_OVERLAYS, null,
                    (g, d) -> Minecraft.getInstance().gui.extractMiscOverlays(g, d))));

    /** Goes after the anchor and after the elements attached to it before. */
    public static void attachElementAfter(Identifier after, Identifier id, HudElement element) {
        int at = -1;
        for (int i = 0; i < ELEMENTS.size(); i++) if (ELEMENTS.get(i).id().equals(after)) at = i;
        if (at < 0) throw new IllegalArgumentException("no HUD element " + after);
        do at++; while (at < ELEMENTS.size() && after.equals(ELEMENTS.get(at).after()));
        ELEMENTS.add(at, new Entry(id, after, element));
        standin.game.Log.event("hud", "attached " + id + " after " + after);
    }
}
