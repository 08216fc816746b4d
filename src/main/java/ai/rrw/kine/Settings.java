/*
 * Holds every client option as an integer row in a table kept in registration order, and copies
 * each row into a public static field that the rest of the mod reads. Rows are created during
 * class initialisation by four factory helpers (toggle, mode, choice, level), and a later static
 * block runs apply() so the fields hold defaults before load() is ever called. apply() masks each
 * row through the master switch and its section switch, so turning either off writes zero into the
 * fields while the stored row values stay intact. load() and save() translate rows to and from
 * kine.json by each row's config key, with migrations for older boolean forms.
 */
package ai.rrw.kine;

import ai.rrw.kine.autoflight.Takeoff;
import ai.rrw.kine.compat.Compat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Settings + persistence to kine.json in the config directory.
 *
 * The TABLE below holds one entry per option giving its config key, section,
 * default, labels and the live field it writes. Applying the master and
 * section switches, loading and saving are all driven by iterating TABLE.
 *
 * The per-feature fields (fullbright, autopilot, …) are public statics and
 * are written only through TABLE's setters.
 */
public final class Settings {

    private Settings() {}

    /** Settings sections, each with its own on/off switch. */
    public enum Section {
        /**
         * The constant names feed sectionKey(), so renaming one changes the saved switch key; for
         * example HUD is stored as sectionHud.
         */
        HUD("Heads-up display"),
        VISIBILITY("Visibility"),
        FLIGHT("Elytra flight"),
        WALK("Walking"),
        SAFETY("Safety"),
        COMBAT("Combat");

        public final String title;

        Section(String title) {
            this.title = title;
        }
    }

    // Per-feature live values, filled in by apply().
    public static boolean displayMobHealths;
    public static boolean displayMobNames;
    public static boolean displayMiningProgress;
    // HUD display modes.
    public enum Show {
        /**
         * Declaration order matters: rows store the ordinal, MODES lists labels in the same order,
         * and apply() writes 0 to mean off, so OFF must stay at ordinal 0.
         */
        OFF("OFF", "off"),
        FLIGHT("IN FLIGHT", "flight"),
        ELYTRA("ELYTRA ONLY", "elytra"),
        ALWAYS("ALWAYS", "always");

        public final String label;
        final String key;

        Show(String label, String key) {
            this.label = label;
            this.key = key;
        }
    }

    /** Whether an element with the given display mode is currently visible. */
    public static boolean shows(Show s) {
        // OFF is never visible. ELYTRA needs only gliding or a glider in the chest slot, so it can
        // show on the ground; FLIGHT needs gliding or an active takeoff, with no check on what is
        // worn.
        return s == Show.ALWAYS
                || (s == Show.ELYTRA && wearingElytra())
                || (s == Show.FLIGHT && inFlight());
    }

    public static boolean inFlight() {
        // Returns false when there is no local player; otherwise either gliding or an active
        // Takeoff counts as flight.
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && (p.isFallFlying()
                || Takeoff.active());
    }

    /** Elytra in use: gliding, or a glider worn in the chest slot. */
    public static boolean wearingElytra() {
        // False with no player; whether the chest item counts as a glider is decided entirely by
        // Compat.isGlider.
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && (p.isFallFlying()
                || Compat.isGlider(
                        p.getItemBySlot(EquipmentSlot.CHEST)));
    }

    /**
     * Show-typed fields receive Show.values()[value] from their mode row, so they hold Show.OFF
     * rather than null whenever apply() masks them.
     */
    public static Show displaySpeed;
    public static Show displayGroundSpeed;
    public static boolean fullbright;
    public static boolean freecam;
    public static boolean noWaterFog;
    public static boolean noLavaFog;
    public static boolean noPowderSnowFog;
    public static boolean noNetherFog;
    public static boolean noRainFog;
    public static boolean noBossFog;
    public static boolean noDistanceFog;
    public static boolean noDarkness;
    public static boolean noBlindness;
    public static boolean noFireOverlay;
    public static boolean noUnderwaterOverlay;
    public static boolean noPumpkinOverlay;
    public static boolean noFrostOverlay;
    public static boolean noPortalOverlay;

