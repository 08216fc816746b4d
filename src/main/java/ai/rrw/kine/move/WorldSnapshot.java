/*
 * Turns the live level and local player into the engine's snapshot data. blocks() walks a box of
 * positions and stores one pooled BlockInfo per non-air cell, built by info() from the block state
 * and a canonical Shape produced by shape(); climbable() derives a pooled variant for
 * trapdoor-over-ladder cells. body() reads per-player constants and state() reads the per-tick
 * movement state, while keys() and input() convert between Input and a bit mask. The three static
 * pools are touched only inside static synchronized methods, so they share the class lock, and
 * shape() may empty SHAPES and INFOS.
 */
package ai.rrw.kine.move;

import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Input;
import ai.rrw.kine.mixin.MoveEntityAccessor;
import ai.rrw.kine.mixin.MoveLivingAccessor;
import ai.rrw.kine.mixin.MoveLocalPlayerAccessor;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Reads the live world and player into the engine's snapshot data: block
 * grids, pooled {@code (state, shape)} block infos, player body constants
 * and movement state.
 */
public final class WorldSnapshot {
    /**
     * Static helpers only; no instance is ever created.
     */
    private WorldSnapshot() {}

    /** The world-side shape table: VoxelShape -> canonical shape, by identity. */
    private static final Map<VoxelShape, Shape> SHAPES = new IdentityHashMap<>();
    /** (state, shape) -> BlockInfo. */
    private static final Map<Key, BlockInfo> INFOS = new HashMap<>();

    /**
     * The record's generated equals/hashCode use both parts, so one state with two different
     * collision shapes (for example under different collision contexts) yields two BlockInfos.
     */
    private record Key(BlockState state, Shape shape) {}

    /**
     * Sample a horizontal radius {@code r} around the player, {@code dn}
     * blocks below and {@code up} blocks above.
     */
    public static BlockGrid around(
        Level level, LivingEntity player, int r, int dn, int up) {
        // floor rather than a plain cast so negative coordinates round down: x = -0.5 gives block
        // -1, whereas (int) -0.5 would give 0.
        int bx = (int) Math.floor(player.getX());
        int by = (int) Math.floor(player.getY());
        int bz = (int) Math.floor(player.getZ());
        // Example with r = 2, dn = 1, up = 3 and the player in block (10, 64, 10): the box starts
        // at (8, 63, 8) and spans 5 x 5 x 5, so y covers 63 through 67.
        return blocks(level, player, bx - r, by - dn, bz - r,
            2 * r + 1, dn + up + 1, 2 * r + 1);
    }

