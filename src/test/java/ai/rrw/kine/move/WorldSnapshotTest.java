/*
 * Checks WorldSnapshot in two ways. The first test drives a scripted game through Scenarios and
 * compares the position the model predicts for the next tick with the position the game reaches.
 * The second test builds a Level by hand, loading only chunk (0, 0), and reads the BlockGrid back
 * cell by cell.
 */
package ai.rrw.kine.move;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.rrw.kine.Scenarios;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldSnapshotTest {
    @TempDir Path config;

    /** GroundPhysics over WorldSnapshot's grid, body and state predicts the game's next tick, walking and sprinting. */
    @Test
    void snapshotOfThePlayerPredictsTheGamesNextTick() throws Exception {
        // A stone floor at y 63 spans -8..8. The first snapshot follows three ticks of holding w,
        // and the second follows three more ticks with left control also down.
        String out = Scenarios.run(config, "start", "fill -8 63 -8 8 63 8 stone", "player 0.5 64 0.5 30 0", "tick 2",
                "key w down", "tick 3", "snapshot 1", "key left.control down", "tick 3", "snapshot 65");
        // Groups 1 to 3 are the model's x, y, z and groups 4 to 6 are the game's. \S+ takes any
        // token, so a non-number fails loudly in parseDouble.
        Matcher m = Pattern.compile("\\[snapshot] model (\\S+) (\\S+) (\\S+) game (\\S+) (\\S+) (\\S+)").matcher(out);
        double lastZ = 0;
        // Exactly two snapshot lines must be found, in order. Because lastZ starts at 0, the first
        // only needs a game z above 0.1, and the second must be more than 0.1 beyond the first.
        for (int n = 0; n < 2; n++) {
            assertTrue(m.find(), out);
            // Group a is paired with group a + 3, so the model and the game must agree on each
            // axis within 1e-3 of a block.
            for (int a = 1; a <= 3; a++)
                assertEquals(Double.parseDouble(m.group(a + 3)), Double.parseDouble(m.group(a)), 1e-3, m.group());
            assertTrue(Double.parseDouble(m.group(6)) > lastZ + 0.1, "moved forward: " + m.group());
            lastZ = Double.parseDouble(m.group(6));
        }
    }

    @Test
    void gridMarksUnloadedColumnsUnknownAndATrapdoorOverALikeFacedLadderClimbable() {
        // Only chunk (0, 0) is loaded, so columns x 0..15 are known and x -1 lies in an unloaded
        // chunk.
        Level level = new Level();
        level.loadChunk(0, 0);
        BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST);
        BlockState trap = Blocks.OAK_TRAPDOOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)
                .setValue(BlockStateProperties.OPEN, true);
        level.setBlock(new BlockPos(1, 63, 1), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(2, 64, 1), ladder, 3);
        // At x 2 the open trapdoor faces east like the ladder below it, which is the pairing that
        // must read as climbable.
        level.setBlock(new BlockPos(2, 65, 1), trap, 3);
        level.setBlock(new BlockPos(3, 64, 1), ladder, 3);
        // At x 3 the trapdoor faces north over an east-facing ladder, so the facings differ and
        // the cell must not be climbable.
        level.setBlock(new BlockPos(3, 65, 1), trap.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 3);
        LivingEntity p = (LivingEntity) EntityType.byId("zombie").create(level);
        p.setPos(1.5, 64, 1.5);
        // The reads below span x -1..3 and y 63..65 around the body at (1.5, 64, 1.5).
        BlockGrid g = WorldSnapshot.around(level, p, 2, 1, 3);
        assertSame(Shape.BLOCK, g.get(1, 63, 1).shape);
        // assertSame requires the shared AIR instance itself, not an equal copy.
        assertSame(BlockInfo.AIR, g.get(1, 64, 1));
        assertSame(BlockInfo.UNKNOWN, g.get(-1, 64, 1));
        assertTrue(g.get(2, 65, 1).is(BlockInfo.CLIMBABLE));
        assertFalse(g.get(3, 65, 1).is(BlockInfo.CLIMBABLE));
    }
}
