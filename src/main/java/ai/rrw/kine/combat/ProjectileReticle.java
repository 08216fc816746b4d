/*
 * Splits its work between an end-of-tick hook that computes and a HUD callback that draws, sharing
 * state through static fields. Each tick it finds the shot held ready and flies it from the
 * current look to get the landing point. It takes as target the entity that shot meets, or else
 * the hostile mob nearest the look. For that target it estimates the hit chance, updates
 * AimAdvisor, flies the best aim's shot to get the hold point, and asks NoDamage whether the hit
 * would do anything. The render callback projects these points to the screen and draws the landing
 * marker, the hold dot and the label.
 */
package ai.rrw.kine.combat;

import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Gui2D;
import ai.rrw.kine.hud.ScreenProjection;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Projectile reticle: while a bow is drawn or a loaded crossbow is held, a marker where the shot would land as aimed
 * now; over the target (the mob or dragon part the shot meets, else the hostile mob nearest the look) the hit chance
 * {@link AimAdvisor} estimates for the shot as drawn now, or why the hit would do nothing ({@link NoDamage}); and a dot
 * where to hold, where the shot of AimAdvisor's best aim lands (leading a moving target), to bring the landing marker onto.
 */
public final class ProjectileReticle {
    private ProjectileReticle() {}

    /** How far off the look (degrees) a mob the shot misses still counts as the target, and how far away. */
    static final double CONE = 10, RANGE = 128;
    /** Rolls of the spread per estimate; the estimate runs each tick on the game thread. */
    static final int ROLLS = 1024;

