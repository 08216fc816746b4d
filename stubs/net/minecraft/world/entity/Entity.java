// Stand-in for Minecraft's Entity: position, motion with block collisions, look, size and the fields Kine reads.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.PositionAndRotation;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps position, motion and look for the stub's entities and moves them against block collision
 * shapes alone, where the game's move also stops at the world border and at solid entities such as
 * boats and shulkers.
 */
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
    public boolean horizontalCollision, verticalCollision;
    protected boolean onGround;
    private boolean sprinting, shiftKeyDown;
    /** The game's flag for ground found without a supporting block; the stand-in's movement never sets it. */
    private boolean onGroundNoBlocks;
    /** The game's flag for a wall met nearly head on; the stand-in's movement never sets it. */
    public boolean minorHorizontalCollision;
    /** The block the feet rest on: the stand-in takes the one under the middle of the feet. */
    public Optional<BlockPos> mainSupportingBlockPos = Optional.empty();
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
    public double distanceToSqr(Entity e) { return position().distanceToSqr(e.position()); }
    public double distanceTo(Entity e) { return Math.sqrt(distanceToSqr(e)); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float v) { yRot = v; }
    public void setXRot(float v) { xRot = Math.max(-90, Math.min(90, v)); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean v) { onGround = v; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean v) { sprinting = v; }
    public boolean isCrouching() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean v) { shiftKeyDown = v; }
    /**
     * Fixed 0.6 for every entity, where the game gives plain entities no step and reads the step
     * height attribute of living ones.
     */
    public float maxUpStep() { return 0.6f; }
    public float getBbWidth() { return type.width; }
    public float getBbHeight() { return type.height; }
    /**
     * Always 0.85 of the box height, where the game sets some types apart: a standing player's
     * eyes sit at 1.62 rather than 1.53.
     */
    public float getEyeHeight() { return getBbHeight() * 0.85f; }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public AABB getBoundingBox() {
        double w = type.width / 2;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }
    /**
     * The type's id path as literal text, where the game gives a custom name or the translated
     * type name.
     */
    public Component getName() { return Component.literal(type.id()); }
    public boolean is(TagKey<EntityType<?>> tag) { return false; }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public void igniteForSeconds(float s) { remainingFireTicks = Math.max(remainingFireTicks, (int) (s * 20)); }
    public int getInvulnerableTime() { return invulnerableTime; }
    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    /** The entity this one rides; null on foot. */
    public Entity vehicle;
    public boolean isPassenger() { return vehicle != null; }
    /**
     * Looks only at the block holding the feet point, where the game measures fluid over the whole
     * bounding box each tick.
     */
    public boolean isInWater() { return level.getBlockState(blockPosition()).getFluidState().is(FluidTags.WATER); }
    public boolean isInLava() { return level.getBlockState(blockPosition()).getFluidState().is(FluidTags.LAVA); }
    public boolean isEyeInFluid(TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        return level.getBlockState(BlockPos.containing(x, getEyeY(), z)).getFluidState().is(fluid);
    }
    /** The stand-in's movement has no swimming. */
    public boolean isSwimming() { return false; }
    /** How high the fluid stands over the feet, in the column of the entity's block. */
    public double getFluidHeight(TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        double h = 0;
        for (int by = getBlockY(); by <= (int) Math.floor(y + getBbHeight()); by++) {
            var f = level.getBlockState(new BlockPos(getBlockX(), by, getBlockZ())).getFluidState();
            if (f.is(fluid)) h = Math.max(h, by + f.getOwnHeight() - y);
        }
        return h;
    }
    /** The stand-in never drowns: the air stays full. */
    public int getAirSupply() { return getMaxAirSupply(); }
    public int getMaxAirSupply() { return 300; }
    /**
     * The partial tick is ignored and the current look returned, where the game blends in the
     * previous tick's rotation.
     */
    public Vec3 getViewVector(float partial) {
        double p = Math.toRadians(xRot), yw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yw) * Math.cos(p), -Math.sin(p), Math.cos(yw) * Math.cos(p));
    }

    public Vec3 getLookAngle() { return getViewVector(1); }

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

    /** The block under the feet whose friction and factors act on the entity: half a block down. */
    protected Block blockBelow() { return level.getBlockState(BlockPos.containing(x, y - 0.5000001, z)).getBlock(); }

    /** The factor of the block at the feet, or else of the block below. */
    protected float blockSpeedFactor() {
        float f = level.getBlockState(blockPosition()).getBlock().getSpeedFactor();
        return f != 1 ? f : blockBelow().getSpeedFactor();
    }

    /** Adds input of this length, turned by the yaw (forward at yaw 0 is +z, strafe left is +x). */
    public void moveRelative(float speed, float strafe, float forward) {
        double len2 = strafe * strafe + forward * forward;
        if (len2 < 1e-7) return;
        double s = len2 > 1 ? speed / Math.sqrt(len2) : speed, r = Math.toRadians(yRot);
        double sin = Math.sin(r), cos = Math.cos(r);
        deltaMovement = deltaMovement.add((strafe * cos - forward * sin) * s, 0, (forward * cos + strafe * sin) * s);
    }

    /**
     * Moves as far as block collision shapes allow: y first, then the larger of x and z. Blocked
     * sideways on the ground, it steps up ledges of maxUpStep(). Sets the collision flags and
     * onGround, zeroes the blocked parts of the motion, applies the block speed factor and counts
     * the fall, the landing tick's move with it.
     */
    public void move(Vec3 want) {
        want = maybeBackOffFromEdge(want);
        Vec3 got = collide(want);
        setPos(x + got.x, y + got.y, z + got.z);
        horizontalCollision = Math.abs(want.x - got.x) > 1e-5 || Math.abs(want.z - got.z) > 1e-5;
        verticalCollision = want.y != got.y;
        onGround = verticalCollision && want.y < 0;
        mainSupportingBlockPos = onGround ? Optional.of(BlockPos.containing(x, y - 1e-6, z)) : Optional.empty();
        if (got.y < 0) fallDistance -= got.y;
        if (onGround) {
            if (fallDistance > 0) causeFallDamage(fallDistance);
            fallDistance = 0;
        }
        Vec3 v = deltaMovement;
        float f = blockSpeedFactor();
        deltaMovement = new Vec3(Math.abs(want.x - got.x) > 1e-5 ? 0 : v.x * f, verticalCollision ? 0 : v.y,
                Math.abs(want.z - got.z) > 1e-5 ? 0 : v.z * f);
    }

    /** The wanted move, shortened so as not to leave a ledge; only sneaking players do. */
    protected Vec3 maybeBackOffFromEdge(Vec3 want) { return want; }

    protected void causeFallDamage(double distance) {}

    private Vec3 collide(Vec3 m) {
        AABB box = getBoundingBox();
        Vec3 got = sweep(m, box, collisions(grow(box, m.x, m.y, m.z).inflate(1e-7)));
        boolean down = m.y != got.y && m.y < 0;
        if ((onGround || down) && (m.x != got.x || m.z != got.z)) {
            AABB base = down ? box.move(0, got.y, 0) : box;
            List<AABB> near = collisions(grow(grow(base, m.x, maxUpStep(), m.z), 0, Math.min(m.y, 0), 0).inflate(1e-7));
            Vec3 up = sweep(new Vec3(m.x, maxUpStep(), m.z), base, near);
            Vec3 settle = sweep(new Vec3(0, -up.y + (down ? 0 : m.y), 0), base.move(up.x, up.y, up.z), near);
            if (up.x * up.x + up.z * up.z > got.x * got.x + got.z * got.z)
                return new Vec3(up.x, (down ? got.y : 0) + up.y + settle.y, up.z);
        }
        return got;
    }

    /** Whether the box meets no block collision shape. */
    protected boolean noCollision(AABB box) { return collisions(box).isEmpty(); }

    /** The block collision boxes, in world coordinates, that intersect the area. */
    private List<AABB> collisions(AABB a) {
        List<AABB> out = new ArrayList<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int bx = (int) Math.floor(a.minX); bx <= (int) Math.floor(a.maxX); bx++)
            for (int bz = (int) Math.floor(a.minZ); bz <= (int) Math.floor(a.maxZ); bz++)
                for (int by = (int) Math.floor(a.minY) - 1; by <= (int) Math.floor(a.maxY); by++)
                    for (AABB b : level.getBlockState(p.set(bx, by, bz)).getCollisionShape(level, p).toAabbs()) {
                        AABB w = b.move(bx, by, bz);
                        if (w.intersects(a)) out.add(w);
                    }
        return out;
    }

    private static AABB grow(AABB b, double dx, double dy, double dz) {
        return new AABB(b.minX + Math.min(dx, 0), b.minY + Math.min(dy, 0), b.minZ + Math.min(dz, 0),
                b.maxX + Math.max(dx, 0), b.maxY + Math.max(dy, 0), b.maxZ + Math.max(dz, 0));
    }

    private static Vec3 sweep(Vec3 m, AABB box, List<AABB> obstacles) {
        double dy = clip(1, m.y, box, obstacles), dx, dz;
        box = box.move(0, dy, 0);
        if (Math.abs(m.x) < Math.abs(m.z)) {
            dz = clip(2, m.z, box, obstacles);
            dx = clip(0, m.x, box.move(0, 0, dz), obstacles);
        } else {
            dx = clip(0, m.x, box, obstacles);
            dz = clip(2, m.z, box.move(dx, 0, 0), obstacles);
        }
        return new Vec3(dx, dy, dz);
    }

    /** How far of d the box goes along the axis (0 x, 1 y, 2 z) before it meets an obstacle ahead. */
    private static double clip(int axis, double d, AABB b, List<AABB> obstacles) {
        for (AABB o : obstacles) {
            boolean across = true;
            for (int a = 0; a < 3; a++)
                if (a != axis && !(lo(b, a) < hi(o, a) - 1e-7 && hi(b, a) > lo(o, a) + 1e-7)) across = false;
            if (!across) continue;
            if (d > 0 && hi(b, axis) - 1e-7 <= lo(o, axis)) d = Math.min(d, lo(o, axis) - hi(b, axis));
            else if (d < 0 && lo(b, axis) + 1e-7 >= hi(o, axis)) d = Math.max(d, hi(o, axis) - lo(b, axis));
        }
        return d;
    }

    private static double lo(AABB b, int a) { return a == 0 ? b.minX : a == 1 ? b.minY : b.minZ; }
    private static double hi(AABB b, int a) { return a == 0 ? b.maxX : a == 1 ? b.maxY : b.maxZ; }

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
