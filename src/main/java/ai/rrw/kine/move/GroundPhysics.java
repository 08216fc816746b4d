/*
 * Advances a MoveState by one movement tick against a BlockGrid, using the limits and speeds of a
 * Body. step stores the tick's keys and look in fields, shapes the input, and picks one of three
 * travel methods. Each travel method ends in move, which clips the motion against colliders
 * gathered from the grid. The helpers share the scratch boxes bb, probe and work, the collider
 * list cols and the output fields, so each result must be read before the next helper call
 * overwrites it. The pose flags written by pose at the end of a tick choose the box and eye
 * heights for the next tick.
 */
package ai.rrw.kine.move;

import ai.rrw.kine.compat.Rules;

import java.util.Arrays;

/**
 * The mod's model of one client tick of the local player's own movement: keys and look in, the
 * {@link MoveState} advanced as the game advances it. Order per tick: fluids, eyes, swimming and
 * air; input, sprint and glide start; jump; travel (fluid, glide, or ground and air, each ending
 * in the collide-and-slide move); blocks touched; pose.
 *
 * An instance keeps scratch space, so it serves one thread at a time; it shares nothing mutable,
 * so several instances run on several threads at once.
 */
public final class GroundPhysics {

    /**
     * Scales for the averaged current of each fluid kind, passed to fluid.
     */
    private static final double WATER_PUSH = 0.014, LAVA_PUSH = 0.0023333333333333335;
    /**
     * Pose codes used only inside pose; MoveState keeps the result as three booleans.
     */
    private static final int STAND = 0, CROUCH = 1, SWIM = 2, GLIDE = 3;

    private final BlockGrid grid;
    private final Body body;
    private final BlockGrid.Colliders cols = new BlockGrid.Colliders();
    /**
     * Boxes laid out as min x, y, z then max x, y, z. clip, canFall and fits all write probe, so a
     * box left in probe lasts only until the next of these calls.
     */
    private final double[] bb = new double[6], probe = new double[6], work = new double[6];
    /**
     * Filled by stepHeights; only the first n entries it returns are meaningful, and the array
     * doubles whenever it is full.
     */
    private float[] heights = new float[8];

    /** This tick's input: keys, the game's strafe and forward impulses, look. */
    private boolean shift, jumping;
    /**
     * Shaped strafe and forward input from step, read by relative and minor.
     */
    private float xxa, zza, yaw;
    /** The depth of lava over the feet, like MoveState.waterHeight. */
    private double lavaHeight;
    /** Outputs of clip, flow and onPos. */
    private double cx, cy, cz, flowX, flowZ;
    /**
     * Written by onPos and read straight after through grid.get.
     */
    private int opX, opY, opZ;

    public GroundPhysics(BlockGrid grid, Body body) {
        this.grid = grid;
        this.body = body;
    }

    public Body body() { return body; }

    public BlockGrid grid() { return grid; }

    /** The feet are in a climbable cell (ladders, vines, scaffolding, a trapdoor over a ladder). */
    public boolean onClimbable(MoveState s) {
        // Looks only at the cell holding the feet point, not at the whole box.
        return cell(s.x, s.y, s.z).is(BlockInfo.CLIMBABLE);
    }

    /** One tick looking level. */
    public void step(MoveState s, int keys, float yaw) {
        step(s, keys, yaw, 0f);
    }

