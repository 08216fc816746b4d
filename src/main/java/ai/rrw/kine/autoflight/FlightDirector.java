/*
 * After each client tick, reads the takeoff pilot or the autopilot model and stores the vertical
 * mode, target altitude and commanded look in static fields. The HUD layer draws the bars from
 * those fields. A takeoff takes precedence, and no model or a rescue turns the director off.
 * mode() follows the altitude capture through capture and captureTrough across calls, so it must
 * be called once per tick in order.
 */
package ai.rrw.kine.autoflight;

import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Gui2D;
import ai.rrw.kine.hud.HudDraw;
import ai.rrw.kine.hud.HudLayout;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The flight director of the flight a takeoff or the autopilot is flying: its vertical mode, its
 * target altitude and the look it commands, read after each tick. The vertical mode follows the
 * porpoise cycle's trough, the height the law holds: CLB while the cycles climb (and through a
 * takeoff), ALT* from the end of a climb until the first hold cycle's trough, DESC while the trough
 * lies above the floor's band (and through a landing), else ALT. TOO LOW is the glide sunk more than
 * {@link Autopilot#NEED_HEIGHT} under the floor, where only a rocket climb gets it back up.
 *
 * <p>Its HUD layer draws the director bars: a horizontal bar off the screen centre by the pitch
 * still to turn, a vertical one by the yaw, both at most {@link HudLayout#directorTravel} out; fly
 * the crosshair onto them. TOO LOW is a big red warning.
 */
public final class FlightDirector {
    private FlightDirector() {}

    /**
     * Values returned by verticalMode.
     */
    public static final int CLB = 0, ALT_CAPTURE = 1, ALT = 2, DESC = 3;
    /**
     * BAR is half the bar's length in GUI pixels; the colours are ARGB.
     */
    private static final int BAR = 20, MAGENTA = 0xFFFF44FF, RED = 0xFFFF3030;

    /**
     * active decides whether the bars are drawn; capture holds from the end of a climb until the
     * first hold trough, which shows ALT*.
     */
    private static boolean active, tooLow, capture;
    private static int mode, target;
    /** The commanded look. */
    private static double yaw, pitch;
    /** The trough a capture began at; NaN until the climb has ended. */
    private static double captureTrough = Double.NaN;

    public static boolean isActive() { return active; }
    public static boolean isTooLow() { return tooLow; }
    public static int verticalMode() { return mode; }
    public static int targetAltitude() { return target; }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(FlightDirector::tick);
        Compat.hud("directors", FlightDirector::render);
    }

    private static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        ApModel m = Autopilot.model;
        TakeoffPilot t = Takeoff.pilot(mc, p);
        // Cleared every tick, so any early return leaves the director hidden.
        active = tooLow = false;
        // A takeoff always shows CLB at its cruise height, commanding CLIMB_PITCH while leaning
        // and straight up (-90) otherwise.
        if (t != null) {
            active = capture = true;
            // The capture is armed with no trough yet, so ALT* follows once the takeoff's climb
            // hands over to a cruise.
            captureTrough = Double.NaN;
            mode = CLB;
            target = (int) Math.round(t.cruise);
            yaw = t.yaw;
            pitch = t.lean ? TakeoffModel.CLIMB_PITCH : -90;
            return;
        }
        // Capture is dropped so a later engagement does not start in ALT*.
        if (p == null || !p.isFallFlying() || m == null || m.mode == ApModel.RESCUE) {
            capture = false;
            return;
        }
        active = true;
        // A landing shows DESC toward the spot's top, with the landing law's own look.
        if (m.mode == ApModel.LAND) {
            mode = DESC;
            target = (int) Math.round(m.top);
            yaw = m.landing.yaw;
            pitch = m.landing.pitch;
            return;
        }
        PorpoiseLaw law = m.law;
        target = (int) Math.round(m.floor);
        // A floor of 200 with the glide at y 170 is 30 under it, over 24, so TOO LOW shows.
        tooLow = m.floor - p.getY() > Autopilot.NEED_HEIGHT;
        mode = mode(law, m.floor, p.getY());
        pitch = law.cmd;
        Vec3 v = p.getDeltaMovement();
        // The same yaw choice as ApModel.look before its TURN_RATE clamp, so the bar points at the
        // final course and not at this tick's step.
        yaw = switch (m.mode) {
            case ApModel.NAV -> Double.isNaN(m.fixX) ? m.course : FlightModel3D.velYaw(m.fixX - p.getX(), m.fixZ - p.getZ());
            case ApModel.CIRCLE -> HoldModel.lookYaw(p.getX(), p.getZ(), m.fixX, m.fixZ, FlightModel3D.velYaw(v.x, v.z),
                    law.climbing);
            default -> p.getYRot();
        };
    }

    /** The vertical mode of a cruise over {@code floor}; before the first trough the height stands for it. */
    static int mode(PorpoiseLaw law, double floor, double y) {
        // Climbing arms the capture; the first tick after the climb records the trough; once the
        // law reports a different trough, the capture ends and ALT follows.
        if (law.climbing) {
            capture = true;
            captureTrough = Double.NaN;
        } else if (capture && Double.isNaN(captureTrough)) {
            captureTrough = law.trough;
        } else if (capture && law.trough != captureTrough) {
            capture = false;
        }
        // A trough at or below -1e8 is taken as none yet, and the current height stands in for it.
        double trough = law.trough > -1e8 ? law.trough : y;
        // With a floor of 100, a trough of 99 gives CLB, a trough over 100 + DESC_MARGIN +
        // HOLD_BAND gives DESC, and anything between gives ALT* or ALT.
        return law.climbing || trough < floor ? CLB
                : trough > floor + PorpoiseLaw.DESC_MARGIN + TakeoffModel.HOLD_BAND ? DESC
                : capture ? ALT_CAPTURE : ALT;
    }

    private static void render(Gui2D g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (!active || p == null || !Settings.shows(Settings.displayFlightDirectors)) return;
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight(), cx = w / 2, cy = h / 2;
        // GUI pixels per degree of the vertical field of view.
        double px = h / (double) mc.options.fov().get();
        int travel = HudLayout.directorTravel(h);
        // A commanded pitch further down than the look puts the bar below centre, clamped to
        // travel pixels.
        int dy = (int) Math.round(Math.max(-travel, Math.min(travel, (pitch - p.getXRot()) * px)));
        // wrap180 keeps the offset short: a command of 10 with the look at 350 puts the bar 20
        // degrees to the right.
        int dx = (int) Math.round(Math.max(-travel, Math.min(travel, FlightModel3D.wrap180(yaw - p.getYRot()) * px)));
        HudDraw.line(g, cx - BAR, cy + dy, cx + BAR, cy + dy, MAGENTA);
        HudDraw.line(g, cx + dx, cy - BAR, cx + dx, cy + BAR, MAGENTA);
        if (tooLow) {
            String s = "TOO LOW";
            g.text(mc.font, s, cx - mc.font.width(s) / 2, HudLayout.bigWarningTop(h), RED, true);
        }
    }
}
