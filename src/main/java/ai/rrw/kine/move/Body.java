package ai.rrw.kine.move;

/** Physical knobs of one entity: what its attributes and equipment give it. */
public final class Body {

    /**
     * Defaults hold until the owner overwrites them. Nothing here checks ranges or keeps fields
     * consistent with each other.
     */
    public float walkSpeed = 0.1f;
    public float sprintSpeed = 0.13f;
    public float sneakSpeed = 0.3f;
    public float jumpStrength = 0.42f;
    public float jumpBoost = 0;
    public double gravity = 0.08;
    public float stepHeight = 0.6f;
    public float movementEfficiency = 0;

    /** Bounding box. */
    public float width = 0.6f, height = 1.8f;
    public float crouchHeight = 1.5f;
    public float swimHeight = 0.6f;
    /** Eye heights, pose by pose. */
    public float eyeHeight = 1.62f, crouchEyeHeight = 1.27f, swimEyeHeight = 0.4f;

    public float waterMovementEfficiency = 0;
    public boolean dolphinsGrace = false;
    public boolean canSprint = true;
    public boolean enoughFood = true, blind = false;
    /** The sprint key's double-tap window. */
    public int sprintWindow = 7;
    public boolean canGlide = false;
    public boolean glide = false;
    public int glideLandTicks = 3;

    // liquids
    /** Maximum air. */
    public int maxAir = 300;
    public double oxygenBonus = 0;
    public boolean turtleHelmet = false;
    public int airEyeLag = 2;

    /**
     * Plain field with no bounds enforced here.
     */
    public double knockbackResistance = 0;
}
