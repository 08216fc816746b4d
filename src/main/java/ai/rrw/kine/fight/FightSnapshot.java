/*
 * Turns the live client world into the model's FightWorld, and keeps what one look cannot see.
 * follow runs at every end tick and updates static state: per mob id the tick of its last attack,
 * its walking speed, when it was last seen and whether it was swinging; the projectiles seen last
 * tick; and the player's health and hurt window. take reads that state and the nearby entities to
 * build a new FightWorld, mobs, arrows, a BlockGrid that covers them all, the body and the aura,
 * then engage decides whether movement or dodging acts on it. The static state is cleared while
 * there is no player or level or combat movement is off.
 */
package ai.rrw.kine.fight;

import ai.rrw.kine.Settings;
import ai.rrw.kine.combat.AimControl;
import ai.rrw.kine.combat.AuraState;
import ai.rrw.kine.combat.SwingPlan;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Rules;
import ai.rrw.kine.mixin.CreeperAccessor;
import ai.rrw.kine.move.BlockGrid;
import ai.rrw.kine.move.Body;
import ai.rrw.kine.move.MoveState;
import ai.rrw.kine.move.WorldSnapshot;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.phys.Vec3;

/**
 * The live fight as the model sees it: the player, the mobs it knows and the projectiles flying
 * within {@link #RANGE}, the blocks around them all, and the kill aura, copied into a
 * {@link FightWorld} that the search reads on its own thread. {@link #follow} runs every tick and
 * keeps what one look cannot see: when each mob last attacked, how fast it walks, and the hit that
 * opened the player's hurt window.
 */
public final class FightSnapshot {
    /**
     * Only static members, so no instances.
     */
    private FightSnapshot() {}

    /** Mobs and projectiles this near the player (blocks) are in the fight. */
    static final double RANGE = 16;
    /** The blocks reach this far sideways around the player's feet, where the plans walk. */
    static final int AROUND = 6;

    /** The world with its blocks and the player's body; the modelled mobs in it; whether it engages;
        the hostile mobs near that the model does not know. */
    public record Shot(FightWorld world, BlockGrid grid, Body body, int mobs, boolean engage, int unsupported) {}

    /** The mobs the model knows, by entity type. */
    private static final Map<String, MobSim.Kind> KINDS = kinds(
            "MELEE zombie husk drowned zombie_villager vindicator wither_skeleton piglin_brute hoglin zoglin silverfish endermite",
            "LEAPER spider cave_spider", "BOW skeleton stray bogged", "CROSSBOW pillager", "WITCH witch",
            "SLIME slime magma_cube", "PHANTOM phantom", "EVOKER evoker", "VEX vex", "BREEZE breeze", "BLAZE blaze",
            "CREEPER creeper");
    /** Hostile types that leave the player alone until provoked. */
    private static final Set<String> NEUTRAL = Set.of("enderman", "zombified_piglin");
    /** The kinds that hit by touch, whose attack {@link #follow} times from their swing. */
    private static final Set<MobSim.Kind> MELEE = EnumSet.of(MobSim.Kind.MELEE, MobSim.Kind.LEAPER,
            MobSim.Kind.SLIME, MobSim.Kind.PHANTOM, MobSim.Kind.VEX, MobSim.Kind.BLAZE);

    /** Per mob id: {tick of its last attack, walking speed (NaN until seen walking), tick last seen, 1 if it was
        swinging then}. */
    private static final Map<Integer, double[]> TRACKS = new HashMap<>();
    /** The projectiles seen last tick: a new one tells that its shooter attacked. */
    private static Set<Integer> shots = new HashSet<>();
    /**
     * Counts follow calls; the tick stamps in TRACKS and the attack times take derives are in
     * these ticks.
     */
    private static long tick;
    /** The player's health and absorption last tick, the invulnerable time then, and the damage of
        the hits in the open hurt window. */
    private static double lastHp = Double.NaN, lastHurt;
    /**
     * The invulnerable time read at the last follow, which decides whether a new loss tops up the
     * open window.
     */
    private static int lastInvulnerable;