    // Flight HUD (mode-driven).
    public static Show displayHeadingArc;
    public static Show displayAltitude;
    public static Show displayHeightAboveGround;
    public static Show displayNavReadouts;
    public static Show displayFlightDirectors;
    public static Show displayFlightPathVector;
    public static Show displayFlightProfile;
    public static Show displayRangeEndurance;
    public static Show displayFireworkFuel;

    // Flight features.
    public static boolean autopilot;
    /** Autopilot sub-modules. */
    public static boolean takeoff;
    public static boolean landing;
    public static boolean navigation;
    public static boolean terrainAvoidance;
    public static boolean collisionAvoidance;
    public static boolean elytraDuraFailsafe;
    public static boolean fallPrevention;
    public static boolean waterBucketClutch;

    // Safety.
    public static boolean autoTotem;
    public static boolean autoEat;
    public static boolean afkDamageProtection;

    // Combat.
    public static boolean projectileReticle;
    public static boolean projectileGlow;
    public static boolean thinOutlines;
    public static Show flightRibbon;
    public static boolean projectileDodge;

    public static boolean autoAim;
    public static boolean autoWeapon;
    public static boolean killAura;
    /** Bow aura mode: OFF / HELD ONLY / ON. */
    public static final int BOW_OFF = 0, BOW_HELD = 1, BOW_ON = 2;
    /**
     * Index into the bowAura choice labels OFF, HELD ONLY, ON; the BOW_* constants must keep that
     * order.
     */
    public static int bowAuraMode;
    /** Bow aura range. Default 48, clamped 8..128. */
    public static int bowAuraRange;
    /**
     * BOW_RANGE_MAX is also the row's max, so set() clamps the stored value to 0..128, while the
     * row's setter lifts anything below BOW_RANGE_MIN to 8 when writing the field.
     */
    public static final int BOW_RANGE_MIN = 8, BOW_RANGE_MAX = 128;
    /**
     * Derived by the bowAura row: true for both HELD ONLY and ON.
     */
    public static boolean bowAura;
    public static boolean combatMovement;
    /** Combat movement bias, 0..100. */
    public static int combatBias;
    /**
     * Filled by the collisionAvoidanceCooldown row, range 0..100, default 10.
     */
    public static int collisionCooldown;
    /**
     * These are indexes into the walkGait choice, so they must follow the order of its labels and
     * keys; parkourAllowed() relies on SPRINT_JUMP and HOPS being the two highest.
     */
    public static final int GAIT_WALK = 0, GAIT_SPRINT = 1, GAIT_SPRINT_JUMP = 2, GAIT_HOPS = 3;
    public static boolean walkPathfinder;
    /** Render the computed route while walking. */
    public static boolean walkPathDisplay;
    public static boolean walkSearchDisplay;
    public static boolean walkSearchDetailed;
    public static boolean walkLayer2;
    public static boolean walkLayer2Display;
    /** Mirrors the ELYTRA HOPS gait. */
    public static boolean walkElytraHops;
    public static boolean walkReadouts;
    /** Forced off unless the gait allows it (see parkourAllowed). */
    public static boolean walkParkour;
    public static boolean walkDirect;
    public static boolean walkFreeJumps;
    public static boolean walkLoose;
    public static boolean walkOpenDoors;
    public static boolean walkCameraLock;
    public static boolean walkBreak;
    public static boolean walkBreakAutoTool;
    public static int walkGait;
    /**
     * Walk levels run from 0 to their row max: margin 0..50, fall damage, harmful blocks and
     * minimum health each 0..20.
     */
    public static int walkMargin;
    public static int walkFallDamage;
    public static int walkHarmfulBlocks;
    public static int walkMinHealth;

    /** Master toggle. When off, every feature reads as off regardless of its
     *  stored value; the stored values reapply when it's enabled again. */
    private static boolean enabled = true;

    /** Per-section enable states (independent of the master toggle). Saved. */
    private static final Map<Section, Boolean> SECTION_ON = new EnumMap<>(Section.class);
    static {
        // Every section starts on; sectionOn() and apply() unbox the stored Boolean, so every
        // Section must keep an entry here.
        for (Section s : Section.values()) SECTION_ON.put(s, true);
    }

