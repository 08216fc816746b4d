/*
 * Runs the whole bow fight from one start-of-tick hook, working in stages. The hook checks the
 * preconditions, chooses a target, finds a bow slot and checks for arrows. It may switch the
 * hotbar slot and return, so that the drawing starts on the next tick. It then turns the view by
 * its ViewTurn, holds use to draw, and lets go only when the turn reports on aim, the bow is at
 * full power and AimAdvisor's chance reaches MIN_CHANCE. The target, the held key and the slot to
 * restore persist between ticks, and stop undoes all of them whenever a stage fails.
 */
package ai.rrw.kine.combat;

import ai.rrw.kine.Kine;
import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Bow aura: draws the bow on the nearest hostile mob within {@link Settings#bowAuraRange}, turns to the aim
 * {@link Ballistics#solve} gives for a full draw, and looses once fully drawn and on the aim with a fair hit chance;
 * short of that it holds the draw. HELD ONLY shoots only with a bow already in hand; ON also takes one from the hotbar
 * and puts the old slot back after. It passes over mobs an arrow would not hurt ({@link NoDamage}) or cannot reach,
 * and leaves the fight to the kill aura while that has mobs around.
 */
public final class BowAura {
    private BowAura() {}

    /** The shot aimed for: a full draw. */
    static final Ballistics.Spec FULL = RangedWeapons.spec(RangedWeapons.Kind.BOW);
    /** The least hit chance worth an arrow, and the rolls that estimate it. */
    static final double MIN_CHANCE = 0.25;
    static final int ROLLS = 512;

    private static LivingEntity target;
    /**
     * warned and waiting make their log lines appear once per spell rather than every tick.
     */
    private static boolean holding, warned, waiting;
    /**
     * -1 means the aura has not changed the hotbar slot, so there is nothing to put back.
     */
    private static int restoreSlot = -1;
    private static final ViewTurn turn = new ViewTurn();

    public static void register() {
        ClientTickEvents.START_CLIENT_TICK.register(BowAura::tick);
    }

    /** True while the aura has a target: drawing, aiming or shooting. */
    public static boolean busy() {
        return target != null;
    }

    private static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (!Settings.bowAura || p == null || mc.level == null || mc.gameMode == null || Compat.screen(mc) != null
                || KillAura.fighting()) {
            // stop accepts a null player; it then clears state without restoring the slot.
            stop(mc, p);
            return;
        }
        Holder<DamageType> arrow = Compat.damageType(mc.level, DamageTypes.ARROW);
        LivingEntity t = choose(mc, p, arrow);
        int bow = bowSlot(p);
        if (t == null || bow < 0) {
            stop(mc, p);
            return;
        }
        // Creative mode shoots without arrows, so only survival-like play needs them in the
        // inventory.
        if (!p.isCreative() && !hasArrows(p)) {
            if (!warned) Kine.LOGGER.info("Kine bow aura: no arrows for the bow");
            warned = true;
            stop(mc, p);
            return;
        }
        warned = false;
        Inventory inv = p.getInventory();
        if (bow != Compat.selectedSlot(inv)) {
            // Only the first switch records the slot, so the player's own slot is the one put back
            // even after several switches.
            if (restoreSlot < 0) restoreSlot = Compat.selectedSlot(inv);
            Compat.setSelectedSlot(inv, bow);
            // The tick ends after switching, and the draw begins next tick with the bow in hand.
            return;
        }
        // A new target restarts the turn and re-arms the holding-the-draw log line.
        if (t != target) {
            turn.reset();
            waiting = false;
            Kine.LOGGER.info("Kine bow aura: drawing on {} {} blocks away", t.getName().getString(),
                    String.format("%.1f", t.distanceTo(p)));
        }
        target = t;
        Ballistics.Solution s = BowTargets.solve(p, t, FULL);
        // The turn's result gates the release below: until it is true the bow keeps drawing.
        boolean on = turn.step(p, (float) s.yaw(), (float) s.pitch());
        // Use is pressed on every aiming tick so the draw keeps going while the view turns.
        holdUse(mc, true);
        holding = true;
        // This holds the draw unless the turn is on aim, the bow itself is being used and bowPower
        // has reached full (1).
        if (!on || !p.isUsingItem() || !p.getUseItem().is(Items.BOW) || HitChance.bowPower(p.getTicksUsingItem()) < 1) return;
        double chance = AimAdvisor.chanceNow(mc.level, BowTargets.spawn(p), p.getViewVector(1), FULL, p.getDeltaMovement(),
                p.onGround(), t, BowTargets.course(t), Ballistics.ticksToShot(false), ROLLS);
        // Written as !(>=) so that a NaN chance also holds the draw instead of loosing.
        if (!(chance >= MIN_CHANCE)) {
            if (!waiting) Kine.LOGGER.info("Kine bow aura: holding the draw on {}, hit chance {}%", t.getName().getString(),
                    Math.round(chance * 100));
            waiting = true;
            return;
        }
        waiting = false;
        // Letting go of use looses the arrow when the game handles the keys this tick.
        holdUse(mc, false);
        holding = false;
        Kine.LOGGER.info("Kine bow aura: loosed at {} {} blocks away, look {} {}, hit chance {}%", t.getName().getString(),
                String.format("%.1f", t.distanceTo(p)), String.format("%.2f", s.yaw()), String.format("%.2f", s.pitch()),
                Math.round(chance * 100));
    }

    /** The current target while it is still fit, else the nearest fit mob in range. */
    private static LivingEntity choose(Minecraft mc, LocalPlayer p, Holder<DamageType> arrow) {
        LivingEntity keep = null;
        for (LivingEntity e : BowTargets.near(mc, p, Settings.bowAuraRange)) {
            if (NoDamage.reason(e, BowTargets.spawn(p), arrow, false) != null) continue;
            // A shot that cannot settle on the mob, or falls a block short of it, is no use.
            if (!(Math.abs(BowTargets.solve(p, e, FULL).miss()) < 1)) continue;
            // The current target returns at once even if a nearer fit mob came first, so the aura
            // does not hop between mobs.
            if (e == target) return e;
            if (keep == null) keep = e;
        }
        return keep;
    }

    /** The bow's hotbar slot: the selected one when it holds a bow, else (mode ON only) the first with one; -1 for none. */
    private static int bowSlot(LocalPlayer p) {
        Inventory inv = p.getInventory();
        if (p.getMainHandItem().is(Items.BOW)) return Compat.selectedSlot(inv);
        if (Settings.bowAuraMode != Settings.BOW_ON) return -1;
        // Only the nine hotbar slots (0 to 8) are searched.
        for (int i = 0; i < 9; i++) if (Compat.mainItems(inv).get(i).is(Items.BOW)) return i;
        return -1;
    }

    private static boolean hasArrows(LocalPlayer p) {
        // Arrows count in the off hand or anywhere in the main inventory.
        if (p.getOffhandItem().is(ItemTags.ARROWS)) return true;
        for (ItemStack s : Compat.mainItems(p.getInventory())) if (s.is(ItemTags.ARROWS)) return true;
        return false;
    }

    /** Holds use down or lets it go; with the game's Toggle Use on, a press flips the key, so it is pressed only to change. */
    static void holdUse(Minecraft mc, boolean down) {
        // Under Toggle Use, setDown(true) acts as a press that flips the key, so a press is sent
        // only when the state differs: to let go of a held key it presses once more.
        if (!Compat.toggleUse(mc.options)) mc.options.keyUse.setDown(down);
        else if (mc.options.keyUse.isDown() != down) mc.options.keyUse.setDown(true);
    }

    /** Lets go of use (the player's own hold comes back with his next press) and puts back the slot the aura changed. */
    private static void stop(Minecraft mc, LocalPlayer p) {
        // The key is released only when the aura itself was holding it.
        if (holding) holdUse(mc, false);
        holding = false;
        if (target != null) Kine.LOGGER.info("Kine bow aura: no target left");
        target = null;
        turn.reset();
        // With no player the slot cannot be set, but restoreSlot is still cleared, so the next
        // fight records afresh.
        if (restoreSlot >= 0 && p != null) Compat.setSelectedSlot(p.getInventory(), restoreSlot);
        restoreSlot = -1;
    }
}
