// The stand-in's entity types by id path; the class of each follows the running release.
package net.minecraft.world.entity;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.creaking.Creaking;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import standin.game.Host;

/**
 * Registers the stub's types once, on the first byId, choosing the enderman, slime and magma cube
 * classes by Host.atLeast.
 */
public final class EntityTypes {
    private static boolean done;

    static synchronized void init() {
        if (done) return;
        done = true;
        new EntityType<Monster>("zombie", 0.6f, 1.95f, 20, Monster::new);
        new EntityType<Monster>("witch", 0.6f, 1.95f, 26, Monster::new);
        new EntityType<Monster>("skeleton", 0.6f, 1.99f, 20, Monster::new);
        new EntityType<Monster>("spider", 1.4f, 0.9f, 16, Monster::new);
        new EntityType<Mob>("pig", 0.9f, 0.9f, 10, Mob::new);
        new EntityType<Monster>("piglin", 0.6f, 1.95f, 16, Monster::new);
        new EntityType<Creeper>("creeper", 0.6f, 1.7f, 20, Creeper::new);
        new EntityType<Shulker>("shulker", 1f, 1f, 30, Shulker::new);
        new EntityType<Creaking>("creaking", 0.9f, 2.7f, 1, Creaking::new);
        new EntityType<TamableAnimal>("wolf", 0.6f, 0.85f, 8, TamableAnimal::new);
        new EntityType<EnderDragon>("ender_dragon", 16f, 8f, 200, EnderDragon::new);
        new EntityType<Arrow>("arrow", 0.5f, 0.5f, 0, Arrow::new);
        new EntityType<AbstractThrownPotion>("splash_potion", 0.25f, 0.25f, 0, AbstractThrownPotion::new);
        if (Host.atLeast("26.3")) new EntityType<Enderman>("enderman", 0.6f, 2.9f, 40, Enderman::new);
        else new EntityType<EnderMan>("enderman", 0.6f, 2.9f, 40, EnderMan::new);
        if (Host.atLeast("26.2")) {
            // Slimes and magma cubes have one size here, 1.04 wide with 4 health, where the game
            // scales 0.52 by size and gives size squared health.
            new EntityType<>("slime", 1.04f, 1.04f, 4, net.minecraft.world.entity.monster.cubemob.Slime::new);
            new EntityType<>("magma_cube", 1.04f, 1.04f, 4, net.minecraft.world.entity.monster.cubemob.MagmaCube::new);
        } else {
            new EntityType<>("slime", 1.04f, 1.04f, 4, net.minecraft.world.entity.monster.Slime::new);
            new EntityType<>("magma_cube", 1.04f, 1.04f, 4, net.minecraft.world.entity.monster.MagmaCube::new);
        }
    }

    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER =
            new EntityType<>("player", 0.6f, 1.8f, 20, null);
}
