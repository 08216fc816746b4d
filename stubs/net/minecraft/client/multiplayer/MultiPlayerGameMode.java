// Stand-in for Minecraft's MultiPlayerGameMode: the client's side of breaking blocks, attacks and container clicks.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import standin.game.Log;

public class MultiPlayerGameMode {
    private BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);
    private float destroyProgress;
    private int destroyDelay;
    private final Minecraft mc;
    private boolean isDestroying;

    public MultiPlayerGameMode(Minecraft mc) { this.mc = mc; }

    public boolean isDestroying() { return isDestroying; }

    /** Starts breaking the block from no progress. */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        // Minecraft breaks at once in creative or for one-hit blocks; here progress always starts
        // at zero.
        destroyBlockPos = pos;
        destroyProgress = 0;
        isDestroying = true;
        return true;
    }

    /**
     * One tick of holding attack at the block: after the delay left by the last break, the progress grows by
     * the block's destroy progress per tick and the block breaks at 1. Another block starts anew.
     */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (destroyDelay > 0) {
            destroyDelay--;
            return true;
        }
        if (!isDestroying || !pos.equals(destroyBlockPos)) return startDestroyBlock(pos, face);
        BlockState state = mc.level.getBlockState(pos);
        destroyProgress += state.getDestroyProgress(mc.player, mc.level, pos);
        if (destroyProgress >= 1) {
            mc.level.setServerVerifiedBlockState(pos, Blocks.AIR.defaultBlockState(), 3);
            Log.event("break", state + " at " + pos);
            stopDestroyBlock();
            destroyDelay = 5;
        }
        return true;
    }

    /** Lets go of the block: the progress is lost. */
    public void stopDestroyBlock() {
        isDestroying = false;
        destroyProgress = 0;
    }

    /** The use key on a block: doors, trapdoors and gates open or close. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState s = mc.level.getBlockState(pos);
        // Iron doors and trapdoors toggle here too; Minecraft keeps them shut to hands and lets
        // every block handle its own use.
        if (!(s.getBlock() instanceof DoorBlock || s.getBlock() instanceof TrapDoorBlock || s.getBlock() instanceof FenceGateBlock))
            return InteractionResult.PASS;
        boolean open = !s.getValue(BlockStateProperties.OPEN);
        mc.level.setServerVerifiedBlockState(pos, s.setValue(BlockStateProperties.OPEN, open), 11);
        Log.event("use", (open ? "opened " : "closed ") + s.getBlock() + " at " + pos);
        return InteractionResult.SUCCESS;
    }

    /** A click on a slot of the player's menu, carried out at once as the server would. */
    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        Log.event("click", "container " + containerId + " slot " + slot + " button " + button + " " + input);
        // Only the inventory menu takes the click here; Minecraft clicks the open menu when its id
        // matches.
        if (containerId == player.inventoryMenu.containerId) player.inventoryMenu.clicked(slot, button, input, player);
    }

    public GameType getPlayerMode() { return mc.player.gameMode; }

    /**
     * The held weapon's damage scaled by the charge c as 0.2 + 0.8 c^2, half again for a critical (c above 0.9 while
     * falling, off the ground); the charge starts again. A dragon's part passes the hit to its dragon.
     */
    public void attack(Player p, Entity target) {
        float c = p.getAttackStrengthScale(0.5f);
        // Minecraft's critical also needs no blindness, riding or sprinting, and it adds
        // enchantment and sweep damage.
        boolean crit = c > 0.9f && p.fallDistance > 0 && !p.onGround() && !p.isInWater() && !p.onClimbable();
        double damage = p.getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2 + 0.8 * c * c) * (crit ? 1.5 : 1);
        p.resetAttackStrengthTicker();
        Log.event("attack", String.format("%s at charge %.2f%s with %s: %.2f", target.getName().getString(), c, crit ? " (critical)" : "",
                p.getMainHandItem(), damage));
        if ((target instanceof EnderDragonPart part ? part.parentMob : target) instanceof LivingEntity l)
            l.hurtArmoured((float) damage, "player_attack");
    }
}