    /** One tick with the given keys (MoveState bits) and look (yaw 0 faces +Z, 90 faces -X). */
    public void step(MoveState s, int keys, float yaw, float pitch) {
        Body b = body;
        this.yaw = yaw;
        shift = (keys & MoveState.SHIFT) != 0;
        jumping = (keys & MoveState.JUMP) != 0;
        // Reset every tick, so they report a landing only on the tick that move sets them.
        s.landedFall = 0;
        s.landedFallFactor = 1;

        // the entity's base tick: fluids (a current pushes), eyes, swimming, air
        s.inWater = fluid(s, BlockInfo.WATER_FLUID, WATER_PUSH);
        // Water clears the fall distance; lava halves it.
        if (s.inWater) s.fallDistance = 0;
        s.inLava = fluid(s, BlockInfo.LAVA_FLUID, LAVA_PUSH);
        if (s.inLava) s.fallDistance *= 0.5;
        double eyeY = s.y + eyeHeight(s) - 0.1111111119389534;
        BlockInfo eye = cell(s.x, eyeY, s.z);
        int ey = GameMath.floor(eyeY);
        // The eye cell counts only below its surface; with the same fluid above, fluidTop returns
        // 1, so the whole cell is under.
        s.eyesInWater = fluidOf(eye) == BlockInfo.WATER_FLUID
                && ey + fluidTop(eye, GameMath.floor(s.x), ey, GameMath.floor(s.z), BlockInfo.WATER_FLUID) > eyeY;
        // Swimming needs sprinting. Once swimming, being in water keeps it; starting it needs both
        // the eyes and the feet cell in water.
        s.swimming = s.sprinting && (s.swimming ? s.inWater
                : s.eyesInWater && fluidOf(cell(s.x, s.y, s.z)) == BlockInfo.WATER_FLUID);
        // An eye cell flagged both WATER and SPECIAL does not count toward drowning.
        air(s, s.eyesInWater && !(eye.is(BlockInfo.WATER) && eye.is(BlockInfo.SPECIAL)));

        // the local player's input: a unit key vector, slowed when sneaking or crawling, then
        // stretched back to the square so diagonals keep the speed they always had
        if (s.sprintTriggerTime > 0) s.sprintTriggerTime--;
        // The crouch box must fit. Crouching then follows from shift, or is forced when the
        // standing box does not fit under a low ceiling.
        s.crouching = !s.swimming && fits(s, b.crouchHeight) && (shift || !fits(s, b.height));
        boolean slow = s.crouching || (s.swimPose && !s.inWater);
        int f = ((keys & MoveState.FORWARD) != 0 ? 1 : 0) - ((keys & MoveState.BACKWARD) != 0 ? 1 : 0);
        int st = ((keys & MoveState.LEFT) != 0 ? 1 : 0) - ((keys & MoveState.RIGHT) != 0 ? 1 : 0);
        // Forward plus left gives f = 1, st = 1, len = √2, so fwd and side are about 0.707, and
        // about 0.693 each after the 0.98 scale.
        float len = (float) Math.sqrt(f * f + st * st);
        float fwd = len > 0 ? f / len : 0, side = len > 0 ? st / len : 0;
        xxa = side * 0.98f;
        zza = fwd * 0.98f;
        if (len > 0) {
            if (slow) { xxa *= b.sneakSpeed; zza *= b.sneakSpeed; }
            float l = (float) Math.sqrt(xxa * xxa + zza * zza), ux = xxa / l, uz = zza / l;
            // The scale h pushes a diagonal out to the square's edge, capped at 1. With a
            // sneakSpeed of 0.3 the diagonal is 0.208 per axis and l = 0.294, giving h = 0.416 and
            // 0.294 per axis. Unslowed, the diagonal reaches 0.707 per axis at length 1, while
            // straight ahead stays 0.98.
            float h = Math.min(l / Math.max(Math.abs(ux), Math.abs(uz)), 1f);
            xxa = ux * h;
            zza = uz * h;
        }
        sprint(s, keys, fwd, slow);
        // A glide starts only on the tick jump is first pressed, as lastKeys shows. The body must
        // also be airborne, out of water and off climbables.
        if (jumping && (s.lastKeys & MoveState.JUMP) == 0 && !s.onGround && !s.fallFlying && !s.inWater
                && b.canGlide && !onClimbable(s) && !(Rules.NO_GLIDE_START_IN_LAVA && s.inLava)) {
            s.fallFlying = true;
            s.glideGroundTicks = 0;
        }
        // Sneaking in water sinks 0.04 a tick.
        if (s.inWater && shift) s.vy -= 0.04f;

        // the living entity's step: tiny speeds die, the jump, the glide's hold, travel
        if (s.noJumpDelay > 0) s.noJumpDelay--;
        // 9.0E-6 is 0.003 squared: a horizontal speed under 0.003 zeroes both axes.
        if (s.vx * s.vx + s.vz * s.vz < 9.0E-6) { s.vx = 0; s.vz = 0; }
        if (Math.abs(s.vy) < 0.003) s.vy = 0;
        // A body whose eyes are under 0.4 high may swim upward at any fluid depth.
        double thr = eyeHeight(s) < 0.4 ? 0 : 0.4;
        if (jumping) {
            double k = s.inLava ? lavaHeight : s.waterHeight;
            // In fluid, jump swims up 0.04 when airborne or deeper than thr. Otherwise it jumps
            // from the ground, then waits 10 ticks while jump is held; releasing the key clears
            // the wait.
            if ((s.inWater && k > 0 || s.inLava) && (!s.onGround || k > thr)) s.vy += 0.04f;
            else if (s.onGround && s.noJumpDelay == 0) { jump(s); s.noJumpDelay = 10; }
        } else {
            s.noJumpDelay = 0;
        }
        if (s.fallFlying) {
            // The server ends a glide on the ground; the client hears of it glideLandTicks later.
            s.wouldGlide = !s.onGround && b.canGlide && !onClimbable(s);
            if (s.wouldGlide) s.glideGroundTicks = 0;
            else if (++s.glideGroundTicks >= b.glideLandTicks) { s.fallFlying = false; s.glideGroundTicks = 0; }
        } else {
            s.wouldGlide = false;
            s.glideGroundTicks = 0;
        }
        if (s.swimming) {
            // d is minus the sine of the pitch, so looking down gives d < 0. vy eases toward d by
            // a fraction q, which is larger below -0.2. At pitch 90 and vy 0, vy becomes -0.085.
            double d = -GameMath.sin(pitch * 0.017453292f), q = d < -0.2 ? 0.085 : 0.06;
            // Rising toward an upward look needs jump held or fluid in the cell 0.9 above the
            // feet, so a swimmer does not rise out of the surface.
            if (d <= 0 || jumping || fluidOf(cell(s.x, s.y + 1 - 0.1, s.z)) != BlockInfo.NO_FLUID) s.vy += (d - s.vy) * q;
        }
        // Fluid travel takes priority over gliding.
        if (s.inWater || s.inLava) swimTravel(s, thr);
        else if (s.fallFlying) glideTravel(s, pitch);
        else airTravel(s);

        // touch and pose see the position after the move. pose sets the flags that size the box
        // for the next tick.
        touch(s);
        pose(s);
        // Kept for the next tick's detection of a first jump press and of a double tap.
        s.lastKeys = keys;
        s.lastMoveForward = fwd;
    }