    /**
     * Fills the half-open box [x0, x0+nx) x [y0, y0+ny) x [z0, z0+nz). Air cells are skipped and
     * left as the new BlockGrid holds them, unloaded columns get UNKNOWN, and every other cell
     * gets the pooled info for its state and shape.
     */
    public static BlockGrid blocks(
        Level level,
        LivingEntity player,
        int x0,
        int y0,
        int z0,
        int nx,
        int ny,
        int nz
    ) {
        BlockGrid g = new BlockGrid(x0, y0, z0, nx, ny, nz);
        // Built once per call and reused for every position, so all non-scaffolding shapes are
        // taken relative to the same player.
        CollisionContext ctx = CollisionContext.of(player);
        // One mutable position is reused for every lookup instead of allocating a BlockPos per
        // cell.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x < x0 + nx; x++) {
            for (int z = z0; z < z0 + nz; z++) {
                // Columns in unloaded chunks are marked UNKNOWN rather than
                // treated as air.
                if (!level.hasChunkAt(x, z)) {
                    for (int y = y0; y < y0 + ny; y++) {
                        g.set(x, y, z, BlockInfo.UNKNOWN);
                    }
                    continue;
                }
                // The chunk test above is done per column, and this loop then reads every y in the
                // column.
                for (int y = y0; y < y0 + ny; y++) {
                    pos.set(x, y, z);
                    BlockState st = level.getBlockState(pos);
                    if (st.isAir()) {
                        continue;
                    }
                    // Scaffolding is sampled with an empty collision context
                    // instead of the player's.
                    BlockInfo info = info(
                        st,
                        st.is(Blocks.SCAFFOLDING)
                            ? st
                                .getCollisionShape(
                                    level,
                                    pos,
                                    CollisionContext.empty()
                                )
                            : Compat.collisionShape(ctx, st, level, pos)
                    );
                    // An open trapdoor directly above a ladder facing the
                    // same way is climbable.
                    if (
                        st.getBlock() instanceof
                            TrapDoorBlock &&
                        st.getValue(TrapDoorBlock.OPEN)
                    ) {
                        // Read straight from the level, so the ladder is found even when it lies
                        // just below y0 and outside the grid.
                        BlockState below = level.getBlockState(pos.below());
                        if (
                            below.is(Blocks.LADDER) &&
                            Compat.horizontalFacing(below) ==
                            Compat.horizontalFacing(st)
                        ) {
                            // Replaces the pooled info with its pooled climbable twin; the base
                            // info stays in INFOS unchanged.
                            info = climbable(info);
                        }
                    }
                    // Climbable or not, each stored info is a pooled instance, so equal cells
                    // share one object.
                    g.set(x, y, z, info);
                }
            }
        }
        return g;
    }

    /** The trapdoor/ladder pair that `blocks()` marks climbable. */
    public static boolean trapdoorLadder(
        BlockState st,
        BlockState below
    ) {
        // Mirrors the inline test in blocks(); changing one without the other makes callers and
        // the sampled grid disagree.
        return (
            st.getBlock() instanceof
                TrapDoorBlock &&
            st.getValue(TrapDoorBlock.OPEN) &&
            below.is(Blocks.LADDER) &&
            Compat.horizontalFacing(below) ==
            Compat.horizontalFacing(st)
        );
    }

    /** `b` with the climbable bits set, pooled (one entry per base info). */
    public static synchronized BlockInfo climbable(
        BlockInfo b
    ) {
        // Keyed by identity of the base info. Because info() already pools bases, each distinct
        // base maps to exactly one variant, and repeated calls return the same object. The copy
        // keeps shape, friction, speed and jump factors, fluid kind, fluid height and fall factor,
        // and ORs CLIMBABLE and SPECIAL into the flags.
        return CLIMBABLE_OF.computeIfAbsent(
            b,
            k ->
                new BlockInfo(
                    k.shape,
                    k.friction,
                    k.speedFactor,
                    k.jumpFactor,
                    k.flags |
                    BlockInfo.CLIMBABLE |
                    BlockInfo.SPECIAL,
                    k.fluid,
                    k.fluidHeight,
                    k.fallFactor
                )
        );
    }

    /**
     * Guarded by climbable()'s class lock, like the other two pools.
     */
    private static final Map<BlockInfo, BlockInfo> CLIMBABLE_OF =
        new IdentityHashMap<>();

    /** Pooled view of a state + world shape, creating the BlockInfo on miss.
     *  The pool keys on the pair and maps the shape to the shared
     *  {@link Shape}. */
    public static synchronized BlockInfo info(
        BlockState st,
        VoxelShape vs
    ) {
        // Computed before computeIfAbsent rather than inside the lambda, because shape() can clear
        // INFOS, and a HashMap modified from inside its own computeIfAbsent mapping function
        // throws ConcurrentModificationException.
        Shape shape = shape(vs);
        return INFOS.computeIfAbsent(
            new Key(st, shape),
            k -> {
                // All flags and factors below are computed only on the first miss for a (state,
                // shape) pair; later calls return the stored info without re-reading the state.
                Block b = st.getBlock();
                int flags = 0;
                if (st.is(BlockTags.FENCES)) {
                    flags |= BlockInfo.FENCE;
                }
                if (st.is(BlockTags.WALLS)) {
                    flags |= BlockInfo.WALL;
                }
                if (b instanceof FenceGateBlock) {
                    flags |= BlockInfo.GATE;
                }
                if (st.hasLargeCollisionShape()) {
                    flags |= BlockInfo.LARGE;
                }
                // WATER is only for water and bubble columns. FLUID below covers any state with a
                // fluid, waterlogged blocks included.
                if (st.is(Blocks.WATER) || st.is(Blocks.BUBBLE_COLUMN)) {
                    flags |= BlockInfo.WATER;
                }
                if (!st.getFluidState().isEmpty()) {
                    flags |= BlockInfo.FLUID;
                }
                // Lava counts both as the block itself and as any state whose fluid carries the
                // lava tag, so a state holding lava as its fluid is a hazard too.
                if (
                    st.is(Blocks.LAVA) ||
                    st.is(BlockTags.FIRE) ||
                    st.is(Blocks.MAGMA_BLOCK) ||
                    st.is(Blocks.CACTUS) ||
                    st.is(Blocks.SWEET_BERRY_BUSH) ||
                    st.is(Blocks.WITHER_ROSE) ||
                    st.is(Blocks.CAMPFIRE) ||
                    st.is(Blocks.SOUL_CAMPFIRE) ||
                    st.is(Blocks.POWDER_SNOW) ||
                    st.is(Blocks.POINTED_DRIPSTONE) ||
                    st.getFluidState().is(FluidTags.LAVA)
                ) {
                    flags |= BlockInfo.HAZARD;
                }
                // Cactus is the only block given HARMFUL, on top of the HAZARD bit it already got
                // above.
                if (st.is(Blocks.CACTUS)) {
                    flags |= BlockInfo.HARMFUL;
                }
                if (
                    st.is(BlockTags.CLIMBABLE) ||
                    st.is(Blocks.SLIME_BLOCK) ||
                    st.is(Blocks.HONEY_BLOCK) ||
                    st.is(BlockTags.BEDS) ||
                    st.is(Blocks.COBWEB) ||
                    st.is(Blocks.SCAFFOLDING) ||
                    st.is(Blocks.POWDER_SNOW) ||
                    st.is(Blocks.BUBBLE_COLUMN) ||
                    st.is(Blocks.NETHER_PORTAL) ||
                    st.is(Blocks.END_PORTAL) ||
                    st.is(Blocks.END_GATEWAY)
                ) {
                    flags |= BlockInfo.SPECIAL;
                }
                // The same climbable tag sets both SPECIAL and CLIMBABLE, which are the two bits
                // climbable() adds.
                if (st.is(BlockTags.CLIMBABLE)
                ) {
                    flags |= BlockInfo.CLIMBABLE;
                }
                // Example: scaffolding with distance 3 and bottom true gets SCAFFOLD and
                // SCAFFOLD_BOTTOM; distance 0 with bottom true gets SCAFFOLD alone.
                if (st.is(Blocks.SCAFFOLDING)) {
                    flags |= BlockInfo.SCAFFOLD;
                    // SCAFFOLD_BOTTOM is only ever set together with SCAFFOLD.
                    if (
                        st.getValue(
                            ScaffoldingBlock.DISTANCE
                        ) !=
                        0 &&
                        st.getValue(
                            ScaffoldingBlock.BOTTOM
                        )
                    ) {
                        flags |= BlockInfo.SCAFFOLD_BOTTOM;
                    }
                }
                if (st.is(Blocks.SLIME_BLOCK)) {
                    flags |= BlockInfo.SLIME;
                }
                if (st.is(Blocks.MAGMA_BLOCK)) {
                    flags |= BlockInfo.STEP_HURTS;
                }
                if (st.is(BlockTags.BEDS)) {
                    flags |= BlockInfo.BED;
                }
                // Fluids tagged water map to WATER_FLUID and those tagged lava to LAVA_FLUID. An
                // empty fluid, or any other fluid, maps to NO_FLUID. Waterlogged stairs, for
                // example, get FLUID and WATER_FLUID but not the WATER flag.
                FluidState fs = st.getFluidState();
                int fluid =
                    fs.isEmpty()
                        ? BlockInfo.NO_FLUID
                        : fs.is(FluidTags.WATER)
                        ? BlockInfo.WATER_FLUID
                        : fs.is(FluidTags.LAVA)
                        ? BlockInfo.LAVA_FLUID
                        : BlockInfo.NO_FLUID;
                // CURRENT marks flowing water or lava only; source blocks never get it.
                if (fluid != BlockInfo.NO_FLUID && !fs.isSource()) {
                    flags |= BlockInfo.CURRENT;
                }
                if (
                    Compat.suppressesBounce(
                        st
                    )
                ) {
                    flags |=
                    BlockInfo.SUPPRESSES_BOUNCE;
                }
                // Tested against an empty getter at the origin, so the answer depends only on the
                // state; that is what lets it be cached per (state, shape) pair.
                if (
                    st.isFaceSturdy(
                        EmptyBlockGetter.INSTANCE,
                        BlockPos.ZERO,
                        Direction.DOWN
                    )
                ) {
                    flags |= BlockInfo.STURDY_DOWN;
                }
                // Fluid height is 0 when there is no fluid and the fluid state's own height
                // otherwise; the last argument takes the bounce restitution from Compat.
                return new BlockInfo(
                    shape,
                    b.getFriction(),
                    b.getSpeedFactor(),
                    b.getJumpFactor(),
                    flags,
                    fluid,
                    fluid == BlockInfo.NO_FLUID
                        ? 0f
                        : fs.getOwnHeight(),
                    fallFactor(st),
                    Compat.bounceRestitution(st)
                );
            }
        );
    }

    /**
     * Fall coefficient by block: 1 for a plain block, 0.5 for a bed, 0.2 for
     * honey/hay, 0 for slime/powder snow.
     */
    static float fallFactor(
        BlockState st
    ) {
        // The checks run in order and return at the first match. Slime and powder snow give 0 and
        // hay and honey give 0.2; anything else is 0.5 if tagged as a bed and 1 otherwise.
        if (st.is(Blocks.SLIME_BLOCK) || st.is(Blocks.POWDER_SNOW)) {
            return 0f;
        }
        if (st.is(Blocks.HAY_BLOCK) || st.is(Blocks.HONEY_BLOCK)) {
            return 0.2f;
        }
        return st.is(BlockTags.BEDS) ? 0.5f : 1f;
    }

    // ---- shapes ----------------------------------------------------------

    /** Canonical {@link Shape} for a VoxelShape. Both caches are cleared, not
     *  LRU-maintained, once the shape table grows past 4096 entries. */
    static synchronized Shape shape(
        VoxelShape vs
    ) {
        // The shared full-block shape is recognised by identity and mapped straight to Shape.BLOCK
        // without touching the table.
        if (vs == Shapes.block()) {
            return Shape.BLOCK;
        }
        if (vs.isEmpty()) {
            return Shape.EMPTY;
        }
        // The test runs before the insert, so the table is wiped when it already holds 4097
        // entries. INFOS is wiped with it so the pool does not keep entries keyed on Shapes that
        // the table no longer hands out; afterwards both rebuild on demand.
        if (SHAPES.size() > 4096) {
            SHAPES.clear();
            INFOS.clear();
        }
        return SHAPES.computeIfAbsent(vs, v -> {
            double[][] c = new double[3][];
            Direction.Axis[] axes = {
                Direction.Axis.X,
                Direction.Axis.Y,
                Direction.Axis.Z,
            };
            for (int a = 0; a < 3; a++) {
                // getCoords gives the sorted boundary positions along an axis, so n + 1 values
                // describe n cells.
                c[a] = v.getCoords(axes[a]).toDoubleArray();
            }
            // Precompute which grid cells the shape fills, testing each
            // cell's centre against the shape's boxes.
            int sx = c[0].length - 1, sy = c[1].length - 1,
                sz = c[2].length - 1;
            boolean[] full = new boolean[sx * sy * sz];
            List<AABB> boxes = v.toAabbs();
            for (int i = 0; i < sx; i++) {
                for (int j = 0; j < sy; j++) {
                    for (int k = 0; k < sz; k++) {
                        // A centre always lies strictly between two distinct boundaries, so the
                        // strict comparisons below never land on a box face.
                        double px = (c[0][i] + c[0][i + 1]) / 2, py = (c[1][j] + c[1][j + 1]) / 2, pz = (c[2][k] + c[2][k + 1]) / 2;
                        for (AABB bb : boxes) {
                            if (px > bb.minX && px < bb.maxX && py > bb.minY && py < bb.maxY && pz > bb.minZ && pz < bb.maxZ) {
                                // Layout has i slowest and k fastest: with sy = 2 and sz = 1, cell
                                // (1, 0, 0) is index 2. One containing box is enough, hence the
                                // break.
                                full[(i * sy + j) * sz + k] = true;
                                break;
                            }
                        }
                    }
                }
            }
            return new Shape(c, full, false);
        });
    }

    /**
     * Names the sprint modifier, so it can be removed from and re-added to a copy of the speed
     * attribute.
     */
    private static final Identifier SPRINTING =
        Identifier.withDefaultNamespace("sprinting");

    /** Player constants, read off live accessors. */
    public static Body body(
        LocalPlayer p
    ) {
        // A fresh Body is built on every call from the player's current attributes, effects,
        // equipment and options.
        Body b = new Body();
        // Sprint speed = walking speed * 1.3 via the sprinting modifier —
        // a throwaway copy so we don't disturb the player's instance.
        AttributeInstance speed = p.getAttribute(
            Attributes.MOVEMENT_SPEED
        );
        // The copy gets a no-op change callback and is filled by replaceFrom, so the modifier
        // edits below touch only the copy.
        AttributeInstance copy =
            new AttributeInstance(
                speed.getAttribute(),
                x -> {}
            );
        copy.replaceFrom(speed);
        // Removed first so walkSpeed excludes sprinting even while the player is sprinting.
        copy.removeModifier(SPRINTING);
        b.walkSpeed = (float) copy.getValue();
        copy.addTransientModifier(
            new AttributeModifier(
                SPRINTING,
                0.3f,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            )
        );
        // ADD_MULTIPLIED_TOTAL multiplies the total by 1 + 0.3, so a walk speed of 0.1 gives a
        // sprint speed of 0.13.
        b.sprintSpeed = (float) copy.getValue();
        b.sneakSpeed = (float) p.getAttributeValue(
            Attributes.SNEAKING_SPEED
        );
        b.jumpStrength = (float) p.getAttributeValue(
            Attributes.JUMP_STRENGTH
        );
        b.jumpBoost = p.getJumpBoostPower();
        b.gravity = p.getGravity();
        b.stepHeight = p.maxUpStep();
        b.movementEfficiency = (float) p.getAttributeValue(
            Attributes.MOVEMENT_EFFICIENCY
        );
        b.width = p
            .getDimensions(Pose.STANDING)
            .width();
        b.height = p
            .getDimensions(Pose.STANDING)
            .height();
        b.crouchHeight = p
            .getDimensions(Pose.CROUCHING)
            .height();
        b.blind = p.hasEffect(MobEffects.BLINDNESS);
        // Flight permission counts as enough food even when the food check fails.
        b.enoughFood =
            Compat.enoughFoodToSprint(
                p
            ) ||
            p.getAbilities().mayfly;
        b.canSprint =
            !b.blind && b.enoughFood;
        b.sprintWindow =
            Compat.sprintWindow(
                Minecraft.getInstance().options
            );
        boolean glider = false;
        // Uses |= rather than ||, so glidesWith is called for every slot even after one matches.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            glider |= Compat.glidesWith(
                p.getItemBySlot(
                    slot
                ),
                slot
            );
        }
        b.canGlide = glider;
        b.knockbackResistance = p.getAttributeValue(
            Attributes.KNOCKBACK_RESISTANCE
        );
        b.swimHeight = p
            .getDimensions(Pose.SWIMMING)
            .height();
        b.eyeHeight = p
            .getDimensions(Pose.STANDING)
            .eyeHeight();
        b.crouchEyeHeight = p
            .getDimensions(Pose.CROUCHING)
            .eyeHeight();
        b.swimEyeHeight = p
            .getDimensions(Pose.SWIMMING)
            .eyeHeight();
        b.waterMovementEfficiency =
            (float) p.getAttributeValue(
                Attributes.WATER_MOVEMENT_EFFICIENCY
            );
        b.dolphinsGrace = p.hasEffect(
            MobEffects.DOLPHINS_GRACE
        );
        b.maxAir = p.getMaxAirSupply();
        b.oxygenBonus = p.getAttributeValue(
            Attributes.OXYGEN_BONUS
        );
        b.turtleHelmet = p
            .getItemBySlot(
                EquipmentSlot.HEAD
            )
            .is(Items.TURTLE_HELMET);
        return b;
    }

    /** The longest remaining breathing effect, infinite counted as 24000 —
     *  `-1` when none. */
    static int breathingTicks(
        LocalPlayer p
    ) {
        // Starting at -1 makes "no effect" the result when none of the listed effects is active.
        // Example: effects with 200 and infinite duration give max(200, 24000) = 24000.
        int best = -1;
        for (Holder<MobEffect> e : Compat.breathingEffects()) {
            MobEffectInstance inst = p.getEffect(
                e
            );
            if (inst != null) {
                best = Math.max(
                    best,
                    inst.isInfiniteDuration()
                        ? 24000
                        : inst.getDuration()
                );
            }
        }
        return best;
    }

    // ---- state -----------------------------------------------------------

    public static MoveState state(
        LocalPlayer p
    ) {
        // A new MoveState is filled on every call. When the player has no supporting block,
        // hasSupport and the sup coordinates keep the fresh object's defaults.
        MoveState s = new MoveState();
        s.x = p.getX();
        s.y = p.getY();
        s.z = p.getZ();
        Vec3 v =
            p.getDeltaMovement();
        s.vx = v.x;
        s.vy = v.y;
        s.vz = v.z;
        s.onGround = p.onGround();
        s.horizontalCollision =
            p.horizontalCollision;
        s.minorHorizontalCollision =
            p.minorHorizontalCollision;
        s.sprinting = p.isSprinting();
        s.crouching = p.isCrouching();
        s.crouchPose =
            p.getPose() == Pose.CROUCHING;
        s.swimPose =
            p.getPose() == Pose.SWIMMING;
        s.swimming = p.isSwimming();
        s.inWater = p.isInWater();
        s.eyesInWater =
            p.isEyeInFluid(
                FluidTags.WATER
            );
        s.waterHeight =
            p.getFluidHeight(
                FluidTags.WATER
            );
        s.fallFlying = p.isFallFlying();
        s.air = p.getAirSupply();
        s.waterBreathingTicks = breathingTicks(p);
        s.glidePose =
            p.getPose() ==
            Pose.FALL_FLYING;
        // These values come through accessor interfaces that the player class is expected to
        // implement; the casts fail if they are absent.
        s.sprintTriggerTime =
            ((MoveLocalPlayerAccessor) p)
                .kine$sprintTriggerTime();
        s.noJumpDelay =
            ((MoveLivingAccessor) p).kine$noJumpDelay();
        s.fallDistance =
            Compat.fallDistance(
                p
            );
        s.onGroundNoBlocks =
            ((MoveEntityAccessor) p).kine$onGroundNoBlocks();
        // mainSupportingBlockPos is an Optional, so the support fields are written only when it
        // holds a position.
        if (p.mainSupportingBlockPos.isPresent()) {
            BlockPos b =
                p.mainSupportingBlockPos.get();
            s.hasSupport = true;
            s.supX = b.getX();
            s.supY = b.getY();
            s.supZ = b.getZ();
        }
        // The raw keys come from Compat and are packed with keys() below, so state() and input()
        // share one bit layout.
        s.lastKeys = keys(
            Compat.lastKeys(p)
        );
        // Takes the y component of the input's move vector as the last forward movement.
        s.lastMoveForward = p.input.getMoveVector().y;
        return s;
    }

    /** Pack the raw keys into a bit mask. */
    public static int keys(
        Input i
    ) {
        // Each of the seven key flags sets its own MoveState bit. Example: forward and jump held
        // gives FORWARD | JUMP, and no keys gives 0.
        return (
            (i.forward()
                ? MoveState.FORWARD
                : 0) |
            (i.backward()
                ? MoveState.BACKWARD
                : 0) |
            (i.left()
                ? MoveState.LEFT
                : 0) |
            (i.right()
                ? MoveState.RIGHT
                : 0) |
            (i.jump()
                ? MoveState.JUMP
                : 0) |
            (i.shift()
                ? MoveState.SHIFT
                : 0) |
            (i.sprint()
                ? MoveState.SPRINT
                : 0)
        );
    }

    /**
     * Inverse of keys(): each bit becomes one flag and any other bits are ignored, so
     * input(keys(i)) gives back the same seven flags as i.
     */
    public static Input input(
        int k
    ) {
        return new Input(
            (k & MoveState.FORWARD) != 0,
            (k & MoveState.BACKWARD) != 0,
            (k & MoveState.LEFT) != 0,
            (k & MoveState.RIGHT) != 0,
            (k & MoveState.JUMP) != 0,
            (k & MoveState.SHIFT) != 0,
            (k & MoveState.SPRINT) != 0
        );
    }
}
