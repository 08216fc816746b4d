/*
 * Collects the shared helpers for ranged combat used by BowAura, AutoAim and ProjectileReticle.
 * near lists the mobs KillAura.targets accepts, nearest first. spawn, course and solve turn the
 * player and a target into the inputs Ballistics.solve takes. collider supplies
 * Ballistics.simulate with a per-tick segment test that finds the first entity or solid block a
 * flight meets.
 */
package ai.rrw.kine.combat;

import ai.rrw.kine.compat.Compat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Ranged targets: an arrow's damage, the hostile mobs a shot can be turned on, and the flight and aim at them. */
public final class BowTargets {
    private BowTargets() {}

    /**
     * The arrow's impact damage at this speed, after armour: the speed times the base damage (2, plus 0.5 per Power
     * level and 0.5), rounded up. The random extra of a critical full draw is left out.
     */
    static double arrowDamage(double speed, int power, double armour, double toughness) {
        // With Power 0 the base is 2; with Power 3 it is 2 + 1.5 + 0.5 = 4. At speed 3 and Power 0
        // this gives ceil(6) = 6 before armour.
        double base = 2 + (power > 0 ? 0.5 * power + 0.5 : 0);
        return RangedWeapons.afterArmour(Math.ceil(speed * base), armour, toughness);
    }

    /** The hostile mobs whose middle lies within range of the eye, nearest first. */
    static List<LivingEntity> near(Minecraft mc, LocalPlayer p, double range) {
        Vec3 eye = p.getEyePosition();
        // The inflated box is only a coarse search; the filter then keeps mobs whose box centre
        // lies within range of the eye.
        List<LivingEntity> l = mc.level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(range),
                e -> KillAura.targets(e, p) && e.getBoundingBox().getCenter().distanceTo(eye) <= range);
        // Sorted by squared distance to the player's position rather than the eye, which gives the
        // same order at lower cost.
        l.sort(Comparator.comparingDouble(e -> e.distanceToSqr(p)));
        return l;
    }

    /** Where the player's shot leaves from: just below the eye. */
    static Vec3 spawn(LocalPlayer p) {
        return Ballistics.spawnPoint(p.getEyePosition(), p.getDeltaMovement(), false);
    }

    /** The target's course: straight on at its motion over the last tick. */
    static Ballistics.Course course(Entity e) {
        // The motion is the displacement from the previous tick's position to the current one.
        return Ballistics.Course.straight(new Vec3(e.getX() - e.xOld, e.getY() - e.yOld, e.getZ() - e.zOld));
    }

    /** The look that brings this shot onto the middle of the target, leading it along its course. */
    static Ballistics.Solution solve(LocalPlayer p, Entity target, Ballistics.Spec spec) {
        return Ballistics.solve(spawn(p), target.getBoundingBox().getCenter(), course(target), Ballistics.ticksToShot(false),
                spec, p.getDeltaMovement(), p.onGround());
    }

    /**
     * What a flight meets in one tick's segment: the nearest living entity other than the shooter (a dragon by its
     * parts), its box widened by the age's hit margin ({@link HitChance#margin}), unless a solid block comes first
     * along the segment.
     */
    static Ballistics.Collider<Entity> collider(ClientLevel level, Entity shooter) {
        return (a, b, tick) -> {
            Entity hit = null;
            Vec3 at = null;
            // The segment's box is widened by a block so that entities near the segment are
            // gathered before the exact clip with the hit margin.
            AABB swept = new AABB(a.x, a.y, a.z, b.x, b.y, b.z).inflate(1);
            List<Entity> in = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, swept,
                    e -> e != shooter && e.isAlive() && !(e instanceof EnderDragon)));
            for (EnderDragonPart part : Compat.dragonParts(level)) if (part.getBoundingBox().intersects(swept)) in.add(part);
            for (Entity e : in) {
                Optional<Vec3> c = e.getBoundingBox().inflate(HitChance.margin(tick)).clip(a, b);
                // Of all boxes the segment clips, the entry point nearest the segment start wins.
                if (c.isPresent() && (at == null || c.get().distanceToSqr(a) < at.distanceToSqr(a))) {
                    at = c.get();
                    hit = e;
                }
            }
            Vec3 d = b.subtract(a);
            // The segment is sampled in steps of at most 0.1 block: a 2.5-block segment gives 25
            // points, and a zero-length one still gives 1.
            int n = Math.max(1, (int) Math.ceil(d.length() / 0.1));
            for (int i = 1; i <= n; i++) {
                Vec3 q = a.add(d.scale((double) i / n));
                // Sampling stops at the entity hit, so a block counts only if it comes before that
                // entity along the segment.
                if (at != null && q.distanceToSqr(a) >= at.distanceToSqr(a)) break;
                BlockPos pos = BlockPos.containing(q.x, q.y, q.z);
                for (AABB box : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs())
                    if (box.move(pos.getX(), pos.getY(), pos.getZ()).contains(q)) return new Ballistics.Hit<>(q, null, null);
            }
            // Null means the segment met nothing, and the flight goes on.
            return at == null ? null : new Ballistics.Hit<>(at, null, hit);
        };
    }
}