    /** Double-tap and key sprint starts; the stops. */
    private void sprint(MoveState s, int keys, float fwd, boolean slow) {
        Body b = body;
        boolean under = s.eyesInWater;
        // A forward impulse counts unless slowed, except when underwater or when sneakSpeed is at
        // least 0.8.
        boolean impulse = fwd > 1.0E-5f && (under || !slow || b.sneakSpeed >= 0.8f);
        boolean canStart = !s.sprinting && impulse && b.canSprint && !s.fallFlying && (!s.inWater || under);
        // A double tap needs forward pressed this tick but not last tick. The first press opens a
        // window of sprintWindow ticks, counted down in step, and a second press inside it starts
        // the sprint.
        if (canStart && (s.onGround || under) && !(s.lastMoveForward > 1.0E-5f)) {
            if (s.sprintTriggerTime > 0) s.sprinting = true;
            else s.sprintTriggerTime = b.sprintWindow;
        }
        // The sprint key starts a sprint without the ground or double-tap conditions.
        if (canStart && (keys & MoveState.SPRINT) != 0) s.sprinting = true;
        // A minor head-on collision does not stop a sprint; other wall hits do. A swimmer out of
        // water stops, and so does a walker in water with eyes above it.
        if (s.sprinting && (!b.canSprint || fwd <= 1.0E-5f || (s.horizontalCollision && !s.minorHorizontalCollision)
                || (s.swimming ? !s.inWater : s.inWater && !under))) {
            s.sprinting = false;
        }
    }

    /** Jump from the ground: the block's jump factor, and a sprint's forward kick. */
    private void jump(MoveState s) {
        BlockInfo at = cell(s.x, s.y, s.z);
        float jf = at.jumpFactor;
        // A neutral factor at the feet defers to the block 0.500001 below, through the supporting
        // block.
        if (jf == 1f) { onPos(s, 0.500001f); jf = grid.get(opX, opY, opZ).jumpFactor; }
        float p = body.jumpStrength * jf + body.jumpBoost;
        // With no positive power there is no jump, but the caller still sets noJumpDelay.
        if (p <= 1.0E-5f) return;
        // An existing upward speed larger than the jump is kept.
        s.vy = Math.max(p, s.vy);
        if (s.sprinting) {
            float r = yaw * 0.017453292f;
            // The kick follows the yaw: yaw 0 adds 0.2 to vz, and yaw 90 subtracts 0.2 from vx.
            s.vx += -GameMath.sin(r) * 0.2f;
            s.vz += GameMath.cos(r) * 0.2f;
        }
    }

    /** Air supply as the server keeps it: it sees the eyes airEyeLag ticks late. */
    private void air(MoveState s, boolean drowning) {
        Body b = body;
        // The first tick fills the history with all ones or all zeros, so the lagged bit reads a
        // consistent state from the start.
        if (s.eyesHistory == MoveState.UNSET) s.eyesHistory = drowning ? -1 : 0;
        s.eyesHistory = s.eyesHistory << 1 | (drowning ? 1 : 0);
        // Bit airEyeLag holds the eye state from that many ticks ago. The cap of 31 keeps the
        // shift inside an int.
        boolean seen = (s.eyesHistory >>> Math.min(b.airEyeLag, 31) & 1) != 0;
        if (Double.isNaN(s.serverAir)) s.serverAir = s.air;
        if (b.turtleHelmet && !seen) s.waterBreathingTicks = Math.max(s.waterBreathingTicks, 200);
        if (!seen) {
            // Dry eyes refill 4 a tick up to maxAir.
            if (s.serverAir < b.maxAir) s.serverAir = Math.min(b.maxAir, s.serverAir + 4);
        } else if (s.waterBreathingTicks < 0) {
            // the oxygen bonus skips a loss with chance bonus/(bonus+1): the expected loss
            s.serverAir -= 1 / (1 + b.oxygenBonus);
            // At -20 air, the count restarts at 0 and 2 drowning damage is added.
            if (s.serverAir <= -20) { s.serverAir = 0; s.drownDamage += 2; }
        }
        // When the countdown ends, the value becomes -1, and losing air resumes.
        if (s.waterBreathingTicks > 0 && --s.waterBreathingTicks == 0) s.waterBreathingTicks = -1;
        s.air = s.serverAir;
    }

    /** Travel in water or lava. */
    private void swimTravel(MoveState s, double thr) {
        Body b = body;
        double y0 = s.y;
        // Captured before the move, because fluidFall needs the direction the tick began with.
        boolean falling = s.vy <= 0;
        if (s.inWater) {
            float drag = s.sprinting ? 0.9f : 0.8f, speed = 0.02f, eff = b.waterMovementEfficiency;
            if (!s.onGround) eff *= 0.5f;
            if (eff > 0) {
                drag += (0.54600006f - drag) * eff;
                // eff blends drag toward the constant and speed toward walk or sprint speed. eff 1
                // on the ground gives exactly those; in the air eff is halved first.
                speed += (speed(s) - speed) * eff;
            }
            if (b.dolphinsGrace) drag = 0.96f;
            relative(s, speed);
            move(s, s.vx, s.vy, s.vz);
            // Pushing against a wall in water on a climbable cell climbs at 0.2.
            if (s.horizontalCollision && onClimbable(s)) s.vy = 0.2;
            s.vx *= drag;
            s.vy *= 0.8f;
            s.vz *= drag;
            fluidFall(s, falling);
        } else {
            relative(s, 0.02f);
            move(s, s.vx, s.vy, s.vz);
            s.vx *= 0.5;
            s.vz *= 0.5;
            // Lava no deeper than thr damps like water; deeper lava halves vy instead.
            if (lavaHeight <= thr) {
                s.vy *= 0.8f;
                fluidFall(s, falling);
            } else {
                s.vy *= 0.5;
            }
            s.vy -= b.gravity / 4.0;
        }
        // a swimmer against a wall with open air above climbs out
        if (s.horizontalCollision && free(s, s.vx, s.vy + 0.6 - s.y + y0, s.vz)) s.vy = 0.3;
    }

