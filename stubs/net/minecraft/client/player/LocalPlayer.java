// Stand-in for Minecraft's LocalPlayer: the player this client steers.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.Vec2;

public class LocalPlayer extends Player {
    public ClientInput input = new KeyboardInput(Minecraft.getInstance().options);
    /** Ticks left in which a second press of forward starts a sprint. */
    private int sprintTriggerTime;

    public LocalPlayer(ClientLevel level) { super(EntityTypes.PLAYER, level); }

    /** Closes the open menu, telling the server; the player's own menu is open after. */
    public void closeContainer() {
        standin.game.Log.event("container", "closed " + containerMenu.containerId);
        containerMenu = inventoryMenu;
    }

    @Override public void tick() {
        super.tick();
        aiStep();
    }

    /**
     * Reads this tick's keys through input.tick(), then sneaks (the sneaking speed, 0.3, of the input), slows for item
     * use (0.2), starts or stops sprinting (sprint key, or forward pressed twice within the sprint
     * window), sinks in water while sneaking, starts gliding on a jump press in mid-air, and moves.
     */
    @Override public void aiStep() {
        if (sprintTriggerTime > 0) sprintTriggerTime--;
        Input was = input.keyPresses;
        input.tick();
        Input k = input.keyPresses;
        Vec2 move = input.getMoveVector();
        setShiftKeyDown(k.shift() && !isFallFlying());
        boolean forward = k.forward() && !k.backward();
        // Being in water bars sprinting here; Minecraft allows it underwater, where it starts
        // swimming.
        boolean canSprint = (getFoodData().hasEnoughFood() || isCreative()) && !isUsingItem() && !isCrouching() && !isInWater();
        if (!isSprinting() && forward && canSprint) {
            if (!(was.forward() && !was.backward())) {
                if (sprintTriggerTime > 0) setSprinting(true);
                else sprintTriggerTime = Minecraft.getInstance().options.sprintWindow().get();
            }
            if (k.sprint()) setSprinting(true);
        }
        if (isSprinting() && (!forward || !canSprint || horizontalCollision)) setSprinting(false);
        if (k.jump() && !was.jump() && !onGround() && !isFallFlying() && !onClimbable() && !isInWater() && !isInLava()
                && canGlideUsing(getItemBySlot(EquipmentSlot.CHEST), EquipmentSlot.CHEST)) startFallFlying();
        if (k.shift() && isInWater()) setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
        float scale = (isCrouching() ? (float) getAttributeValue(Attributes.SNEAKING_SPEED) : 1) * (isUsingItem() ? 0.2f : 1);
        xxa = move.x * scale;
        zza = move.y * scale;
        jumping = k.jump();
        super.aiStep();
    }

    /**
     * Buckets: a water bucket puts a water source on the block face under the crosshair (none where
     * water evaporates) and is emptied (outside creative); an empty bucket takes up the water source
     * its look ray meets first.
     */
    @Override public boolean useItem(EquipmentSlot hand) {
        ItemStack s = getItemBySlot(hand);
        if (s.is(Items.WATER_BUCKET) && Minecraft.getInstance().hitResult instanceof BlockHitResult h) {
            BlockPos at = h.getBlockPos().relative(h.getDirection());
            // Only an air block takes the water here; Minecraft's bucket also fills replaceable
            // blocks such as grass and waterlogs blocks that can hold water.
            if (!level().getBlockState(at).isAir()) return false;
            boolean gone = level().environmentAttributes().getValue(EnvironmentAttributes.WATER_EVAPORATES, at);
            if (!gone) level().setBlock(at, Blocks.WATER.defaultBlockState(), 3);
            if (!isCreative()) setInHand(hand, new ItemStack(Items.BUCKET, 1));
            standin.game.Log.event("use", (gone ? "water evaporated at " : "placed water at ") + at);
            return true;
        }
        if (s.is(Items.BUCKET)) {
            Vec3 eye = getEyePosition(), to = eye.add(getViewVector(1).scale(getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE)));
            BlockHitResult h = level().clip(new ClipContext(eye, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
            BlockState w = level().getBlockState(h.getBlockPos());
            // A stack of more than one empty bucket is refused here, whereas Minecraft takes one
            // off the stack and gives the filled bucket beside it; lava and other source fluids
            // are left too.
            if (h.getType() == HitResult.Type.MISS || !w.is(Blocks.WATER) || !w.getFluidState().isSource() || s.getCount() != 1) return false;
            level().setBlock(h.getBlockPos(), Blocks.AIR.defaultBlockState(), 3);
            setInHand(hand, new ItemStack(Items.WATER_BUCKET, 1));
            standin.game.Log.event("use", "took up water at " + h.getBlockPos());
            return true;
        }
        return super.useItem(hand);
    }

    private void setInHand(EquipmentSlot hand, ItemStack stack) {
        if (hand == EquipmentSlot.MAINHAND) getInventory().setItem(getInventory().getSelectedSlot(), stack);
        else setItemSlot(hand, stack);
    }
}