    public static boolean enabled() { return enabled; }

    public static boolean sectionOn(Section s) { return SECTION_ON.get(s); }

    /**
     * Reapplies and persists at once, so each flip of the master switch costs one file write; no
     * row value is touched.
     */
    public static void setEnabled(boolean on) {
        enabled = on;
        apply();
        save();
    }

    /**
     * Only rows filed under s change their effective value, though apply() rewrites every field.
     */
    public static void setSectionOn(Section s, boolean on) {
        SECTION_ON.put(s, on);
        apply();
        save();
    }

    private static String sectionKey(Section s) {
        // Keeps the first letter and lower-cases the rest, so VISIBILITY becomes sectionVisibility
        // and HUD becomes sectionHud.
        return "section" + s.name().charAt(0) + s.name().substring(1).toLowerCase();
    }

    // ---- The table ----

    /** One setting: a config key, the section it files under, the live value
     *  field, the default, and how to display it. */
    public static final class Option {
        /**
         * key is also the JSON property name in kine.json; two rows with the same key would read
         * and write the same property.
         */
        public final String key;
        public final Section section;
        /** ON/OFF labels (toggles), mode labels, choice labels, or null for a
         *  numeric level. */
        private final String[] labels;
        /** Config keys for a choice's values. Null for non-choices. */
        private String[] keys = null;
        private final int max;          // toggle: 1 (OFF/ON); mode: 3; level: N; choice: labels.length - 1
        private final int defaultValue;
        /**
         * Setter that pushes an int into the live static field; apply() calls it and passes 0
         * instead of value when the row is masked.
         */
        private final Consumer<Integer> field;
        /**
         * The stored, unmasked value, kept within 0..max by set() and cycle(); this is what save()
         * writes and label() shows.
         */
        private int value;

        Option(String key, Section s, String[] labels, int def,
               Consumer<Integer> field) {
            // The short form derives max from the label count: ON_OFF gives 1, MODES gives 3, the
            // three bow aura labels give 2.
            this(key, s, labels, labels.length - 1, def, field);
        }
        Option(String key, Section s, String[] labels, int max, int def,
               Consumer<Integer> field) {
            this.key = key; this.section = s; this.labels = labels;
            this.max = max; this.defaultValue = def; this.field = field; this.value = def;
        }

        public int value() { return value; }
        public String label() {
            // Levels have no labels and show their number; other kinds index their label array by
            // value, which is why value must stay within 0..max.
            return labels == null ? String.valueOf(value) : labels[value];
        }
        /**
         * Identity comparison: only rows built by mode() share the MODES array, so a choice whose
         * labels happened to match would still not count as a mode.
         */
        public boolean isMode() { return labels == MODES; }
        /**
         * Level rows are the only ones built with null labels.
         */
        public boolean isLevel() { return labels == null; }
        /**
         * Only choice() assigns keys; load() and save() test isLevel, then isChoice, then isMode,
         * and treat anything left as a toggle.
         */
        public boolean isChoice() { return keys != null; }
        public int max() { return max; }

        /**
         * Steps forward and wraps: a mode at ALWAYS (3) goes to (3 + 1) % 4 = 0, OFF, and a level
         * with max 100 walks through all 101 values one at a time. Each step reapplies and saves.
         */
        public void cycle() {
            value = (value + 1) % (max + 1);
            apply();
            save();
        }
        /**
         * Clamps through set() before applying and saving, so setLevel(200) on the bow aura range
         * stores 128 and setLevel(-5) stores 0.
         */
        public void setLevel(int v) {
            set(v);
            apply();
            save();
        }
        /** Clamped raw set. */
        void set(int v) { value = Math.max(0, Math.min(max, v)); }
    }

    /**
     * Index 0 is OFF, matching the 0 that toggle() stores for false and that apply() writes when
     * masked.
     */
    private static final String[] ON_OFF = {"OFF", "ON"};
    /**
     * Built from the Show labels in ordinal order, so MODES[i] labels Show.values()[i]; it must be
     * initialised before any mode() row, because rows keep this reference and isMode() compares
     * against it.
     */
    private static final String[] MODES = {Show.OFF.label, Show.FLIGHT.label,
            Show.ELYTRA.label, Show.ALWAYS.label};