    /** Sinking in a fluid: gravity/16 a tick (none while swim-sprinting), floating near -0.003. */
    private void fluidFall(MoveState s, boolean falling) {
        double g = body.gravity;
        if (g == 0 || s.sprinting) return;
        // Falling with vy within 0.003 of gravity/16, but not within 0.003 of 0.005, pins vy at
        // -0.003. Otherwise gravity/16 is taken away.
        s.vy = falling && Math.abs(s.vy - 0.005) >= 0.003 && Math.abs(s.vy - g / 16.0) < 0.003
                ? -0.003 : s.vy - g / 16.0;
    }

    /** Gliding: lift from the pitch, speed turned toward the look, then the move. */
    private void glideTravel(MoveState s, float pitch) {
        // The fall distance is held at 1 unless diving faster than 0.5 a tick.
        if (s.vy > -0.5) s.fallDistance = 1;
        // yaw is negated so the look matches step's convention: yaw 90 gives lx = -1.
        float pr = pitch * 0.017453292f, yr = -yaw * 0.017453292f;
        float cp = GameMath.cos(pr);
        double lx = GameMath.sin(yr) * cp, ly = -GameMath.sin(pr), lz = GameMath.cos(yr) * cp;
        double ll = Math.sqrt(lx * lx + lz * lz), hs = Math.sqrt(s.vx * s.vx + s.vz * s.vz);
        double lift = Math.cos(pr);
        // The look vector has unit length, so the min factor is 1 and lift is the pitch's cosine
        // squared.
        lift = lift * lift * Math.min(1.0, Math.sqrt(lx * lx + ly * ly + lz * lz) / 0.4);
        // Looking level, lift 1 leaves a quarter of gravity; looking straight down, lift 0 leaves
        // full gravity.
        s.vy += body.gravity * (-1.0 + lift * 0.75);
        // While falling, a tenth of vy, scaled by lift, turns into speed along the horizontal
        // look.
        if (s.vy < 0 && ll > 0) {
            double m = s.vy * -0.1 * lift;
            s.vx += lx * m / ll;
            s.vy += m;
            s.vz += lz * m / ll;
        }
        // Looking up trades horizontal speed for climb: m = hs · sin(-pitch) · 0.04, and vy gains
        // 3.2·m.
        if (pr < 0 && ll > 0) {
            double m = hs * -GameMath.sin(pr) * 0.04;
            s.vx -= lx * m / ll;
            s.vy += m * 3.2;
            s.vz -= lz * m / ll;
        }
        // The horizontal velocity turns a tenth of the way toward the look, aiming at speed hs.
        if (ll > 0) {
            s.vx += (lx / ll * hs - s.vx) * 0.1;
            s.vz += (lz / ll * hs - s.vz) * 0.1;
        }
        s.vx *= 0.99f;
        s.vy *= 0.98f;
        s.vz *= 0.99f;
        move(s, s.vx, s.vy, s.vz);
    }

    /** On the ground or in the air: friction of the block underfoot, climbing, gravity, drag. */
    private void airTravel(MoveState s) {
        onPos(s, 0.500001f);
        float fr = s.onGround ? grid.get(opX, opY, opZ).friction : 1f;
        // Horizontal drag is friction times 0.91. In the air fr is 1, so the drag is 0.91.
        float f = fr * 0.91f;
        // Ground acceleration scales with friction cubed: fr 0.6 gives the plain speed, and fr
        // 0.98 gives about 0.23 of it.
        relative(s, s.onGround ? speed(s) * (0.21600002f / (fr * fr * fr)) : s.sprinting ? 0.025999999f : 0.02f);
        if (onClimbable(s)) {
            s.fallDistance = 0;
            s.vx = Math.max(-0.15f, Math.min(0.15f, s.vx));
            s.vz = Math.max(-0.15f, Math.min(0.15f, s.vz));
            s.vy = Math.max(s.vy, -0.15f);
            // Sneaking holds the body on a climbable, except on scaffolding.
            if (s.vy < 0 && shift && !cell(s.x, s.y, s.z).is(BlockInfo.SCAFFOLD)) s.vy = 0;
        }
        move(s, s.vx, s.vy, s.vz);
        // Pushing into a wall or holding jump on a climbable sets vy to 0.2 after the move.
        if ((s.horizontalCollision || jumping) && onClimbable(s)) s.vy = 0.2;
        // Gravity is taken away before the 0.98 vertical drag.
        s.vy = (s.vy - body.gravity) * 0.98f;
        s.vx *= f;
        s.vz *= f;
    }

    private float speed(MoveState s) {
        return s.sprinting ? body.sprintSpeed : body.walkSpeed;
    }

