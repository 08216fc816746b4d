/*
 * Builds a Miner from live player state. of collects the tools from the inventory slots, adds a
 * bare-hand entry, and reads mining efficiency, block break speed, submerged mining speed, the
 * haste and fatigue levels and creative mode into a Mining.Player. The two overrides answer the
 * Miner's per-tool, per-block questions with the game's own destroy speed and correct-tool checks.
 */
package ai.rrw.kine.walk;

import ai.rrw.kine.compat.Compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The player's {@link Miner}: the tools of the inventory (or only the held item) with the game's
 * destroy speeds and correct tools, and the player's mining attributes and effects. Enchantments
 * are not read: no tool counts as silk touch, and a tool's own efficiency is left to the attribute.
 */
final class GameMiner extends Miner {
    private GameMiner(List<Tool> tools, Mining.Player player) {
        super(tools, player);
    }

    /** For planning a step: the player as it will stand, on the ground. */
    static GameMiner of(LocalPlayer p, boolean autoTool) {
        // The player is taken as on the ground whatever its current state.
        return of(p, autoTool, true, p.isEyeInFluid(FluidTags.WATER));
    }

    /**
     * With autoTool every damageable item of the inventory is a tool (slot &lt; 9 the hotbar) with
     * {@link #MARGIN} uses kept back, and a hotbar slot without one is the bare hand, the held slot
     * first; without it only the held item counts.
     */
    static GameMiner of(LocalPlayer p, boolean autoTool, boolean onGround, boolean eyeInWater) {
        int sel = Compat.selectedSlot(p.getInventory());
        List<ItemStack> items = Compat.mainItems(p.getInventory());
        List<Tool> tools = new ArrayList<>();
        int hand = -1;
        for (int i = 0; i < items.size(); i++) {
            // Without autoTool only the selected slot is looked at, so at most one tool or the
            // hand comes out.
            if (!autoTool && i != sel) continue;
            ItemStack s = items.get(i);
            if (s.isDamageableItem()) {
                // Uses left are the remaining durability less MARGIN.
                tools.add(new Tool(i, s.getItem().toString(), s.getMaxDamage(), 0,
                    s.getMaxDamage() - s.getDamageValue() - MARGIN, 0, false, s));
            } else if (i < 9 && (hand < 0 || i == sel)) {
                // The first hotbar slot with no damageable item becomes the hand, but the selected
                // slot replaces it when it holds none either.
                hand = i;
            }
        }
        // The hand gets unlimited uses.
        if (hand >= 0) tools.add(new Tool(hand, "hand", 0, 0, Integer.MAX_VALUE, 0, false, ItemStack.EMPTY));
        // An absent effect is passed on as level -1.
        MobEffectInstance haste = p.getEffect(MobEffects.HASTE), fatigue = p.getEffect(MobEffects.MINING_FATIGUE);
        return new GameMiner(tools, new Mining.Player(p.getAttributeValue(Attributes.MINING_EFFICIENCY),
            haste == null ? -1 : haste.getAmplifier(), fatigue == null ? -1 : fatigue.getAmplifier(),
            p.getAttributeValue(Attributes.BLOCK_BREAK_SPEED), p.getAttributeValue(Attributes.SUBMERGED_MINING_SPEED),
            eyeInWater, onGround, Compat.isCreative(p)));
    }

    @Override
    protected float toolSpeed(Tool t, BreakFacts f) {
        return ((ItemStack) t.stack()).getDestroySpeed((BlockState) f.state);
    }

    @Override
    protected boolean correct(Tool t, BreakFacts f) {
        // A block that needs no tool accepts any tool.
        return !f.requiresTool || ((ItemStack) t.stack()).isCorrectToolForDrops((BlockState) f.state);
    }
}
