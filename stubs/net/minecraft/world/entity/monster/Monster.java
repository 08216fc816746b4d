// Stand-in for Minecraft's Monster, with plain hostile behaviour toward the local player: a zombie walks to him at
// 0.23 blocks a tick and hits (with a swing) for 3 every 20 ticks within 1.5 blocks; a skeleton shoots an arrow every
// 40 ticks within 15; a witch throws a splash potion every 60 ticks within 10.
package net.minecraft.world.entity.monster;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Monster extends Mob implements Enemy {
    private int cooldown;

    public Monster(EntityType<?> type, Level level) { super(type, level); }

    /**
     * Here each monster acts from its own tick against the local player, chosen by type id, while
     * Minecraft's mobs act through AI goals and pick their own targets.
     */
    @Override public void tick() {
        super.tick();
        Player p = Minecraft.getInstance().player;
        if (cooldown > 0) cooldown--;
        if (p == null || !p.isAlive() || isDeadOrDying() || p.level() != level()) return;
        Vec3 to = p.position().subtract(position());
        double d = to.horizontalDistance();
        if (d > 1e-6) setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        if (getType().id().equals("zombie")) {
            double step = Math.min(0.23, d - 1);
            if (step > 0) move(new Vec3(to.x / d * step, 0, to.z / d * step));
            if (d <= 1.5 && cooldown == 0) {
                cooldown = 20;
                swing();
                p.hurtArmoured(3, "zombie");
            }
        } else if (getType().id().equals("skeleton") && d <= 15 && cooldown == 0) {
            cooldown = 40;
            AbstractArrow a = (AbstractArrow) EntityType.byId("arrow").create(level());
            a.setOwner(this);
            a.setPos(getX(), getEyeY() - 0.1, getZ());
            Vec3 aim = new Vec3(to.x, p.getY() + p.getBbHeight() / 3 - a.getY() + d * 0.2, to.z);
            a.setDeltaMovement(aim.normalize().scale(1.6));
            level().entities().add(a);
            standin.game.Log.event("shoot", "skeleton shoots an arrow at the player, " + String.format("%.1f", d) + " blocks");
        } else if (getType().id().equals("witch") && d <= 10 && cooldown == 0) {
            cooldown = 60;
            AbstractThrownPotion t = (AbstractThrownPotion) EntityType.byId("splash_potion").create(level());
            t.item = new ItemStack(Items.SPLASH_POTION, 1);
            t.setOwner(this);
            t.setPos(getX(), getEyeY() - 0.1, getZ());
            t.setDeltaMovement(new Vec3(to.x, p.getEyeY() - 1.1 - getY() + d * 0.2, to.z).normalize().scale(0.75));
            level().entities().add(t);
            standin.game.Log.event("shoot", "witch throws a splash potion at the player, " + String.format("%.1f", d) + " blocks");
        }
    }
}