    /** Adds the input impulse, turned by the yaw, at the given speed. */
    private void relative(MoveState s, float speed) {
        double x = xxa, z = zza, l = x * x + z * z;
        if (l < 1.0E-7) return;
        // Input longer than 1 is normalised first.
        if (l > 1) { l = Math.sqrt(l); x /= l; z /= l; }
        x *= speed;
        z *= speed;
        float r = yaw * 0.017453292f, sn = GameMath.sin(r), cs = GameMath.cos(r);
        // At yaw 90, forward input moves toward -X, and left strafe moves toward +Z.
        s.vx += x * cs - z * sn;
        s.vz += z * cs + x * sn;
    }

    /**
     * The collide-and-slide move: back off an edge when sneaking, clip against blocks (stepping
     * up where that goes further), then the contact flags, support, fall, bounce and speed factor.
     */
    private void move(MoveState s, double vx, double vy, double vz) {
        Body b = body;
        // The sneak edge guard runs when moving down or level with shift held, and either on the
        // ground or less than stepHeight into a fall with no ground within the remaining drop.
        if (vy <= 0 && shift && (s.onGround
                || s.fallDistance < b.stepHeight && !canFall(s, 0, 0, b.stepHeight - s.fallDistance))) {
            // Each axis shrinks by 0.05 toward zero until ground lies within stepHeight under the
            // shifted box: 0.12, 0.07, 0.02, 0. The joint loop handles corners where each axis
            // alone has ground.
            double sx = Math.signum(vx) * 0.05, sz = Math.signum(vz) * 0.05;
            while (vx != 0 && canFall(s, vx, 0, b.stepHeight)) vx = Math.abs(vx) <= 0.05 ? 0 : vx - sx;
            while (vz != 0 && canFall(s, 0, vz, b.stepHeight)) vz = Math.abs(vz) <= 0.05 ? 0 : vz - sz;
            while (vx != 0 && vz != 0 && canFall(s, vx, vz, b.stepHeight)) {
                vx = Math.abs(vx) <= 0.05 ? 0 : vx - sx;
                vz = Math.abs(vz) <= 0.05 ? 0 : vz - sz;
            }
        }
        box(s, boxHeight(s), bb);
        stretch(bb, vx, vy, vz, probe);
        // The box stretched over the whole move gathers every shape the move could reach before
        // clip resolves it.
        grid.collect(probe, cols, s.y, shift);
        clip(bb, vx, vy, vz);
        double mx = cx, my = cy, mz = cz;
        // A step up is tried only when horizontal motion was cut, and either on the ground or
        // landing this move.
        if (b.stepHeight > 0 && (s.onGround || vy != my && vy < 0) && (mx != vx || mz != vz)) {
            double[] base = work;
            System.arraycopy(bb, 0, base, 0, 6);
            // In the air, the step starts from where the vertical clip stopped.
            if (!s.onGround) { base[1] += my; base[4] += my; }
            stretch(base, vx, b.stepHeight, vz, probe);
            if (!s.onGround) probe[1] -= 1.0E-5;
            grid.collect(probe, cols, s.y, shift);
            // Heights are tried in ascending order. The first one that carries the box further
            // horizontally than the plain move wins, and lift keeps my measured from the original
            // feet.
            int n = stepHeights(base, (float) my);
            double lift = base[1] - bb[1];
            for (int i = 0; i < n; i++) {
                clip(base, vx, heights[i], vz);
                if (cx * cx + cz * cz > mx * mx + mz * mz) { mx = cx; my = cy + lift; mz = cz; break; }
            }
        }
        s.x += mx;
        s.y += my;
        s.z += mz;
        // Horizontal hits allow a 1e-5 tolerance; a vertical hit is any change at all.
        boolean hx = Math.abs(vx - mx) >= 1.0E-5, hz = Math.abs(vz - mz) >= 1.0E-5, vert = vy != my;
        s.horizontalCollision = hx || hz;
        s.minorHorizontalCollision = s.horizontalCollision && minor(mx, mz);
        // onGround means a downward move was cut short.
        s.onGround = vert && vy < 0;
        support(s, mx, mz);
        // Fall distance sums the descent. On landing, the landed fields record it with the fall
        // factor of the block 0.2 below.
        if (my < 0) s.fallDistance -= my;
        if (s.onGround) {
            if (s.fallDistance > 0) {
                onPos(s, 0.2f);
                s.landedFall = s.fallDistance;
                s.landedFallFactor = grid.get(opX, opY, opZ).fallFactor;
            }
            s.fallDistance = 0;
        }
        if (hx) s.vx = 0;
        if (hz) s.vz = 0;
        if (vert) {
            onPos(s, 0.2f);
            BlockInfo c = grid.get(opX, opY, opZ);
            boolean restitution = Rules.BOUNCE_RESTITUTION;
            float r = restitution ? c.bounce : c.is(BlockInfo.SLIME) ? 1f : c.is(BlockInfo.BED) ? 0.66f : 0f;
            // With BOUNCE_RESTITUTION, sneaking cancels the bounce only on blocks flagged
            // SUPPRESSES_BOUNCE; without it, sneaking cancels every bounce.
            if (r > 0 && !(shift && (!restitution || c.is(BlockInfo.SUPPRESSES_BOUNCE)))) {
                // Only downward speed reflects: r 0.66 turns vy -0.5 into 0.33.
                if (s.vy < 0) s.vy = -s.vy * r;
            } else {
                s.vy = 0;
            }
        }
        BlockInfo at = cell(s.x, s.y, s.z);
        float sf = at.speedFactor;
        if (!at.is(BlockInfo.WATER) && sf == 1f) { onPos(s, 0.500001f); sf = grid.get(opX, opY, opZ).speedFactor; }
        // movementEfficiency blends the factor toward 1: sf 0.4 with efficiency 0.5 gives 0.7.
        sf += (1f - sf) * b.movementEfficiency;
        s.vx *= sf;
        s.vz *= sf;
    }