    private static Vec3 impact;
    private static Entity target;
    private static String reason;
    /**
     * chance, hold and reason are written only on ticks that find a target, and render reads them
     * only while target is set.
     */
    private static double chance;
    /** Where to hold: where the best aim's shot lands, null for nowhere. */
    private static Vec3 hold;

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(ProjectileReticle::tick);
        Compat.hud("projectile_reticle", ProjectileReticle::render);
    }

    private static void tick(Minecraft mc) {
        // Cleared first, so a tick without a ready shot or a target leaves nothing for render to
        // draw.
        impact = null;
        target = null;
        LocalPlayer p = mc.player;
        Ballistics.Spec spec = p == null || mc.level == null || !Settings.projectileReticle ? null : shot(p);
        if (spec == null) return;
        Vec3 spawn = BowTargets.spawn(p), look = p.getViewVector(1), motion = p.getDeltaMovement();
        Ballistics.Collider<Entity> collider = BowTargets.collider(mc.level, p);
        Ballistics.Flight<Entity> f = Ballistics.simulate(spawn, Ballistics.launchVel(p.getYRot(), p.getXRot(), spec, motion,
                p.onGround()), spec, collider);
        impact = f.impact();
        // The entity the flight actually meets comes first; only a flight that meets none falls
        // back to the mob nearest the look.
        target = f.entity() != null ? f.entity() : aimedAt(mc, p, look);
        if (target == null) return;
        Ballistics.Course course = BowTargets.course(target);
        double lead = Ballistics.ticksToShot(false);
        chance = AimAdvisor.chanceNow(mc.level, spawn, look, spec, motion, p.onGround(), target, course, lead, ROLLS);
        AimAdvisor.update(mc.level, spawn, look, spec, spec, motion, p.onGround(), target, course, true, lead);
        // The best aim's point, taken at the lead time and led along the course as its aimer does; its shot is flown as
        // the landing marker's is, so a marker on the dot hits a moving target too.
        Vec3 point = target.getBoundingBox().getCenter().add(course.at(lead))
                .add(AimAdvisor.aimOffset(target, spawn, Compat.gameTime(mc.level)));
        Ballistics.Solution s = Ballistics.solve(spawn, point, course, lead, spec, motion, p.onGround());
        hold = Ballistics.simulate(spawn, Ballistics.launchVel(s.yaw(), s.pitch(), spec, motion, p.onGround()), spec, collider)
                .impact();
        // Piercing is passed on to NoDamage, where it changes which reason is given.
        boolean piercing = WeaponSelect.level(p.getMainHandItem(), Enchantments.PIERCING) > 0;
        reason = NoDamage.reason(target, spawn, Compat.damageType(mc.level, DamageTypes.ARROW), piercing);
    }

    /** The shot the player holds ready: a drawn bow at its draw's power, or a loaded crossbow; null for none. */
    private static Ballistics.Spec shot(LocalPlayer p) {
        // The spec of a drawn bow follows its current power, so the marker moves as the draw
        // grows.
        if (p.isUsingItem() && p.getUseItem().is(Items.BOW)) return RangedWeapons.bowSpec(HitChance.bowPower(p.getTicksUsingItem()));
        ItemStack held = p.getMainHandItem();
        ChargedProjectiles loaded = Compat.component(held, DataComponents.CHARGED_PROJECTILES);
        // A crossbow counts only with non-empty charged projectiles; an unloaded one gives no
        // shot.
        return held.is(Items.CROSSBOW) && loaded != null && !loaded.isEmpty() ? RangedWeapons.spec(RangedWeapons.Kind.CROSSBOW) : null;
    }

    /** The hostile mob nearest the look within {@link #CONE} degrees (a dragon by its parts, as the shot meets them), or null. */
    private static Entity aimedAt(Minecraft mc, LocalPlayer p, Vec3 look) {
        Entity best = null;
        // Starting from CONE means only a mob strictly inside the cone can be chosen.
        double bestAngle = CONE;
        List<Entity> in = new ArrayList<>(BowTargets.near(mc, p, RANGE));
        // Parts are added only for dragons already in range, and the dragons themselves are then
        // removed, so a dragon is matched by whichever of its parts is nearest the look.
        for (EnderDragonPart part : Compat.dragonParts(mc.level)) if (in.contains(part.parentMob)) in.add(part);
        in.removeIf(e -> e instanceof EnderDragon);
        for (Entity e : in) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(p.getEyePosition()).normalize();
            double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.dot(look)))));
            if (angle < bestAngle) {
                bestAngle = angle;
                best = e;
            }
        }
        return best;
    }

    private static void render(Gui2D g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // && binds tighter than ||, so this returns with no player or level, or when there is
        // neither a landing point nor a target.
        if (mc.player == null || mc.level == null || impact == null && target == null) return;
        Matrix4f vp = Compat.viewProjection(mc);
        Vec3 cam = Compat.cameraPos(mc);
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
        if (impact != null) {
            float[] s = ScreenProjection.project(vp, cam, impact.x, impact.y, impact.z, w, h, 0.05f);
            // A null projection skips the marker; otherwise a 5-by-5 outline is drawn centred on
            // the point.
            if (s != null) g.outline(Math.round(s[0]) - 2, Math.round(s[1]) - 2, 5, 5, 0xFFFFFFFF);
        }
        if (target == null) return;
        // A no-damage reason takes precedence over the chance, and a NaN chance gives no text at
        // all.
        String text = reason != null ? "no damage: " + reason : Double.isNaN(chance) ? null : "hit " + Math.round(chance * 100) + "%";
        Vec3 c = target.getBoundingBox().getCenter();
        // No hold dot is drawn when the hit would do no damage, nor when no best-aim landing point
        // was found.
        float[] at = reason != null || hold == null ? null : ScreenProjection.project(vp, cam, hold.x, hold.y, hold.z, w, h, 0.05f);
        if (at != null) g.fill(Math.round(at[0]) - 1, Math.round(at[1]) - 1, Math.round(at[0]) + 2, Math.round(at[1]) + 2, 0xFF55FFFF);
        // The label is anchored half a block above the top of the target's box.
        float[] s = ScreenProjection.project(vp, cam, c.x, target.getBoundingBox().maxY + 0.5, c.z, w, h, 0.05f);
        if (text == null || s == null) return;
        // The label is drawn in one colour for no damage, another at a 50% chance or more, and a
        // third below that.
        int color = reason != null ? 0xFFFF5555 : chance >= 0.5 ? 0xFF55FF55 : 0xFFFFAA00;
        // The text is centred horizontally by subtracting half its width.
        g.text(mc.font, text, Math.round(s[0]) - mc.font.width(text) / 2, Math.round(s[1]), color, true);
    }
}
