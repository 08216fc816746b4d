/*
 * Receives the drawing surface and the frame's timing on each draw.
 */
package ai.rrw.kine.compat;

import net.minecraft.client.DeltaTracker;

/** A HUD element drawn each frame through Compat.hud. */
@FunctionalInterface
public interface HudLayer {
    void draw(Gui2D g, DeltaTracker delta);
}
