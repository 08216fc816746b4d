// Stand-in for Minecraft's EntityReference: an entity known by UUID.
package net.minecraft.world.entity;

import java.util.UUID;

/**
 * Holds only a UUID; the game's reference can also hold the resolved entity.
 */
public record EntityReference<T extends Entity>(UUID getUUID) {}
