package ai.rrw.kine.walk;

import ai.rrw.kine.move.BlockInfo;
import ai.rrw.kine.move.WorldSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Minecraft-backed {@link Kind} registry: builds kinds from block states and caches them by
 * block state id.
 */
public final class McKinds {
    private McKinds() {}

    // Kind id cache indexed by block state id. Reads go through the volatile array without
    // locking; misses compute and publish a copy-on-write array under LOCK.
    private static final Object LOCK = new Object();
    // Stores kind id + 1 so 0 means "not computed yet" (id 0 is a real kind).
    private static volatile int[] byState = new int[0];

    // Air states map straight to Palette.AIR instead of building a kind.
    public static int id(BlockState st) {
        // Negative state ids are never cached, so such states build and register a fresh kind on
        // every call.
        int sid = Block.getId(st);
        int[] a = byState;                                        // volatile read (fast path)
        if (sid >= 0 && sid < a.length && a[sid] != 0) return a[sid] - 1;
        // The miss path holds LOCK so that two threads missing the same state cannot both append a
        // kind to the Palette.
        synchronized (LOCK) {                                     // miss: compute+write atomically
            a = byState;                                          // re-check under the lock
            if (sid >= 0 && sid < a.length && a[sid] != 0) return a[sid] - 1;
            // make() appends to the Palette each time it runs. This cache is what keeps each state
            // at one kind.
            int id = st.isAir() ? Palette.AIR.id : make(st).id;
            if (sid >= 0) {                                       // id publishes AFTER the kind
                // The published array is never written in place. A new array is always published
                // through the volatile field. Growth is at least 4096 slots: length 0 with sid 10
                // gives max(11, 4096) = 4096.
                int[] next = a.length > sid ? a.clone()
                                : Arrays.copyOf(a, Math.max(sid + 1, a.length + 4096));
                next[sid] = id + 1;
                byState = next;
            }
            return id;
        }
    }

    /** Kind ids for states treated as climbable, keyed by block state id; each is a copy of the
     *  block's kind with the climbable info and flag set. */
    private static final ConcurrentHashMap<Integer, Integer> CLIMBABLE_BY_STATE = new ConcurrentHashMap<>();

    /**
     * Uses the same double-checked pattern and LOCK as id(). Climbable kinds are kept apart from
     * byState, so a state can have both a plain kind and a climbable kind.
     */
    public static int climbableId(BlockState st) {
        Integer have = CLIMBABLE_BY_STATE.get(Block.getId(st));
        if (have != null) return have;
        synchronized (LOCK) {
            have = CLIMBABLE_BY_STATE.get(Block.getId(st));
            if (have != null) return have;
            int id = make(st, true).id;
            CLIMBABLE_BY_STATE.put(Block.getId(st), id);
            return id;
        }
    }

    /** Position-dependent variant of {@link #id}: a block's collision shape can be offset by its
     *  position. Cached by state id mixed with the collision box's min corner. */
    private static final ConcurrentHashMap<Long, Integer> BY_OFFSET = new ConcurrentHashMap<>();

    public static int idAt(BlockState st, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        // The shape is taken against an empty world at this position, so only position-based
        // offsets vary the result, never neighbouring blocks.
        VoxelShape vs = st.getCollisionShape(EmptyBlockGetter.INSTANCE, pos, CollisionContext.empty());
        if (vs.isEmpty()) return id(st);                          // no collision box to offset
        // Only the box minimum enters the key. For example, minX 0.25 adds round(250) * 31337.
        AABB bb = vs.bounds();
        // Hash of the state id and the box minimum rounded to thousandths.
        long key = Block.getId(st) * 1_000_003L ^ Math.round(bb.minX * 1000) * 31337L
                 ^ Math.round(bb.minZ * 1000) * 7919L ^ Math.round(bb.minY * 1000);
        Integer have = BY_OFFSET.get(key);
        if (have != null) return have;
        synchronized (LOCK) {
            have = BY_OFFSET.get(key);
            if (have != null) return have;
            // Passing the real position makes the stored boxes carry the same offset that produced
            // the key.
            int id = st.isAir() ? Palette.AIR.id : make(st, false, pos).id;
            BY_OFFSET.put(key, id);
            return id;
        }
    }

    private static Kind make(BlockState st) { return make(st, false); }

    private static Kind make(BlockState st, boolean climb) { return make(st, climb, BlockPos.ZERO); }