    /**
     * Must be declared above the row constants: each factory appends to it during class
     * initialisation, and rows appear in ALL in declaration order.
     */
    private static final List<Option> TABLE = new ArrayList<>();
    /** Every setting, in registration order. */
    public static final List<Option> ALL = Collections.unmodifiableList(TABLE);

    private static Option toggle(String key, Section s, boolean def,
                                 Consumer<Boolean> field) {
        // Stores true as 1 and false as 0; the setter maps any nonzero value back to true.
        Option o = new Option(key, s, ON_OFF, def ? 1 : 0, v -> field.accept(v != 0));
        TABLE.add(o);
        return o;
    }
    private static Option mode(String key, Section s, Show def,
                               Consumer<Show> field) {
        // Stores the default's ordinal and converts back with Show.values()[v], so the setter
        // depends on v being 0..3.
        Option o = new Option(key, s, MODES, def.ordinal(), v -> field.accept(Show.values()[v]));
        TABLE.add(o);
        return o;
    }
    private static Option choice(String key, Section s, String[] labels, String[] keys, int def,
                                 Consumer<Integer> field) {
        // keys is assigned after construction and must line up index for index with labels, since
        // save() writes keys[value] and load() matches strings against it.
        Option o = new Option(key, s, labels, def, field);
        o.keys = keys;
        TABLE.add(o);
        return o;
    }
    private static Option level(String key, Section s, int def, int max,
                                Consumer<Integer> field) {
        // Null labels plus an explicit max make a plain 0..max integer that displays as its
        // number.
        Option o = new Option(key, s, null, max, def, field);
        TABLE.add(o);
        return o;
    }

    /**
     * Short aliases keep the rows below compact; they must sit above those rows, because static
     * fields initialise in textual order and would still be null otherwise.
     */
    private static final Section HUD = Section.HUD;
    private static final Section VISIBILITY = Section.VISIBILITY;
    private static final Section FLIGHT = Section.FLIGHT;
    private static final Section WALK = Section.WALK;
    private static final Section SAFETY = Section.SAFETY;
    private static final Section COMBAT = Section.COMBAT;
    private static final Show ELYTRA = Show.ELYTRA;