    /** Clips a move of the box against the collected blocks: y, then the longer of x and z last. */
    private void clip(double[] from, double vx, double vy, double vz) {
        double[] w = probe;
        System.arraycopy(from, 0, w, 0, 6);
        // y is clipped first. Each clipped axis moves the working box before the next axis, so
        // later axes test from the new place. With equal x and z, x goes first.
        if (vy != 0) { vy = axis(1, w, vy); w[1] += vy; w[4] += vy; }
        boolean zFirst = Math.abs(vx) < Math.abs(vz);
        if (zFirst && vz != 0) { vz = axis(2, w, vz); w[2] += vz; w[5] += vz; }
        if (vx != 0) { vx = axis(0, w, vx); w[0] += vx; w[3] += vx; }
        if (!zFirst && vz != 0) vz = axis(2, w, vz);
        cx = vx;
        cy = vy;
        cz = vz;
    }

    private double axis(int a, double[] w, double d) {
        for (int i = 0; i < cols.n; i++) {
            // Once the remaining distance is under 1e-7, the remaining colliders are skipped and 0
            // is returned.
            if (Math.abs(d) < 1.0E-7) return 0;
            d = cols.shape[i].collide(a, w, d, cols.x[i], cols.y[i], cols.z[i]);
        }
        return d;
    }

    /** The heights a step may try, ascending: every shape edge between the feet and stepHeight. */
    private int stepHeights(double[] base, float skip) {
        int n = 0;
        for (int i = 0; i < cols.n; i++) {
            Shape sh = cols.shape[i];
            for (int j = 0; j < sh.coordCountY(); j++) {
                // Heights count from the bottom of base. Zero is kept, a value equal to skip is
                // dropped, and the break relies on each shape's y coordinates ascending.
                float h = (float) (sh.coordY(j, cols.y[i]) - base[1]);
                if (h < 0 || h == skip) continue;
                if (h > body.stepHeight) break;
                int k = 0;
                while (k < n && heights[k] < h) k++;
                if (k < n && heights[k] == h) continue;
                if (n == heights.length) heights = Arrays.copyOf(heights, n * 2);
                System.arraycopy(heights, k, heights, k + 1, n - k);
                heights[k] = h;
                n++;
            }
        }
        return n;
    }

    /** The move hit a wall almost head on: within 8 degrees of the input's direction. */
    private boolean minor(double mx, double mz) {
        float r = yaw * 0.017453292f;
        double sn = GameMath.sin(r), cs = GameMath.cos(r);
        double ix = xxa * cs - zza * sn, iz = zza * cs + xxa * sn;
        double i = ix * ix + iz * iz, j = mx * mx + mz * mz;
        // A near-zero input or move never counts as minor.
        if (i < 1.0E-5 || j < 1.0E-5) return false;
        return Math.acos((ix * mx + iz * mz) / Math.sqrt(i * j)) < 0.13962634f;
    }

    /**
     * The supporting block: of the blocks under the feet, the one whose centre is nearest; failing
     * that, the one under where the feet were before this move.
     */
    private void support(MoveState s, double mx, double mz) {
        if (!s.onGround) {
            s.onGroundNoBlocks = false;
            s.hasSupport = false;
            return;
        }
        // A zero-height box sitting 1e-6 under the feet.
        box(s, 0, work);
        double[] f = work;
        f[1] -= 1.0E-6;
        boolean found = nearest(s, f);
        // The fallback to the pre-move spot is used only if the last grounded tick found blocks.
        if (!found && !s.onGroundNoBlocks) {
            f[0] -= mx; f[3] -= mx; f[2] -= mz; f[5] -= mz;
            s.hasSupport = nearest(s, f);
        } else {
            s.hasSupport = found;
        }
        s.onGroundNoBlocks = !found;
    }

    private boolean nearest(MoveState s, double[] box) {
        grid.collect(box, cols, s.y, shift);
        double best = Double.MAX_VALUE;
        for (int i = 0; i < cols.n; i++) {
            int x = cols.x[i], y = cols.y[i], z = cols.z[i];
            double dx = x + 0.5 - s.x, dy = y + 0.5 - s.y, dz = z + 0.5 - s.z, d = dx * dx + dy * dy + dz * dz;
            // Distance runs from the block centres to the feet point. Ties go to the lower y, then
            // z, then x, compared against the best so far in supX, supY and supZ.
            if (d < best || d == best && (y != s.supY ? y < s.supY : z != s.supZ ? z < s.supZ : x < s.supX)) {
                best = d;
                s.supX = x;
                s.supY = y;
                s.supZ = z;
            }
        }
        return cols.n > 0;
    }

