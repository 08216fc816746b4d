// Stand-in for Minecraft's Entity: position, motion, look, size and the fields Kine reads.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.PositionAndRotation;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId = 1;
    private final EntityType<?> type;
    private Level level;
    private final int id = nextId++;
    private final UUID uuid = UUID.randomUUID();
    public double xOld, yOld, zOld;
    protected double x, y, z;
    protected Vec3 deltaMovement = Vec3.ZERO;
    protected float yRot, xRot;
    public double fallDistance;
    public int invulnerableTime;
    public int tickCount;
    public boolean horizontalCollision;
    protected boolean onGround;
    /** Set by the stand-in's movement when the entity stands on nothing but its own support rule. */
    private boolean onGroundNoBlocks;
    protected int remainingFireTicks;
    private boolean removed;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float v) { yRot = v; }
    public void setXRot(float v) { xRot = Math.max(-90, Math.min(90, v)); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean v) { onGround = v; }
    public float getBbWidth() { return type.width; }
    public float getBbHeight() { return type.height; }
    public float getEyeHeight() { return type.height * 0.85f; }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public AABB getBoundingBox() {
        double w = type.width / 2;
        return new AABB(x - w, y, z - w, x + w, y + type.height, z + w);
    }
    public Component getName() { return Component.literal(type.id()); }
    public boolean is(TagKey<EntityType<?>> tag) { return false; }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public void igniteForSeconds(float s) { remainingFireTicks = Math.max(remainingFireTicks, (int) (s * 20)); }
    public int getInvulnerableTime() { return invulnerableTime; }
    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    public boolean isPassenger() { return false; }
    public boolean isInWater() { return level.getBlockState(blockPosition()).getFluidState().is(net.minecraft.tags.FluidTags.WATER); }
    public boolean isEyeInFluid(TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        return level.getBlockState(BlockPos.containing(x, getEyeY(), z)).getFluidState().is(fluid);
    }
    public Vec3 getViewVector(float partial) {
        double p = Math.toRadians(xRot), yw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yw) * Math.cos(p), -Math.sin(p), Math.cos(yw) * Math.cos(p));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Places the entity without interpolation: the old position follows. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xOld = x; yOld = y; zOld = z;
        this.yRot = yRot;
        setXRot(xRot);
    }

    public InterpolationHandler getInterpolation() { return null; }

    /** One game tick; the stand-in entities only keep the old position and burn down. */
    public void tick() {
        xOld = x; yOld = y; zOld = z;
        tickCount++;
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (invulnerableTime > 0) invulnerableTime--;
    }

    /** Smoothing toward a server position; the stand-in has none, so getInterpolation() is null. */
    public interface InterpolationHandler {
        Vec3 position();
        PositionAndRotation target();
    }
}