    /**
     * Each row's section decides which switch masks it; the default given here is what
     * resetDefaults() restores.
     */
    public static final Option DISPLAY_MOB_HEALTHS = toggle("displayMobHealths", HUD, true, v -> displayMobHealths = v);
    public static final Option DISPLAY_MOB_NAMES = toggle("displayMobNames", HUD, false, v -> displayMobNames = v);
    public static final Option DISPLAY_MINING_PROGRESS = toggle("displayMiningProgress", HUD, true, v -> displayMiningProgress = v);
    public static final Option DISPLAY_SPEED = mode("displaySpeed", HUD, Show.FLIGHT, v -> displaySpeed = v);
    public static final Option DISPLAY_GROUND_SPEED = mode("displayGroundSpeed", HUD, Show.FLIGHT, v -> displayGroundSpeed = v);
    public static final Option FULLBRIGHT = toggle("fullbright", VISIBILITY, false, v -> fullbright = v);
    public static final Option FREECAM = toggle("freecam", VISIBILITY, false, v -> freecam = v);
    public static final Option NO_WATER_FOG = toggle("noWaterFog", VISIBILITY, false, v -> noWaterFog = v);
    public static final Option NO_LAVA_FOG = toggle("noLavaFog", VISIBILITY, false, v -> noLavaFog = v);
    public static final Option NO_POWDER_SNOW_FOG = toggle("noPowderSnowFog", VISIBILITY, false, v -> noPowderSnowFog = v);
    public static final Option NO_NETHER_FOG = toggle("noNetherFog", VISIBILITY, false, v -> noNetherFog = v);
    public static final Option NO_RAIN_FOG = toggle("noRainFog", VISIBILITY, false, v -> noRainFog = v);
    public static final Option NO_BOSS_FOG = toggle("noBossFog", VISIBILITY, false, v -> noBossFog = v);
    public static final Option NO_DISTANCE_FOG = toggle("noDistanceFog", VISIBILITY, false, v -> noDistanceFog = v);
    public static final Option NO_DARKNESS = toggle("noDarkness", VISIBILITY, false, v -> noDarkness = v);
    public static final Option NO_BLINDNESS = toggle("noBlindness", VISIBILITY, false, v -> noBlindness = v);
    public static final Option NO_FIRE_OVERLAY = toggle("noFireOverlay", VISIBILITY, false, v -> noFireOverlay = v);
    public static final Option NO_UNDERWATER_OVERLAY = toggle("noUnderwaterOverlay", VISIBILITY, false, v -> noUnderwaterOverlay = v);
    public static final Option NO_PUMPKIN_OVERLAY = toggle("noPumpkinOverlay", VISIBILITY, false, v -> noPumpkinOverlay = v);
    public static final Option NO_FROST_OVERLAY = toggle("noFrostOverlay", VISIBILITY, false, v -> noFrostOverlay = v);
    public static final Option NO_PORTAL_OVERLAY = toggle("noPortalOverlay", VISIBILITY, false, v -> noPortalOverlay = v);
    /**
     * The first FLIGHT is the Section alias; Show.FLIGHT is the display mode that most rows in
     * this section default to.
     */
    public static final Option DISPLAY_HEADING_ARC = mode("displayHeadingArc", FLIGHT, Show.FLIGHT, v -> displayHeadingArc = v);
    public static final Option DISPLAY_ALTITUDE = mode("displayAltitude", FLIGHT, Show.FLIGHT, v -> displayAltitude = v);
    public static final Option DISPLAY_HEIGHT_ABOVE_GROUND = mode("displayHeightAboveGround", FLIGHT, Show.FLIGHT, v -> displayHeightAboveGround = v);
    public static final Option DISPLAY_NAV_READOUTS = mode("displayNavReadouts", FLIGHT, Show.FLIGHT, v -> displayNavReadouts = v);
    public static final Option DISPLAY_FLIGHT_DIRECTORS = mode("displayFlightDirectors", FLIGHT, Show.FLIGHT, v -> displayFlightDirectors = v);
    public static final Option DISPLAY_FLIGHT_PATH_VECTOR = mode("displayFlightPathVector", FLIGHT, Show.OFF, v -> displayFlightPathVector = v);
    public static final Option DISPLAY_FLIGHT_PROFILE = mode("displayFlightProfile", FLIGHT, Show.FLIGHT, v -> displayFlightProfile = v);
    /**
     * These two default to ELYTRA, so they show whenever a glider is worn, even on the ground.
     */
    public static final Option DISPLAY_RANGE_ENDURANCE = mode("displayRangeEndurance", FLIGHT, ELYTRA, v -> displayRangeEndurance = v);
    public static final Option DISPLAY_FIREWORK_FUEL = mode("displayFireworkFuel", FLIGHT, ELYTRA, v -> displayFireworkFuel = v);
    /**
     * The saved key is "flightRibbon"; renaming it would orphan existing
     * settings.
     */
    public static final Option FLIGHT_RIBBON = mode("flightRibbon", FLIGHT, Show.FLIGHT, v -> flightRibbon = v);
    public static final Option AUTOPILOT = toggle("autopilot", FLIGHT, true, v -> autopilot = v);
    public static final Option TAKEOFF = toggle("takeoff", FLIGHT, true, v -> takeoff = v);
    public static final Option LANDING = toggle("landing", FLIGHT, true, v -> landing = v);
    public static final Option NAVIGATION = toggle("navigation", FLIGHT, true, v -> navigation = v);
    public static final Option TERRAIN_AVOIDANCE = toggle("terrainAvoidance", FLIGHT, true, v -> terrainAvoidance = v);
    public static final Option COLLISION_AVOIDANCE = toggle("collisionAvoidance", FLIGHT, true, v -> collisionAvoidance = v);
    /**
     * Level rows are saved as plain numbers; this one defaults to 10 within 0..100.
     */
    public static final Option COLLISION_COOLDOWN = level("collisionAvoidanceCooldown", FLIGHT, 10, 100, v -> collisionCooldown = v);

