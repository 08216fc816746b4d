/*
 * Registers the built-in thin-outline pack at start-up, enabled according to
 * Settings.thinOutlines. glows then answers per entity whether the game should draw the glow
 * outline, which it does for any projectile moving faster than STILL.
 */
package ai.rrw.kine.combat;

import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Projectile glow: projectiles in flight are drawn with the glow outline. The thin outline is a built-in resource pack
 * whose outline effect skips the blur that widens it; it is enabled by default when thin outlines are on at start.
 */
public final class ProjectileGlow {
    private ProjectileGlow() {}

    /** Slower than this (blocks a tick) a projectile counts as lying still. */
    static final double STILL = 0.01;

    public static void register() {
        Compat.builtinPack("thin_outlines", "Kine thin outlines", Settings.thinOutlines);
    }

    /** Whether the game should draw the entity glowing: a projectile in flight, with projectile glow on. */
    public static boolean glows(Entity e) {
        // Squared lengths are compared, avoiding a square root: moving more than 0.01 block a tick
        // means lengthSqr above 0.0001.
        return Settings.projectileGlow && e instanceof Projectile && e.getDeltaMovement().lengthSqr() > STILL * STILL;
    }
}