    /** The block under the feet at depth off, by way of the supporting block when there is one. */
    private void onPos(MoveState s, float off) {
        if (s.hasSupport) {
            opX = s.supX;
            opZ = s.supZ;
            // A fence, wall or gate support stands in for shallow probes, so its own cell is used.
            // Depths under 1e-5 also use supY.
            boolean post = off <= 0.5f && grid.get(s.supX, s.supY, s.supZ)
                    .is(BlockInfo.FENCE | BlockInfo.WALL | BlockInfo.GATE);
            // With the feet at y 64.0 and off 0.2, opY is floor(63.8) = 63.
            opY = off > 1.0E-5f && !post ? GameMath.floor(s.y - off) : s.supY;
        } else {
            opX = GameMath.floor(s.x);
            opY = GameMath.floor(s.y - off);
            opZ = GameMath.floor(s.z);
        }
    }

    /** Nothing under the feet for h blocks down, with the box moved by dx, dz and shrunk by 1e-7. */
    private boolean canFall(MoveState s, double dx, double dz, double h) {
        float w = body.width / 2f;
        double[] p = probe;
        // The box runs from the feet down h, shrunk by 1e-7 on the sides and bottom so
        // neighbouring faces are not hit.
        p[0] = s.x - w + 1.0E-7 + dx; p[1] = s.y - h - 1.0E-7; p[2] = s.z - w + 1.0E-7 + dz;
        p[3] = s.x + w - 1.0E-7 + dx; p[4] = s.y; p[5] = s.z + w - 1.0E-7 + dz;
        grid.collect(p, cols, s.y, shift);
        return cols.n == 0;
    }

    /** The box of the given height fits where the body stands. */
    private boolean fits(MoveState s, double h) {
        box(s, h, probe);
        // Shrinking keeps faces that merely touch the box from blocking it.
        for (int a = 0; a < 3; a++) { probe[a] += 1.0E-7; probe[a + 3] -= 1.0E-7; }
        grid.collect(probe, cols, s.y, shift);
        return cols.n == 0;
    }

    /** The box moved by dx, dy, dz is clear of blocks and of any fluid. */
    private boolean free(MoveState s, double dx, double dy, double dz) {
        box(s, boxHeight(s), work);
        work[0] += dx; work[3] += dx; work[1] += dy; work[4] += dy; work[2] += dz; work[5] += dz;
        grid.collect(work, cols, s.y, shift);
        if (cols.n > 0) return false;
        // After blocks, every cell the box spans must hold no fluid.
        for (int x = GameMath.floor(work[0]); x < Math.ceil(work[3]); x++)
            for (int y = GameMath.floor(work[1]); y < Math.ceil(work[4]); y++)
                for (int z = GameMath.floor(work[2]); z < Math.ceil(work[5]); z++)
                    if (fluidOf(grid.get(x, y, z)) != BlockInfo.NO_FLUID) return false;
        return true;
    }

    /**
     * Whether the box (shrunk by 0.001) is in a fluid of this kind. Sets its depth over the feet
     * and adds the mean current of the cells, weakened in cells where it is under 0.4 deep.
     */
    private boolean fluid(MoveState s, int kind, double push) {
        box(s, boxHeight(s), bb);
        double feet = bb[1];
        // Shrunk so that a fluid which only touches a face does not count.
        for (int a = 0; a < 3; a++) { bb[a] += 0.001; bb[a + 3] -= 0.001; }
        double h = 0, fx = 0, fz = 0;
        int n = 0;
        boolean in = false;
        for (int x = GameMath.floor(bb[0]); x < Math.ceil(bb[3]); x++) {
            for (int y = GameMath.floor(bb[1]); y < Math.ceil(bb[4]); y++) {
                for (int z = GameMath.floor(bb[2]); z < Math.ceil(bb[5]); z++) {
                    BlockInfo c = grid.get(x, y, z);
                    if (fluidOf(c) != kind) continue;
                    double top = y + fluidTop(c, x, y, z, kind);
                    if (top < bb[1]) continue;
                    in = true;
                    // h is the deepest surface above the unshrunk feet.
                    h = Math.max(h, top - feet);
                    flow(c, x, y, z, kind);
                    double sc = h < 0.4 ? h : 1;
                    fx += flowX * sc;
                    fz += flowZ * sc;
                    n++;
                }
            }
        }
        if (kind == BlockInfo.WATER_FLUID) s.waterHeight = h; else lavaHeight = h;
        if (n > 0 && (fx != 0 || fz != 0)) {
            fx = fx / n * push;
            fz = fz / n * push;
            double l = Math.sqrt(fx * fx + fz * fz);
            // Near standstill, a current weaker than 0.0045 is raised to that length, so a weak
            // current still moves the body.
            if (Math.abs(s.vx) < 0.003 && Math.abs(s.vz) < 0.003 && l < 0.0045) {
                fx = fx / l * 0.0045;
                fz = fz / l * 0.0045;
            }
            s.vx += fx;
            s.vz += fz;
        }
        return in;
    }

    /** A fluid cell's unit current: downhill toward lower neighbours, or over a drop beside it. */
    private void flow(BlockInfo c, int x, int y, int z, int kind) {
        float own = ownHeight(c);
        double dx = 0, dz = 0;
        for (int d = 0; d < 4; d++) {
            // d from 0 to 3 visits +X, -X, +Z and -Z.
            int ox = d == 0 ? 1 : d == 1 ? -1 : 0, oz = d == 2 ? 1 : d == 3 ? -1 : 0;
            BlockInfo nb = grid.get(x + ox, y, z + oz);
            int nf = fluidOf(nb);
            float g = 0;
            if (nf == kind) {
                // Flow runs toward a lower neighbour, weighted by the height difference.
                g = own - ownHeight(nb);
            } else if (nf == BlockInfo.NO_FLUID && nb.shape.empty) {
                BlockInfo below = grid.get(x + ox, y - 1, z + oz);
                // Beside an empty cell, the same fluid one level down stands in, its height
                // lowered by a fixed amount.
                if (fluidOf(below) == kind) g = own - (ownHeight(below) - 0.8888889f);
            }
            dx += ox * g;
            dz += oz * g;
        }
        double l = Math.sqrt(dx * dx + dz * dz);
        flowX = l < 1.0E-5 ? 0 : dx / l;
        flowZ = l < 1.0E-5 ? 0 : dz / l;
    }