    public static final Option WALK_PATHFINDER = toggle("walkPathfinder", WALK, true, v -> walkPathfinder = v);
    public static final Option WALK_PATH_DISPLAY = toggle("walkPathDisplay", WALK, true, v -> walkPathDisplay = v);
    public static final Option WALK_SEARCH_DISPLAY = toggle("walkSearchDisplay", WALK, false, v -> walkSearchDisplay = v);
    public static final Option WALK_SEARCH_DETAILED = toggle("walkSearchDetailed", WALK, false, v -> walkSearchDetailed = v);
    public static final Option WALK_MARGIN = level("walkSafetyMargin", WALK, 20, 50, v -> walkMargin = v);
    public static final Option WALK_LAYER2 = toggle("walkLayer2", WALK, true, v -> walkLayer2 = v);
    public static final Option WALK_LAYER2_DISPLAY = toggle("walkLayer2Display", WALK, true, v -> walkLayer2Display = v);
    /**
     * Default SPRINT-JUMP (2). The setter also derives walkElytraHops, so that flag follows the
     * gait and has no row of its own; when masked the gait reads 0, WALK.
     */
    public static final Option WALK_GAIT = choice("walkGait", WALK,
            new String[]{"WALK", "SPRINT", "SPRINT-JUMP", "ELYTRA HOPS"},
            new String[]{"walk", "sprint", "sprintJump", "elytraHops"}, GAIT_SPRINT_JUMP,
            v -> { walkGait = v; walkElytraHops = (v == GAIT_HOPS); });
    /**
     * The stored row can stay ON while apply() forces the field off; with gait WALK (0),
     * parkourAllowed() is false.
     */
    public static final Option WALK_PARKOUR = toggle("walkParkour", WALK, false, v -> walkParkour = v);
    public static final Option WALK_DIRECT = toggle("walkDirect", WALK, true, v -> walkDirect = v);
    public static final Option WALK_FREE_JUMPS = toggle("walkFreeJumps", WALK, true, v -> walkFreeJumps = v);
    public static final Option WALK_LOOSE = toggle("walkLoose", WALK, true, v -> walkLoose = v);
    public static final Option WALK_OPEN_DOORS = toggle("walkOpenDoors", WALK, true, v -> walkOpenDoors = v);
    public static final Option WALK_BREAK = toggle("walkBreak", WALK, false, v -> walkBreak = v);
    public static final Option WALK_BREAK_AUTO_TOOL = toggle("walkBreakAutoTool", WALK, true, v -> walkBreakAutoTool = v);
    public static final Option WALK_FALL_DAMAGE = level("walkFallDamage", WALK, 6, 20, v -> walkFallDamage = v);
    public static final Option WALK_HARMFUL_BLOCKS = level("walkHarmfulBlocks", WALK, 6, 20, v -> walkHarmfulBlocks = v);
    public static final Option WALK_MIN_HEALTH = level("walkMinHealth", WALK, 8, 20, v -> walkMinHealth = v);
    public static final Option WALK_READOUTS = toggle("walkReadouts", WALK, true, v -> walkReadouts = v);
    public static final Option WALK_CAMERA_LOCK = toggle("walkCameraLock", WALK, false, v -> walkCameraLock = v);
    public static final Option ELYTRA_DURA_FAILSAFE = toggle("elytraDuraFailsafe", SAFETY, true, v -> elytraDuraFailsafe = v);
    public static final Option FALL_PREVENTION = toggle("fallPrevention", SAFETY, true, v -> fallPrevention = v);
    public static final Option WATER_BUCKET_CLUTCH = toggle("waterBucketClutch", SAFETY, true, v -> waterBucketClutch = v);
    public static final Option AUTO_TOTEM = toggle("autoTotem", SAFETY, false, v -> autoTotem = v);
    public static final Option AUTO_EAT = toggle("autoEat", SAFETY, false, v -> autoEat = v);
    public static final Option AFK_DAMAGE_PROTECTION = toggle("afkDamageProtection", SAFETY, true, v -> afkDamageProtection = v);
    public static final Option PROJECTILE_RETICLE = toggle("projectileReticle", COMBAT, true, v -> projectileReticle = v);
    public static final Option PROJECTILE_GLOW = toggle("projectileGlow", COMBAT, true, v -> projectileGlow = v);
    public static final Option THIN_OUTLINES = toggle("thinOutlines", COMBAT, true, v -> thinOutlines = v);
    public static final Option PROJECTILE_DODGE = toggle("projectileDodge", COMBAT, false, v -> projectileDodge = v);
    public static final Option AUTO_WEAPON = toggle("autoWeapon", COMBAT, false, v -> autoWeapon = v);
    public static final Option AUTO_AIM = toggle("autoAim", COMBAT, false, v -> autoAim = v);
    public static final Option KILL_AURA = toggle("killAura", COMBAT, false, v -> killAura = v);
    /**
     * A choice rather than a toggle, so an old boolean in the file maps true to ON (2) and false
     * to OFF (0).
     */
    public static final Option BOW_AURA = choice("bowAura", COMBAT,
            new String[]{"OFF", "HELD ONLY", "ON"}, new String[]{"off", "held", "on"}, BOW_OFF,
            v -> { bowAuraMode = v; bowAura = (v != BOW_OFF); });
    /**
     * Stored 0..128 but the field never drops below 8: a stored 5, or a masked 0, both reach the
     * field as 8.
     */
    public static final Option BOW_AURA_RANGE = level("bowAuraRange", COMBAT, 48, BOW_RANGE_MAX,
            v -> bowAuraRange = Math.max(BOW_RANGE_MIN, v));
    public static final Option COMBAT_MOVEMENT = toggle("combatMovement", COMBAT, false, v -> combatMovement = v);
    /**
     * Defaults to 0 within 0..100.
     */
    public static final Option COMBAT_BIAS = level("combatMovementBias", COMBAT, 0, 100, v -> combatBias = v);

