package ai.rrw.kine.compat;

/*
 * Game behaviour that differs between releases, one flag per rule, each keyed to the release where it changed.
 */
public final class Rules {
    /**
     * Every flag is a static final, so it is fixed when this class first loads, and GameVersion
     * must already know the running release by then. "Before X" flags are true on every release
     * below X, and "From X" flags are true on X and above. The two "In 1.21.4" flags are true from
     * 1.21.4 up to but not including 1.21.5. The flags mix 1.21.x and 26.x releases, so they rely
     * on atLeast ordering every 26.x release after every 1.21.x one.
     */
    private Rules() {}

    /* Before 1.21.5 the player's speed is zeroed per axis. */
    public static final boolean PLAYER_SPEED_ZEROED_PER_AXIS = !GameVersion.atLeast("1.21.5");

    /* Before 1.21.5 movement runs on key impulses. */
    public static final boolean KEY_IMPULSES = !GameVersion.atLeast("1.21.5");

    /* In 1.21.4 sneaking stops sprinting. */
    public static final boolean SNEAK_STOPS_SPRINT = GameVersion.atLeast("1.21.4") && !GameVersion.atLeast("1.21.5");

    /* Before 1.21.2 a jump sets the upward velocity to the jump power. */
    public static final boolean JUMP_SETS_POWER = !GameVersion.atLeast("1.21.2");

    /* Before 1.21.2 a move only runs if it is long enough. */
    public static final boolean MOVE_ONLY_IF_LONG = !GameVersion.atLeast("1.21.2");

    /* Before 1.21.2 the block stepped on is handled inside the move. */
    public static final boolean STEP_ON_IN_MOVE = !GameVersion.atLeast("1.21.2");

    /* Before 1.21.2 a sneaking landing on slime takes fall damage. */
    public static final boolean SNEAK_LANDING_ON_SLIME_HURTS = !GameVersion.atLeast("1.21.2");

    /* Before 1.21.4 air does not refill in water. */
    public static final boolean NO_AIR_REFILL_IN_WATER = !GameVersion.atLeast("1.21.4");

    /* Before 1.21.5 the client ticks the air supply. */
    public static final boolean CLIENT_TICKS_AIR = !GameVersion.atLeast("1.21.5");

    /* In 1.21.4 the client skips the fall check. */
    public static final boolean CLIENT_SKIPS_FALL_CHECK = GameVersion.atLeast("1.21.4") && !GameVersion.atLeast("1.21.5");

    /* Before 1.21.5 the landing tick is not counted in the fall distance. */
    public static final boolean FALL_LANDING_TICK_UNCOUNTED = !GameVersion.atLeast("1.21.5");

    /* Before 1.21.5 fall damage rounds up. */
    public static final boolean FALL_DAMAGE_ROUNDS_UP = !GameVersion.atLeast("1.21.5");

    /* Before 1.21.5 the edge test uses the unshrunk box. */
    public static final boolean EDGE_TEST_UNSHRUNK = !GameVersion.atLeast("1.21.5");

    /* Before 1.21.5 a glide goes on through climbable blocks. */
    public static final boolean GLIDE_THROUGH_CLIMBABLE = !GameVersion.atLeast("1.21.5");

    /* Before 26.1 the fluid height is read from the shrunk box. */
    public static final boolean FLUID_HEIGHT_FROM_SHRUNK_BOX = !GameVersion.atLeast("26.1");

    /* From 26.2 bounces use restitution. */
    public static final boolean BOUNCE_RESTITUTION = GameVersion.atLeast("26.2");

    /* From 26.3 the camera sits at eye height. */
    public static final boolean EYES_CAMERA_HEIGHT = GameVersion.atLeast("26.3");

    /* From 26.3 a glide can't start in lava. */
    public static final boolean NO_GLIDE_START_IN_LAVA = GameVersion.atLeast("26.3");

    /* Before 1.21.11 the math lookups take a float index. */
    public static final boolean MTH_FLOAT_INDEX = !GameVersion.atLeast("1.21.11");

    /* Before 1.21.2 projectiles move first in their tick. */
    public static final boolean PROJECTILES_MOVE_FIRST = !GameVersion.atLeast("1.21.2");

    /* Before 1.21.6 hit tests use a fixed margin. */
    public static final boolean FIXED_HIT_MARGIN = !GameVersion.atLeast("1.21.6");

    /* Before 1.21.6 a splash comes from the feet. */
    public static final boolean SPLASH_FROM_FEET = !GameVersion.atLeast("1.21.6");

    /* Before 1.21.2 the sweep attack goes by walk distance. */
    public static final boolean SWEEP_BY_WALK_DIST = !GameVersion.atLeast("1.21.2");

    /* Before 1.21.5 the sweep attack knocks back first. */
    public static final boolean SWEEP_KNOCKS_FIRST = !GameVersion.atLeast("1.21.5");

    /* Before 1.21.5 mob input is cut. */
    public static final boolean MOB_INPUT_CUT = !GameVersion.atLeast("1.21.5");

    /* Before 1.21.2 a breeze doesn't shoot within 2 blocks. */
    public static final boolean BREEZE_NO_SHOT_WITHIN_2 = !GameVersion.atLeast("1.21.2");

    /* Before 1.21.2 a breeze shoots from its snout. */
    public static final boolean BREEZE_SHOOTS_FROM_SNOUT = !GameVersion.atLeast("1.21.2");

    /* From 26.1 a witch throws slower when near. */
    public static final boolean WITCH_THROWS_SLOWER_NEAR = GameVersion.atLeast("26.1");

    /* From 26.3 a riding enderman takes projectile hits. */
    public static final boolean ENDERMAN_RIDING_TAKES_PROJECTILES = GameVersion.atLeast("26.3");

    /* Before 1.21.11 sky darkening comes from the sun angle. */
    public static final boolean SKY_DARKEN_FROM_SUN_ANGLE = !GameVersion.atLeast("1.21.11");

    /* Before 26.1 sky darkening lags a tick. */
    public static final boolean SKY_DARKEN_A_TICK_LATE = !GameVersion.atLeast("26.1");
}