    /**
     * The fluid in a cell. Kinds built from flags alone (walk kinds) carry no fluid field: WATER
     * marks water, FLUID without it lava.
     */
    private static int fluidOf(BlockInfo c) {
        if (c.fluid != BlockInfo.NO_FLUID || !c.is(BlockInfo.FLUID)) return c.fluid;
        return c.is(BlockInfo.WATER) ? BlockInfo.WATER_FLUID : BlockInfo.LAVA_FLUID;
    }

    private static float ownHeight(BlockInfo c) {
        // A fluidHeight of zero or less falls back to the default height.
        return c.fluidHeight > 0 ? c.fluidHeight : 0.8888889f;
    }

    /** The fluid's surface in its cell: full when the same fluid lies above. */
    private float fluidTop(BlockInfo c, int x, int y, int z, int kind) {
        return fluidOf(grid.get(x, y + 1, z)) == kind ? 1f : ownHeight(c);
    }

    /**
     * What the body touches this tick: the flags of the cells it is inside and, on the ground,
     * of the block it stands on. Standing on slime without sneaking damps the speed; a hazard
     * inside, or a block that hurts underfoot without sneaking, counts a harmful tick.
     */
    private void touch(MoveState s) {
        box(s, boxHeight(s), bb);
        int t = 0;
        // Cells are shrunk by 1e-5, so touching faces do not count.
        for (int x = GameMath.floor(bb[0] + 1.0E-5); x <= GameMath.floor(bb[3] - 1.0E-5); x++)
            for (int y = GameMath.floor(bb[1] + 1.0E-5); y <= GameMath.floor(bb[4] - 1.0E-5); y++)
                for (int z = GameMath.floor(bb[2] + 1.0E-5); z <= GameMath.floor(bb[5] - 1.0E-5); z++)
                    t |= grid.get(x, y, z).flags;
        boolean harm = (t & (BlockInfo.HAZARD | BlockInfo.HARMFUL)) != 0;
        if (s.onGround) {
            onPos(s, 0.2f);
            BlockInfo c = grid.get(opX, opY, opZ);
            t |= c.flags;
            if (!shift) {
                double v = Math.abs(s.vy);
                // Slime multiplies horizontal speed by 0.4 + 0.2·|vy| while |vy| is under 0.1; at
                // vy 0 the factor is 0.4.
                if (c.is(BlockInfo.SLIME) && v < 0.1) { s.vx *= 0.4 + v * 0.2; s.vz *= 0.4 + v * 0.2; }
                harm |= c.is(BlockInfo.STEP_HURTS);
            }
        }
        s.touched = t;
        if (harm) s.harmTicks++;
    }

    /** The pose after the tick: glide, swim, crouch or stand, else the first lower one that fits. */
    private void pose(MoveState s) {
        Body b = body;
        // If even the swim box does not fit, the pose flags stay as they were.
        if (!fits(s, b.swimHeight)) return;
        int p = s.fallFlying ? GLIDE : s.swimming ? SWIM : shift ? CROUCH : STAND;
        double h = p == STAND ? b.height : p == CROUCH ? b.crouchHeight : b.swimHeight;
        // Glide and swim already fit at swimHeight, so only stand and crouch fall back.
        if (!fits(s, h)) p = fits(s, b.crouchHeight) ? CROUCH : SWIM;
        s.glidePose = p == GLIDE;
        s.swimPose = p == SWIM;
        s.crouchPose = p == CROUCH;
    }

    private double boxHeight(MoveState s) {
        // The height follows the flags from the last pose call.
        return s.glidePose || s.swimPose ? body.swimHeight : s.crouchPose ? body.crouchHeight : body.height;
    }

    private double eyeHeight(MoveState s) {
        return s.glidePose || s.swimPose ? body.swimEyeHeight : s.crouchPose ? body.crouchEyeHeight : body.eyeHeight;
    }

    private void box(MoveState s, double h, double[] o) {
        float w = body.width / 2f;
        o[0] = s.x - w; o[1] = s.y; o[2] = s.z - w;
        o[3] = s.x + w; o[4] = s.y + h; o[5] = s.z + w;
    }

    /** The box grown toward a move, into out. */
    private static void stretch(double[] b, double dx, double dy, double dz, double[] out) {
        out[0] = b[0] + Math.min(dx, 0); out[3] = b[3] + Math.max(dx, 0);
        out[1] = b[1] + Math.min(dy, 0); out[4] = b[4] + Math.max(dy, 0);
        out[2] = b[2] + Math.min(dz, 0); out[5] = b[5] + Math.max(dz, 0);
    }

    private BlockInfo cell(double x, double y, double z) {
        return grid.get(GameMath.floor(x), GameMath.floor(y), GameMath.floor(z));
    }
}