    /** Navigation arrival behaviour, persisted as a raw string. */
    public static String navArrival = "holdTillDay";

    // Seed the live feature fields from the defaults.
    static {
        // Must run after every row above is registered, or those fields would keep Java defaults
        // (false, null, 0); it does not touch the file.
        apply();
    }

    /** Reflect every row's stored value into the live feature fields (the
     *  master toggle or a section switched off reads as off). Parkour is
     *  forced off when the gait doesn't allow it. */
    public static void apply() {
        for (Option o : ALL) {
            // A masked row receives 0, which each setter turns into its off state: false,
            // Show.OFF, choice index 0, or level 0.
            o.field.accept(enabled && SECTION_ON.get(o.section) ? o.value : 0);
        }
        // Runs after the loop because it reads walkGait, which the loop has just written; when the
        // WALK section is masked, the gait is 0, so parkour is off too.
        if (!parkourAllowed()) walkParkour = false;
    }

    /** Parkour needs at least the sprint-jump gait. */
    public static boolean parkourAllowed() {
        // SPRINT-JUMP (2) or ELYTRA HOPS (3) gives true; WALK (0) or SPRINT (1) gives false.
        return walkGait >= GAIT_SPRINT_JUMP;
    }

    /**
     * Reads kine.json into the stored row values without calling any setter, then runs apply()
     * once at the end.
     */
    public static void load() {
        try {
            // First run: writes the current defaults so the file exists, and returns with the
            // fields as the static apply() seeded them.
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            JsonObject o = GSON.fromJson(Files.readString(FILE), JsonObject.class);
            // Gson yields null for an empty file; the method then returns without applying or
            // saving.
            if (o == null) return;
            for (Option opt : ALL) {
                JsonElement e = o.get(opt.key);
                // Missing keys and nested objects or arrays are skipped, leaving that row's
                // current value.
                if (e == null || !e.isJsonPrimitive()) continue;
                JsonPrimitive v = e.getAsJsonPrimitive();
                if (opt.isLevel()) {
                    // Non-numbers are ignored; numbers pass through getAsInt and then the clamp,
                    // so 300 on a 0..100 level stores 100.
                    if (v.isNumber()) opt.set(v.getAsInt());
                } else if (opt.isChoice()) {
                    if (v.isBoolean()) {
                        // Boolean form of a choice: true selects the last option and false the
                        // first; a string matching no key leaves the value unchanged.
                        opt.set(v.getAsBoolean() ? opt.max : 0);
                    } else {
                        for (int i = 0; i < opt.keys.length; i++)
                            if (opt.keys[i].equals(v.getAsString())) opt.set(i);
                    }
                } else if (opt.isMode()) {
                    if (v.isBoolean()) {
                        // A boolean from an older config: false is OFF, true is
                        // the option's default (ELYTRA where the default is OFF).
                        opt.set(!v.getAsBoolean() ? 0
                                : opt.defaultValue == 0 ? Show.ELYTRA.ordinal() : opt.defaultValue);
                    } else {
                        // Matches the lower-case key, not the label, so "elytra" selects ELYTRA;
                        // unknown strings are ignored.
                        for (Show s : Show.values())
                            if (s.key.equals(v.getAsString())) opt.set(s.ordinal());
                    }
                } else if (v.isBoolean()) {
                    // Toggles accept only JSON booleans; a number such as 1 is ignored.
                    opt.set(v.getAsBoolean() ? 1 : 0);
                }
            }
            // Legacy hops flag migrates to the gait choice.
            JsonElement hops = o.get("walkElytraHops");
            // Applies only when the file has no walkGait entry, so a saved gait always wins over
            // the old flag; a false or missing flag leaves the gait alone.
            if (o.get("walkGait") == null && hops != null && hops.isJsonPrimitive()
                    && hops.getAsJsonPrimitive().isBoolean() && hops.getAsBoolean())
                WALK_GAIT.set(GAIT_HOPS);
            // Gson parses a non-boolean primitive as text, so anything other than a
            // case-insensitive "true" turns the master switch off.
            if (o.has("enabled") && o.get("enabled").isJsonPrimitive())
                enabled = o.get("enabled").getAsBoolean();
            if (o.has("navArrival") && o.get("navArrival").isJsonPrimitive())
                navArrival = o.get("navArrival").getAsString();
            // Section keys absent from the file keep their current state.
            for (Section s : Section.values()) {
                JsonElement e = o.get(sectionKey(s));
                if (e != null && e.isJsonPrimitive()) SECTION_ON.put(s, e.getAsBoolean());
            }
        } catch (Exception e) {
            // Any failure, such as malformed JSON or a read error, lands here; rows read before
            // the failure keep their new values, and apply() below still runs.
            Kine.LOGGER.warn("Kine: could not load config, using defaults", e);
        }
        apply();
    }