    /**
     * Always registers a new kind; the callers above do the caching. Boxes are copied as {minX,
     * minY, minZ, maxX, maxY, maxZ}.
     */
    private static Kind make(BlockState st, boolean climb, BlockPos at) {
        VoxelShape vs = st.getCollisionShape(EmptyBlockGetter.INSTANCE, at, CollisionContext.empty());
        BlockInfo info = WorldSnapshot.info(st, vs);
        if (climb) info = WorldSnapshot.climbable(info);
        List<double[]> boxes = new ArrayList<>();
        for (AABB b : vs.toAabbs())
            boxes.add(new double[]{ b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ });

        // Block-derived flags from vanilla tags and block membership.
        int f = 0;
        // A bubble column gets both the water bit and the slowing bit below.
        if (st.getFluidState().is(FluidTags.WATER) || st.is(Blocks.BUBBLE_COLUMN)) f |= Kind.WATER;
        if (st.getFluidState().is(FluidTags.LAVA) || st.is(Blocks.LAVA))           f |= Kind.LAVA;
        // Blocks that hurt on contact.
        if (st.is(BlockTags.FIRE) || st.is(Blocks.CACTUS) || st.is(Blocks.SWEET_BERRY_BUSH)
                || st.is(Blocks.WITHER_ROSE) || st.is(Blocks.CAMPFIRE) || st.is(Blocks.SOUL_CAMPFIRE)
                || st.is(Blocks.POWDER_SNOW) || st.is(Blocks.POINTED_DRIPSTONE))
            f |= Kind.HAZARD;
        // Cactus also carries the contact-damage bit set just above.
        if (st.is(Blocks.CACTUS)) f |= Kind.HARMFUL;
        if (st.is(Blocks.MAGMA_BLOCK)) f |= Kind.FLOOR_HAZARD;
        // Climbable; scaffolding is excluded.
        if (climb || (st.is(BlockTags.CLIMBABLE) && !st.is(Blocks.SCAFFOLDING))) f |= Kind.CLIMB;
        // Blocks that slow or trap movement.
        if (st.is(Blocks.COBWEB) || st.is(Blocks.NETHER_PORTAL) || st.is(Blocks.END_PORTAL)
                || st.is(Blocks.END_GATEWAY) || st.is(Blocks.HONEY_BLOCK) || st.is(Blocks.BUBBLE_COLUMN))
            f |= Kind.AVOID;
        // Openable blocks: doors, trapdoors, fence gates.
        Block b = st.getBlock();
        if (b instanceof DoorBlock
                || b instanceof TrapDoorBlock
                || b instanceof FenceGateBlock)
            f |= Kind.DOOR;
        // Closed wooden doors.
        if (b instanceof DoorBlock && st.is(BlockTags.WOODEN_DOORS)
                && !st.getValue(DoorBlock.OPEN))
            f |= Kind.CLOSED_DOOR;
        if (b.getSpeedFactor() < 1f || st.is(Blocks.SLIME_BLOCK)) f |= Kind.SLOW;   // speed-changing
        // Top of the drawn shape when it rises above the collision top (or, for snow layers, when
        // there is no collision at all); NaN otherwise.
        float drawnTop = Float.NaN;
        VoxelShape drawn = st.getShape(EmptyBlockGetter.INSTANCE, at, CollisionContext.empty());
        // With an empty collision shape, only snow can get a drawn top; every other block keeps
        // NaN.
        if (!drawn.isEmpty() && (st.is(Blocks.SNOW) || !vs.isEmpty())) {
            double top = drawn.max(Direction.Axis.Y);
            // The 1e-6 tolerance keeps a drawn top that equals the collision top from counting as
            // higher.
            if (vs.isEmpty() || top > vs.max(Direction.Axis.Y) + 1e-6)
                drawnTop = (float) top;
        }
        String name = climb ? st + "[climbable]"
                // Offset kinds carry the collision box minimum in their name so different offsets
                // stay distinguishable.
                : (!at.equals(BlockPos.ZERO) && !vs.isEmpty()
                        ? st + String.format(Locale.ROOT, "[at %.3f %.3f]",
                                vs.bounds().minX, vs.bounds().minZ)
                        : st.toString());
        // The kind stays in the Palette for the life of the process.
        return Palette.add(name, info, boxes, f, drawnTop);
    }
}
