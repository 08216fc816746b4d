/*
 * Decides on every start of tick whether to turn and strike, before the game reads the keys. It
 * gathers the hostile mobs within PLAY that combat movement is not fleeing and builds a
 * SwingPlan.Mob for each, including the swing's body and the sweep set. It may switch to the best
 * hotbar weapon and return, in which case the swing waits a tick. It then works out the sweep and
 * critical conditions and lets SwingPlan.decide choose which mob to face and which to hit. The
 * shared fields carry the fight between ticks: fighting is read by BowAura, k counts charge,
 * jumped tracks the player's own jump, and dealt feeds the hurt-time rule.
 */
package ai.rrw.kine.combat;

import ai.rrw.kine.Kine;
import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Mobs;
import ai.rrw.kine.compat.Rules;
import ai.rrw.kine.fight.CombatMovement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Kill aura: attacks the hostile mobs within reach when {@link SwingPlan} says, turning the view toward the one it
 * faces by {@link AimControl} steps. With auto weapon on it fights with the hotbar's best weapon ({@link WeaponSelect}).
 * It acts at the start of the tick, before the game handles the keys.
 */
public final class KillAura {
    private KillAura() {}

    /** The game's entity reach from the eye, and how far around the player mobs count for the plan. */
    static final double REACH = 3.0, PLAY = 6.0;
    /** A mob this much closer than its touching distance is in contact. */
    static final double CONTACT_MARGIN = 0.5;

    /**
     * This is cleared at the start of each tick and set again only once mobs are found, so it is
     * false on every tick that returns early.
     */
    private static boolean fighting;
    /** Ticks of charge since the last swing, as the planner counts them. */
    private static int k;
    /** Up in a jump of his own: the jump key was in the input on a tick of this rise. */
    private static boolean jumped;
    private static final ViewTurn turn = new ViewTurn();
    /** The damage of our last hit on each mob, for the hurt-time top-up rule. */
    private static final Map<Integer, Double> dealt = new HashMap<>();

    public static void register() {
        ClientTickEvents.START_CLIENT_TICK.register(KillAura::tick);
    }

    /** True while the aura has hostile mobs around and owns the hand. */
    public static boolean fighting() {
        return fighting;
    }

    /** Whether the aura attacks this entity once it is in reach: a living hostile mob, not a piglin calmed by gold armour. */
    public static boolean targets(LivingEntity e, LocalPlayer p) {
        return e instanceof Enemy && e != p && e.isAlive() && !e.isDeadOrDying()
                && !(Mobs.is(e, "piglin") && Compat.piglinSafeArmor(p));
    }