    /** Reset every setting, the master toggle and all sections to their
     *  defaults, then apply and save. */
    public static void resetDefaults() {
        // Defaults come from each row's constructor argument; every row is clamped on the way in.
        for (Option o : ALL) o.set(o.defaultValue);
        enabled = true;
        for (Section s : Section.values()) SECTION_ON.put(s, true);
        apply();
        save();
    }

    public static void save() {
        // Writes stored values, not masked field values, so switching off the master or a section
        // does not lose settings on disk.
        JsonObject o = new JsonObject();
        o.addProperty("enabled", enabled);
        for (Section s : Section.values()) o.addProperty(sectionKey(s), SECTION_ON.get(s));
        o.addProperty("navArrival", navArrival);
        for (Option opt : ALL) {
            // Branch order mirrors load(): level as a number, choice as its key, mode as its Show
            // key, and anything else as a boolean.
            if (opt.isLevel()) o.addProperty(opt.key, opt.value);
            else if (opt.isChoice()) o.addProperty(opt.key, opt.keys[opt.value]);
            else if (opt.isMode()) o.addProperty(opt.key, Show.values()[opt.value].key);
            else o.addProperty(opt.key, opt.value != 0);
        }
        try {
            // Rewrites the whole file each time; an IO failure is only logged, and the in-memory
            // settings stay as they are.
            Files.writeString(FILE, GSON.toJson(o));
        } catch (IOException e) {
            Kine.LOGGER.warn("Kine: could not save config", e);
        }
    }

    /**
     * No static initialiser above calls save() or load(), which is what lets these two sit after
     * the rows.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolves kine.json inside the Fabric loader's config directory.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("kine.json");
}
