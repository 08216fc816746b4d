/*
 * Works out each block state's BreakFacts once and keeps them in a concurrent map, so the walk
 * worker and the client thread share one result per state. The state is read against an empty
 * block getter at the origin, so the facts depend on the state alone and not on its surroundings
 * in the world. Ids come from a counter in the order states are first seen, which keeps them
 * dense.
 */
package ai.rrw.kine.walk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

/** BreakFacts per block state, cached; safe to call from the walk worker. */
public final class BlockFacts {
    private BlockFacts() {}

    private static final Map<BlockState, BreakFacts> CACHE = new ConcurrentHashMap<>();
    /**
     * computeIfAbsent runs the builder at most once per state, so each state takes exactly one id,
     * counting up from 0.
     */
    private static final AtomicInteger NEXT = new AtomicInteger();

    public static BreakFacts of(BlockState st) {
        return CACHE.computeIfAbsent(st, s -> {
            BlockPos at = new BlockPos(0, 0, 0);
            // A state is clear when it is air, or when it holds no fluid and has no collision
            // shape.
            boolean clear = s.isAir() || (s.getFluidState().isEmpty()
                    && s.getCollisionShape(EmptyBlockGetter.INSTANCE, at, CollisionContext.empty()).isEmpty());
            // Hardness comes from the destroy speed; ice alone gets SILK, and any state holding a
            // fluid gets FLUID.
            return new BreakFacts(NEXT.getAndIncrement(), s.getBlock().toString(), s.getDestroySpeed(EmptyBlockGetter.INSTANCE, at),
                    s.requiresCorrectToolForDrops(), (s.is(Blocks.ICE) ? BreakFacts.SILK : 0)
                    | (s.getFluidState().isEmpty() ? 0 : BreakFacts.FLUID), clear, s);
        });
    }
}
