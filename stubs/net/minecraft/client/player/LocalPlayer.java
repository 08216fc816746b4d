// Stand-in for Minecraft's LocalPlayer: the player this client steers.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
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
}
