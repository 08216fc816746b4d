// Stand-in for Minecraft's AbstractArrow: each tick it moves by its motion, then keeps 0.99 of it and falls 0.05. It
// hurts the first living entity its path meets (the box widened from 0 at age 2 to 0.3 at age 8; a dragon by its parts;
// never its shooter; endermen teleport away) for ceil(speed * base damage), and sticks in the first solid block.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import standin.game.Log;

public abstract class AbstractArrow extends Projectile {
    public double baseDamage = 2;
    private boolean inGround;

    protected AbstractArrow(EntityType<?> type, Level level) { super(type, level); }

    @Override public void tick() {
        super.tick();
        if (inGround) return;
        Vec3 from = position(), v = deltaMovement, to = from.add(v);
        int n = Math.max(1, (int) Math.ceil(v.length() / 0.1));
        for (int i = 1; i <= n && !inGround; i++) {
            Vec3 p = from.add(v.scale((double) i / n));
            BlockPos b = BlockPos.containing(p.x, p.y, p.z);
            for (AABB box : level().getBlockState(b).getCollisionShape(level(), b).toAabbs())
                if (box.move(b.getX(), b.getY(), b.getZ()).contains(p)) {
                    to = p;
                    inGround = true;
                }
        }
        double margin = Math.min(0.3, Math.max(0, (tickCount - 2) * 0.05)), best = Double.MAX_VALUE;
        LivingEntity hit = null;
        for (Entity e : level().entities()) {
            // The shooter is never hit here, while Minecraft's arrow can hit him once it has left
            // him.
            if (!(e instanceof LivingEntity l) || !l.isAlive() || e == getOwner()) continue;
            // A dragon is met by its parts only, which pass the hit on to it.
            for (Entity b : e instanceof EnderDragon d ? d.parts : new Entity[]{e}) {
                var at = b.getBoundingBox().inflate(margin).clip(from, to);
                if (at.isEmpty() || at.get().distanceToSqr(from) >= best) continue;
                best = at.get().distanceToSqr(from);
                hit = l;
            }
        }
        if (hit instanceof EnderMan || hit instanceof Enderman) {
            Log.event("hit", "the enderman teleports away from the arrow");
        } else if (hit != null) {
            int damage = (int) Math.ceil(v.length() * baseDamage);
            Log.event("hit", "arrow hits " + hit.getType().id() + " at speed " + String.format("%.2f", v.length()) + " for " + damage);
            hit.hurtArmoured(damage, "arrow");
            discard();
            return;
        }
        setPos(to.x, to.y, to.z);
        if (inGround) {
            deltaMovement = Vec3.ZERO;
            Log.event("hit", String.format("arrow sticks in the block at %.1f %.1f %.1f", to.x, to.y, to.z));
        } else {
            // The drag stays 0.99 in water, while Minecraft's arrow keeps only 0.6 of its motion
            // under water.
            deltaMovement = v.scale(0.99f).add(0, -0.05, 0);
        }
    }
}