    private static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        boolean was = fighting;
        fighting = false;
        // Once the jump key has been seen in the air the flag stays on until the player lands or
        // starts falling; it is false with no player.
        jumped = p != null && !p.onGround() && p.fallDistance == 0 && (jumped || Compat.lastKeys(p).jump());
        if (!Settings.killAura || p == null || mc.level == null || mc.gameMode == null || Compat.screen(mc) != null
                || p.isUsingItem() || p.isSpectator()) {
            stop(was);
            return;
        }
        // The mobs combat movement flees from are neither hit nor faced; with nothing else to face, the view
        // turns to the heading it flees by, as the fight model's aura does.
        CombatMovement.Escape esc = CombatMovement.escape(p);
        List<LivingEntity> near = mc.level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(PLAY),
                e -> targets(e, p) && (esc == null || !esc.flees(e)));
        if (near.isEmpty()) {
            stop(was);
            if (esc != null) turn.step(p, esc.yaw(), p.getXRot());
            return;
        }
        fighting = true;
        if (!was) Kine.LOGGER.info("Kine kill aura: fighting {} mob(s)", near.size());
        // Entries for mobs no longer around are dropped so the map only covers the current fight.
        dealt.keySet().removeIf(id -> near.stream().noneMatch(e -> e.getId() == id));

        float delay = p.getCurrentItemAttackStrengthDelay(), c = p.getAttackStrengthScale(0);
        // The game charges (ticks + 0.5) / delay; at full charge the count goes on from where it was.
        k = c < 1 ? Math.round(c * delay) : Math.max(k + 1, (int) Math.ceil(delay));
        List<Entity> bodies = near.stream().map(e -> body(mc.level, p, e)).toList();
        List<SwingPlan.Mob> mobs = new ArrayList<>();
        for (int i = 0; i < near.size(); i++) mobs.add(mob(p, near.get(i), bodies.get(i)));
        for (int i = 0; i < near.size(); i++) mobs.get(i).swept = swept(p, near, i);
        if (Settings.autoWeapon && (!was || k <= 1)) {
            // A weapon is chosen on engaging and right after a swing, when changing loses no charge.
            int at = nearest(p, near), slot = WeaponSelect.best(p, mobs.get(at), near.get(at), near.size());
            if (slot != Compat.selectedSlot(p.getInventory())) {
                Compat.setSelectedSlot(p.getInventory(), slot);
                Kine.LOGGER.info("Kine auto weapon: {} from hotbar slot {}", p.getMainHandItem(), slot);
                // After a switch the tick ends, so the first swing with the new weapon comes a
                // tick later.
                return;
            }
        }

        SwingPlan.Weapon w = AuraState.weapon(p);
        // A sweep needs the player all but still: under the walk speed by the last move before 1.21.2, else by his motion.
        double moved = Rules.SWEEP_BY_WALK_DIST ? Math.hypot(p.getX() - p.xOld, p.getZ() - p.zOld)
                : p.getDeltaMovement().horizontalDistance();
        boolean canSweep = p.onGround() && !p.isSprinting() && moved < p.getAttributeValue(Attributes.MOVEMENT_SPEED);
        boolean critOk = !p.onClimbable() && !p.isInWater() && !p.hasEffect(MobEffects.BLINDNESS) && !p.isPassenger()
                && !p.isSprinting();
        // A critical needs the player already falling, not on the ground, and none of the blocked
        // states above.
        boolean canCrit = p.fallDistance > 0 && !p.onGround() && critOk;
        // Up in his own jump and not yet falling, the player can strike a critical once a move takes him down: after
        // the moves up left (gravity 0.08, drag 0.98) and that one.
        int critIn = -1;
        if (jumped && critOk) {
            critIn = 1;
            // Example: vy 0.2 counts 2, then vy 0.1176 counts 3, then vy 0.0368 counts 4, then vy
            // turns negative, so critIn is 4.
            for (double vy = p.getDeltaMovement().y; vy > 0; vy = (vy - 0.08) * 0.98) critIn++;
        }
        SwingPlan.Swing s = SwingPlan.decide(w, k, canSweep, canCrit, critIn, mobs, AimControl.MAX_STEP);
        if (s.aim() >= 0) {
            Vec3 to = bodies.get(s.aim()).getBoundingBox().getCenter().subtract(p.getEyePosition());
            // Minecraft's yaw is atan2(-x, z) in degrees, and its pitch is negative when looking
            // up, hence the minus on the elevation angle.
            turn.step(p, (float) Math.toDegrees(Math.atan2(-to.x, to.z)),
                    (float) -Math.toDegrees(Math.atan2(to.y, to.horizontalDistance())));
        } else if (esc != null) {
            turn.step(p, esc.yaw(), p.getXRot());
        }
        if (s.hit() >= 0) {
            LivingEntity e = near.get(s.hit());
            float charge = SwingPlan.charge(k, w.delay());
            // The expected damage is stored before the attack, with a critical counted only when
            // the charge is above 0.9.
            dealt.put(e.getId(), SwingPlan.hitDamage(w, mobs.get(s.hit()).bonus, charge, canCrit && charge > 0.9f));
            mc.gameMode.attack(p, bodies.get(s.hit()));
            p.swing(InteractionHand.MAIN_HAND);
            // A swing empties the charge, so the count starts again from zero.
            k = 0;
        }
    }

    /**
     * Called on every idle tick: the turn and the damage record are dropped, and only the end of a
     * fight is logged.
     */
    private static void stop(boolean was) {
        if (was) Kine.LOGGER.info("Kine kill aura: stopped fighting");
        turn.reset();
        dealt.clear();
    }

    /** The planner's view of one mob, met by its body (see {@link #body}), from the player's eye and look this tick. */
    private static SwingPlan.Mob mob(LocalPlayer p, LivingEntity e, Entity body) {
        SwingPlan.Mob m = new SwingPlan.Mob(e.getHealth(), e.getArmorValue());
        m.toughness = e.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        m.bonus = AuraState.bonus(p.getMainHandItem(), e);
        // A hit is fresh once the hurt time of the last one is over; until then it only tops it up.
        m.freshIn = e.hurtTime;
        // The top-up rule only applies while the mob is still in hurt time; a mob with no record
        // counts as having taken 0.
        m.lastHurt = m.freshIn > 0 ? dealt.getOrDefault(e.getId(), 0.0) : 0;
        Vec3 eye = p.getEyePosition();
        AABB box = body.getBoundingBox();
        Vec3 to = box.getCenter().subtract(eye);
        // The floor keeps the horizontal distance positive, so a mob straight above or below gets
        // a half width of nearly 90 degrees.
        double horiz = Math.max(to.horizontalDistance(), 1e-3);
        m.yaw = Mth.wrapDegrees(Math.toDegrees(Math.atan2(-to.x, to.z)) - p.getYRot());
        m.halfWidth = Math.toDegrees(Math.atan2(body.getBbWidth() / 2, horiz));
        // The turn ticks are the degrees of yaw left outside the mob's half width divided by
        // MAX_STEP, rounded up; this is 0 when the crosshair already lies within that width.
        m.turnTicks = (int) Math.ceil(Math.max(0, Math.abs(m.yaw) - m.halfWidth) / AimControl.MAX_STEP);
        // In reach and under the crosshair, as the game's own attack needs.
        m.reachable = box.distanceToSqr(eye) <= REACH * REACH
                && box.clip(eye, eye.add(p.getViewVector(1).scale(REACH))).isPresent();
        // Contact: the bodies within touching distance, at the speed the gap closed over the last tick. A mob that
        // is not closing, even one already touching, never makes contact.
        double gap = horiz - (p.getBbWidth() + body.getBbWidth()) / 2 - CONTACT_MARGIN;
        double closing = Math.hypot(body.xOld - p.xOld, body.zOld - p.zOld)
                - Math.hypot(body.getX() - p.getX(), body.getZ() - p.getZ());
        // Example: a gap of 1.0 block closing at 0.25 per tick gives contact in 4 ticks; an
        // overlapping gap counts as 0, that is, contact now.
        m.contact = closing > 1e-3 ? Math.max(0, gap) / closing : Double.POSITIVE_INFINITY;
        return m;
    }

    /** What a swing at the mob meets: a dragon's part nearest the eye (the dragon's own box takes no hit), else the mob. */
    private static Entity body(ClientLevel level, LocalPlayer p, LivingEntity e) {
        if (!(e instanceof EnderDragon)) return e;
        Entity best = e;
        double bestD = Double.POSITIVE_INFINITY;
        for (EnderDragonPart part : Compat.dragonParts(level)) {
            double d = part.getBoundingBox().distanceToSqr(p.getEyePosition());
            // Only parts of this dragon are considered, and the nearest to the eye wins; with
            // none, the dragon itself is returned.
            if (part.parentMob == e && d < bestD) {
                bestD = d;
                best = part;
            }
        }
        return best;
    }

    /** The mobs a full sword swing at mob i also hits: within a block of it and three of the player. */
    private static int[] swept(LocalPlayer p, List<LivingEntity> near, int i) {
        // The area is the mob's box widened by 1 block sideways and 0.25 block up and down; the
        // squared distance below 9 means within 3 blocks of the player.
        AABB area = near.get(i).getBoundingBox().inflate(1, 0.25, 1);
        return IntStream.range(0, near.size())
                .filter(j -> j != i && near.get(j).getBoundingBox().intersects(area) && near.get(j).distanceToSqr(p) < 9)
                .toArray();
    }

    private static int nearest(LocalPlayer p, List<LivingEntity> near) {
        int best = 0;
        // Ties keep the earlier mob in the list.
        for (int i = 1; i < near.size(); i++) if (near.get(i).distanceToSqr(p) < near.get(best).distanceToSqr(p)) best = i;
        return best;
    }
}
