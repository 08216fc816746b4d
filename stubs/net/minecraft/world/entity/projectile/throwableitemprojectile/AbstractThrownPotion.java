// Stand-in for Minecraft's AbstractThrownPotion: each tick it falls 0.05, moves by its motion, then keeps 0.99 of it.
// Where its path meets the local player or a solid block it splashes: the player within 4 blocks takes up to 6.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AbstractThrownPotion extends Projectile {
    public ItemStack item = ItemStack.EMPTY;

    public AbstractThrownPotion(EntityType<?> type, Level level) { super(type, level); }

    public ItemStack getItem() { return item; }

    @Override public void tick() {
        super.tick();
        Player p = Minecraft.getInstance().player;
        Vec3 from = position(), v = deltaMovement.add(0, -0.05, 0), to = from.add(v);
        BlockPos b = BlockPos.containing(to.x, to.y, to.z);
        boolean onPlayer = p != null && p.getBoundingBox().clip(from, to).isPresent();
        if (!onPlayer && level().getBlockState(b).getCollisionShape(level(), b).isEmpty()) {
            setPos(to.x, to.y, to.z);
            deltaMovement = v.scale(0.99f);
            return;
        }
        discard();
        double d = p == null ? 99 : onPlayer ? 0 : p.position().distanceTo(to);
        standin.game.Log.event("splash", String.format("a splash potion lands %.1f blocks from the player", d));
        // Minecraft applies the potion's effects to every living entity within 4 blocks. This stub
        // checks only the local player, ignores the item, and deals up to 6 damage.
        if (d < 4) p.hurt((float) (6 * (1 - d / 4)), "potion");
    }
}