    /**
     * The first word of a row names the Kind and the rest are entity type paths; an unknown Kind
     * name makes valueOf throw when the class loads, and a path given twice keeps the later row.
     */
    private static Map<String, MobSim.Kind> kinds(String... rows) {
        Map<String, MobSim.Kind> m = new HashMap<>();
        for (String row : rows) {
            String[] w = row.split(" ");
            for (int i = 1; i < w.length; i++) m.put(w[i], MobSim.Kind.valueOf(w[0]));
        }
        return m;
    }

    /** Every end tick: attacks (a new projectile from a mob, a melee mob's swing), walking speeds, and the
        player's hurt window. */
    public static void follow(Minecraft mc) {
        // The counter advances even while off, so tick stamps only grow.
        tick++;
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || !CombatMovement.on()) {
            TRACKS.clear();
            shots.clear();
            lastHp = Double.NaN;
            return;
        }
        // Absorption counts as health, so losing it also opens a window.
        double hp = p.getHealth() + p.getAbsorptionAmount();
        // A loss opens a new hurt window, or tops up the one still open.
        boolean hurt = hp < lastHp;
        // From 20 to 16 with the last invulnerable time above 10 and 3 already taken, lastHurt
        // becomes 7; with the window closed it becomes 4. After a reset lastHp is NaN, so the
        // first tick never counts as hurt.
        if (hurt) lastHurt = (lastInvulnerable > 10 ? lastHurt : 0) + lastHp - hp;
        lastHp = hp;
        // Read after the comparison, so the next tick judges its loss by this tick's window.
        lastInvulnerable = Compat.invulnerableTime(p);
        Set<Integer> now = new HashSet<>();
        for (Entity e : near(mc, p)) {
            if (e instanceof Projectile pr) {
                now.add(e.getId());
                // A projectile whose id was not here last tick stamps its mob owner's attack at
                // this tick.
                if (!shots.contains(e.getId()) && pr.getOwner() instanceof Mob m) track(m.getId())[0] = tick;
            } else if (e instanceof LivingEntity l && kind(l) != null) {
                double[] t = track(l.getId());
                // The tick last seen keeps the track from being dropped below.
                t[2] = tick;
                // A mob knocked back moves faster than it walks, so its hurt ticks are left out.
                double step = Math.hypot(l.getX() - l.xOld, l.getZ() - l.zOld);
                // The first step is taken as the speed as it is; later ones blend in at 0.3, so
                // 0.2 and a step of 0.3 give 0.23.
                if (l.hurtTime == 0 && step > 0.01) t[1] = Double.isNaN(t[1]) ? step : t[1] * 0.7 + step * 0.3;
                // A melee mob attacks as its swing starts.
                boolean swing = Compat.swinging(l);
                // Only the tick the swing starts counts, since t[3] holds whether it was swinging
                // last tick.
                if (swing && t[3] == 0 && MELEE.contains(kind(l))) t[0] = tick;
                t[3] = swing ? 1 : 0;
            }
        }
        shots = now;
        // Tracks of mobs not seen for more than 100 ticks are dropped.
        TRACKS.values().removeIf(t -> tick - t[2] > 100);
    }

    private static double[] track(int id) {
        // A new track starts with an attack far in the past, speed unknown, seen now and not
        // swinging.
        return TRACKS.computeIfAbsent(id, k -> new double[]{-1e9, Double.NaN, tick, 0});
    }

    /** Whether a snapshot taken now engages. */
    public static boolean engages(Minecraft mc, LocalPlayer p) {
        // The whole snapshot is built just for its flag.
        Shot s = take(mc);
        return s != null && s.engage();
    }

    /** The fight now, a deep copy that nothing changes after; null without a player or world. */
    public static Shot take(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return null;
        FightWorld w = new FightWorld();
        w.difficulty = mc.level.getDifficulty().getId();
        // The aura has a weapon only while the kill aura setting is on; a null weapon means the
        // aura neither swings nor earns credit.
        SwingPlan.Weapon weapon = Settings.killAura ? AuraState.weapon(p) : null;
        List<MobSim> mobs = new ArrayList<>();
        List<ArrowSim> arrows = new ArrayList<>();
        int unsupported = 0;
        // The block box: where the plans walk, grown over every mob, and over every projectile with
        // room for its arc.
        double[] box = {p.getX() - AROUND, p.getY() - 2, p.getZ() - AROUND, p.getX() + AROUND, p.getY() + 3, p.getZ() + AROUND};
        for (Entity e : near(mc, p)) {
            if (e instanceof Projectile pr) {
                ArrowSim a = arrow(pr, p);
                if (a == null) continue;
                arrows.add(a);
                // A projectile's column reaches from 1 below to 3 above it, and one block each way
                // sideways.
                grow(box, a.x, a.y - 1, a.z, a.y + 3);
            } else if (e instanceof LivingEntity l && l.isAlive() && !l.isDeadOrDying()) {
                MobSim.Kind k = kind(l);
                if (k != null) {
                    MobSim m = mob(w, l, k, weapon, p);
                    mobs.add(m);
                    grow(box, m.x, m.y - 1, m.z, m.y + m.height + 1);
                } else if (l instanceof Enemy && !NEUTRAL.contains(type(l)) && l.distanceTo(p) <= CombatMovement.ENGAGE
                        // Gold armour on the player keeps piglins calm.
                        && !(type(l).equals("piglin") && Compat.piglinSafeArmor(p))) {
                    unsupported++;
                }
            }
        }
        // The grid holds every cell the box touches: x from 10.3 to 22.3 gives x0 10 and 13 cells.
        int x0 = Mth.floor(box[0]), y0 = Mth.floor(box[1]), z0 = Mth.floor(box[2]);
        BlockGrid grid = WorldSnapshot.blocks(mc.level, p, x0, y0, z0,
                Mth.floor(box[3]) - x0 + 1, Mth.floor(box[4]) - y0 + 1, Mth.floor(box[5]) - z0 + 1);
        Body body = WorldSnapshot.body(p);
        w.player = WorldSnapshot.state(p);
        w.health = p.getHealth();
        w.absorption = p.getAbsorptionAmount();
        w.maxHealth = p.getMaxHealth();
        w.armour = p.getArmorValue();
        w.toughness = p.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        // Each level of resistance takes a fifth off.
        MobEffectInstance r = p.getEffect(MobEffects.RESISTANCE);
        // Resistance II takes off 0.4, leaving 0.6, and level 5 or more leaves 0.
        w.resistance = r == null ? 1 : Math.max(0, 1 - 0.2 * (r.getAmplifier() + 1));
        w.invulnerable = Compat.invulnerableTime(p);
        // The same test as follow's, so the window's damage is carried only while it is still
        // open.
        w.lastHurt = w.invulnerable > 10 ? lastHurt : 0;
        w.mobs = mobs.toArray(new MobSim[0]);
        w.arrows = arrows.toArray(new ArrowSim[0]);
        w.aura = aura(p, weapon);
        // engage judges the world just built, so it sees the same mobs and arrows as the search.
        return new Shot(w, grid, body, mobs.size(), engage(w, grid, body), unsupported);
    }

    /**
     * Combat movement engages a modelled mob within {@link CombatMovement#ENGAGE}; projectile dodge,
     * a projectile that would hit the player standing where he is within {@link FightModel#LOOK} ticks.
     */
    static boolean engage(FightWorld w, BlockGrid grid, Body body) {
        MoveState s = w.player;
        // Mobs engage only with combat movement on, measured in three dimensions from the feet to
        // the mob's position.
        if (Settings.combatMovement) {
            for (MobSim m : w.mobs) {
                double dx = m.x - s.x, dy = m.y - s.y, dz = m.z - s.z;
                if (Math.sqrt(dx * dx + dy * dy + dz * dz) <= CombatMovement.ENGAGE) return true;
            }
        }
        if (!Settings.projectileDodge) return false;
        double hw = body.width / 2;
        // The player's box from the body's width and height, standing at the snapshot's position.
        double[] pb = {s.x - hw, s.y, s.z - hw, s.x + hw, s.y + body.height, s.z + hw};
        for (ArrowSim a : w.arrows) {
            // Each arrow flies on a copy, so the world's arrows stay at their start for the
            // search.
            ArrowSim f = a.copy();
            for (int i = 0; i < FightModel.LOOK && f.alive; i++) if (f.tick(pb, grid) >= 0) return true;
        }
        return false;
    }

    /** The aura as the kill aura would fight this tick: its weapon and charge only while it is on. */
    private static AuraSim aura(LocalPlayer p, SwingPlan.Weapon weapon) {
        AuraSim a = new AuraSim();
        // Both the sent and the camera yaw start at the player's current yaw.
        a.sentYaw = a.viewYaw = Mth.wrapDegrees(p.getYRot());
        a.turn = AimControl.MAX_STEP;
        a.weapon = weapon;
        if (weapon != null) {
            // Charge ticks as the kill aura counts them.
            float c = p.getAttackStrengthScale(0);
            // Strength 0.5 with a delay of 12.5 gives round(6.25) = 6 ticks; full strength gives
            // ceil(12.5) = 13, so a full charge reads as at least the delay.
            a.k = c < 1 ? Math.round(c * weapon.delay()) : (int) Math.ceil(weapon.delay());
        }
        return a;
    }

    private static MobSim mob(FightWorld w, LivingEntity e, MobSim.Kind k, SwingPlan.Weapon weapon, LocalPlayer p) {
        MobSim m = new MobSim(k);
        m.id = e.getId();
        // The model starts where the server has the mob; the client may still be easing toward it.
        Vec3 at = Compat.interpolationTarget(e);
        m.x = at.x; m.y = at.y; m.z = at.z;
        m.seen(e.getX(), e.getY(), e.getZ());
        // The velocity is the client's last tick of movement.
        m.vx = e.getX() - e.xOld; m.vy = e.getY() - e.yOld; m.vz = e.getZ() - e.zOld;
        m.width = e.getBbWidth(); m.height = e.getBbHeight(); m.eyeHeight = e.getEyeHeight();
        m.health = e.getHealth();
        m.armour = e.getArmorValue();
        m.toughness = e.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        // The world scales projectiles and blasts by the difficulty but takes melee damage as given.
        m.attackDamage = w.scale(e.getAttributeValue(Attributes.ATTACK_DAMAGE));
        // The mob's hurt time stands for the ticks left in its window, so 0 means a hit lands in
        // full.
        m.freshIn = e.hurtTime;
        if (weapon != null) {
            m.bonus = AuraState.bonus(p.getMainHandItem(), e);
            // In its hurt window a mob is taken to have had a full hit, so only more than that counts.
            if (m.freshIn > 0) m.lastHurt = SwingPlan.hitDamage(weapon, m.bonus, 1f, false);
        }
        double[] t = TRACKS.get(m.id);
        if (t != null) {
            if (!Double.isNaN(t[1])) m.speed = t[1];
            // The far past start of a new track is capped at 1000 ticks, which keeps the cast to
            // int in range.
            m.attackTime = (int) Math.min(tick - t[0], 1000);
            m.attackCooldown = Math.max(0, m.delay - m.attackTime);
        }
        // Set only while the mob is using an item, such as drawing a bow.
        if (e.isUsingItem()) m.drawTicks = e.getTicksUsingItem();
        switch (k) {
            case CROSSBOW -> {
                ChargedProjectiles c = Compat.component(e.getMainHandItem(), DataComponents.CHARGED_PROJECTILES);
                // 2 with a crossbow loaded, 1 while charging it, 0 otherwise.
                m.xbow = c != null && !c.isEmpty() ? 2 : e.isUsingItem() ? 1 : 0;
            }
            case CREEPER -> {
                Creeper c = (Creeper) e;
                // A powered creeper blasts with radius 6, any other with 3.
                m.blastRadius = Compat.creeperPowered(c) ? 6 : 3;
                // A creeper already swelling blows that much sooner.
                m.swell = ((CreeperAccessor) c).kine$swell();
                m.swellDir = c.getSwellDir();
            }
            // A slime hurts by touch only above size 1, while a magma cube always does.
            case SLIME -> m.touchDamage = Compat.slimeSize(e) > 1 || type(e).equals("magma_cube");
            // A blaze's hit also carries the fire's extra cost.
            case BLAZE -> m.hitExtra = FightWorld.FIRE_EXTRA;
            default -> {}
        }
        return m;
    }

    /** A projectile the model flies, or null: the player's own, one at rest, or a kind it does not know. */
    private static ArrowSim arrow(Projectile e, LocalPlayer p) {
        Vec3 v = e.getDeltaMovement();
        // The player's own shots and ones slower than 0.01 blocks per tick are left out.
        if (e.getOwner() == p || v.lengthSqr() < 1e-4) return null;
        ArrowSim a = new ArrowSim();
        // A thrown potion is matched by what it is before its type name, and each known type sets
        // its flight and damage; any other type gives null.
        switch (Compat.thrownPotion(e) != null ? "potion" : type(e)) {
            case "arrow", "spectral_arrow" -> {}
            // Whatever it holds, a thrown potion is taken for the harming splash a witch throws most.
            case "potion" -> { a.gravityFirst = !Rules.PROJECTILES_MOVE_FIRST; a.splash = true; a.splashDamage = 6; }
            case "trident" -> a.fixed = 8;
            case "small_fireball" -> { a.gravity = 0; a.drag = 1; a.accel = 0.1; a.fixed = 5; a.extra = FightWorld.FIRE_EXTRA; }
            case "breeze_wind_charge" -> { a.gravity = 0; a.drag = 1; a.gravityFirst = true; a.fixed = 1; a.burst = 3; }
            default -> { return null; }
        }
        a.id = e.getId();
        // The age is the entity's tick count.
        a.age = e.tickCount;
        a.x = e.getX(); a.y = e.getY(); a.z = e.getZ();
        a.vx = v.x; a.vy = v.y; a.vz = v.z;
        // Only what a mob fired takes the difficulty's scale.
        a.scales = e.getOwner() instanceof Mob;
        return a;
    }

    private static MobSim.Kind kind(LivingEntity e) {
        String t = type(e);
        // A drowned holding a trident is modelled as a thrower, not as melee.
        if (t.equals("drowned") && e.getMainHandItem().is(Items.TRIDENT)) return MobSim.Kind.TRIDENT;
        return KINDS.get(t);
    }

    private static String type(Entity e) {
        // The registry path without its namespace, as the tables above use it.
        return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
    }

    private static List<Entity> near(Minecraft mc, LocalPlayer p) {
        // The search area is the player's box grown by RANGE, so mobs near its corners can be more
        // than RANGE away.
        return mc.level.getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(RANGE), e -> e != p);
    }

    /**
     * Widens the box by one block sideways around the point, and vertically to cover y0 through
     * y1.
     */
    private static void grow(double[] b, double x, double y0, double z, double y1) {
        b[0] = Math.min(b[0], x - 1); b[1] = Math.min(b[1], y0); b[2] = Math.min(b[2], z - 1);
        b[3] = Math.max(b[3], x + 1); b[4] = Math.max(b[4], y1); b[5] = Math.max(b[5], z + 1);
    }
}
