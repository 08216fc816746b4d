/*
 * Draws floating health and name labels over nearby living entities, other than the player, on
 * each HUD frame. For each entity, render blends its position by partial tick and measures the
 * distance from the camera to its body mid-height. It skips entities 30 blocks away or more and
 * turns the distance into a text scale. drawLabel projects a world point onto the screen and draws
 * text centred on it inside a push/pop transform.
 */
package ai.rrw.kine.hud;

import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Gui2D;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * HUD: health and name labels for living entities within 30 blocks of the camera, scaled by
 * distance.
 *
 * <p>World positions are projected into screen space through the view/projection matrix from
 * {@code Compat.viewProjection}; points that don't project are skipped.
 */
public class MobHealthHud {
    public static void register() { Compat.hud("mob_health", MobHealthHud::render); }

    private static void render(Gui2D graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // No level or player means nothing to iterate; the loop below also dereferences both.
        if (mc.player == null || mc.level == null) return;
        if (!Settings.displayMobHealths && !Settings.displayMobNames) return;

        Matrix4f vp = Compat.viewProjection(mc);
        Vec3 camPos = Compat.cameraPos(mc);
        float pt = delta.getGameTimeDeltaPartialTick(false);

        int ww = mc.getWindow().getGuiScaledWidth(), wh = mc.getWindow().getGuiScaledHeight();

        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living) || living == mc.player) continue;

            // Blends last-tick and current positions by the partial tick so labels track the
            // smoothly rendered entity instead of jumping each tick.
            double ix = living.xOld + (living.getX() - living.xOld) * pt;
            double iy = living.yOld + (living.getY() - living.yOld) * pt;
            double iz = living.zOld + (living.getZ() - living.zOld) * pt;

            double height = living.getBbHeight();
            double yAboveHead = iy + height + 0.5;
            double yMid = iy + height * 0.5;

            double dx = ix - camPos.x, dy = yMid - camPos.y, dz = iz - camPos.z;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist >= 30) continue;

            // Scale falls with distance and is clamped to 0.25–1.5: 4 blocks gives 1.5, 12 gives
            // 0.5, and 29 gives about 0.21, raised to 0.25. A zero distance yields infinity, which
            // is capped at 1.5.
            float scale = (float) (6.0 / dist);
            scale = Math.max(0.25f, Math.min(scale, 1.5f));

            String hpText = String.format("%.0f / %.0f", living.getHealth(), living.getMaxHealth());
            String name = living.getName().getString();

            if (Settings.displayMobHealths)
                drawLabel(graphics, mc.font, vp, camPos, ww, wh, ix, yAboveHead, iz, hpText, scale);
            // The name sits at mid-height, drawn at 0.65 of the health label's scale so it stays
            // smaller.
            if (Settings.displayMobNames)
                drawLabel(graphics, mc.font, vp, camPos, ww, wh, ix, yMid, iz, name, scale * 0.65f);
        }

    }

    private static void drawLabel(Gui2D graphics, Font font, Matrix4f vp, Vec3 camPos,
            int ww, int wh, double wx, double wy, double wz, String text, float scale) {
        // Text centered on the projected point; nothing is drawn when the point doesn't project.
        float[] s = ScreenProjection.project(vp, camPos, wx, wy, wz, ww, wh, 0.0f);
        if (s == null) return;
        float sx = s[0], sy = s[1];

        int textW = font.width(text);
        // Translating before scaling keeps the centring offsets in unscaled text units around the
        // projected point. pop restores the transform for the next label.
        graphics.push();
        graphics.translate(sx, sy);
        graphics.scale(scale, scale);
        graphics.text(font, text, -textW / 2, -font.lineHeight / 2, 0xFFFFFFFF, true);
        graphics.pop();
    }

}
