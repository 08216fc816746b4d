/*
 * Steers the view each start of tick while the player draws a bow himself and the bow aura has no
 * target. It picks a hostile mob within RANGE and CONE of the look, asks BowTargets for a
 * full-draw solution, and feeds that aim to a ViewTurn owned by this class. The chosen mob is kept
 * between ticks so that a change of target resets the turn.
 */
package ai.rrw.kine.combat;

import ai.rrw.kine.Settings;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Auto aim: while the player draws a bow himself, the view turns toward the aim {@link Ballistics#solve} gives for a
 * full draw at the nearest hostile mob ahead, by {@link AimControl} steps.
 */
public final class AutoAim {
    private AutoAim() {}

    /** How far mobs are looked for, and how far off the look (degrees) they may be. */
    static final double RANGE = 64, CONE = 30;

    private static LivingEntity target;
    private static final ViewTurn turn = new ViewTurn();

    public static void register() {
        ClientTickEvents.START_CLIENT_TICK.register(AutoAim::tick);
    }

    private static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        LivingEntity t = null;
        if (Settings.autoAim && p != null && mc.level != null && !BowAura.busy() && p.isUsingItem() && p.getUseItem().is(Items.BOW)) {
            Vec3 eye = p.getEyePosition(), look = p.getViewVector(1);
            // The nearest mob ahead; the one already aimed at keeps its place while it stays ahead.
            for (LivingEntity e : BowTargets.near(mc, p, RANGE)) {
                Vec3 to = e.getBoundingBox().getCenter().subtract(eye).normalize();
                // The dot product is clamped to [-1, 1] because rounding can push it just past 1,
                // and acos would then give NaN.
                if (Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.dot(look))))) > CONE) continue;
                // Since near lists mobs nearest first, t ends as the first mob in the cone, unless
                // the previous target is also in the cone, in which case it wins.
                if (t == null || e == target) t = e;
            }
        }
        // Any change of target, including to none, restarts the turn so that steps toward the old
        // aim do not carry over.
        if (t != target) turn.reset();
        target = t;
        if (t == null) return;
        Ballistics.Solution s = BowTargets.solve(p, t, BowAura.FULL);
        // A non-finite miss means no usable aim was found, and the view is left alone that tick.
        if (Double.isFinite(s.miss())) turn.step(p, (float) s.yaw(), (float) s.pitch());
    }
}
