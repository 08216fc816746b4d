// Stand-in for Fabric API's level-render events: AFTER_TRANSLUCENT_TERRAIN (26.1, 26.2) and END_MAIN (26.3).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.BufferSource;

public final class LevelRenderEvents {
    public static final Event<Render> AFTER_TRANSLUCENT_TERRAIN = new Event<>();
    public static final Event<Render> END_MAIN = new Event<>();

    public interface Render { void onRender(LevelRenderContext context); }

    /**
     * For the stand-in frame: fires both events in frame order, each with an identity pose and a fresh buffer
     * source whose leftover batches are drawn after the listeners.
     */
    public static void renderLevel() {
        for (Event<Render> e : List.of(AFTER_TRANSLUCENT_TERRAIN, END_MAIN)) {
            LevelRenderContext c = new LevelRenderContext(new PoseStack(), new BufferSource());
            for (Render l : e.listeners()) l.onRender(c);
            c.bufferSource().endBatch();
        }
    }
}
