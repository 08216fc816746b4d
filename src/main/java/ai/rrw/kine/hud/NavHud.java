package ai.rrw.kine.hud;

import ai.rrw.kine.Settings;
import ai.rrw.kine.autoflight.Autopilot;
import ai.rrw.kine.autoflight.FlightDirector;
import ai.rrw.kine.autoflight.Guardian;
import ai.rrw.kine.autoflight.HoldModel;
import ai.rrw.kine.autoflight.Landing;
import ai.rrw.kine.autoflight.Nav;
import ai.rrw.kine.autoflight.Takeoff;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Gui2D;
import ai.rrw.kine.util.Compass;
import ai.rrw.kine.util.KineTime;
import ai.rrw.kine.util.Readouts;
import ai.rrw.kine.util.Smoothing;
import ai.rrw.kine.walk.Walk;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/**
 * Heading arc across the top of the screen plus a navigation block centred
 * above the lower annunciator row: "HDG ..." or "COORD x z", then
 * "DIST ...    ETA ..." (or a landing/holding phase line). While walking
 * toward a destination, the walk readouts take over the centre block.
 * The "INSUFFICIENT DURABILITY" warning is flight-only.
 */
public final class NavHud {
    private NavHud() {}

    /**
     * Headings within ±60° of the current one are drawn, compressed into ±24° of arc angle. The
     * scale is 24/60 = 0.4, so a tick 30° off heading sits 12° from straight up.
     */
    private static final double ARC_HALF_DEG = 24.0, ARC_VIS_HDG = 60.0;
    /** Top margin (px) of the boxed heading readout. */
    private static final int ARC_BOX_TOP = 4;

    // Autopilot time-to-target smoothing (see smoothEta): the raw estimate follows the
    // current speed, which flickers, so an eased value is shown that snaps only on
    // large changes.
    private static final double ETA_TC = 12.0;  // smoothing time constant (s)
    /**
     * NaN means no ETA has been shown yet. A zero timestamp means there was no previous call, so
     * the first dt is 0 and forces a snap.
     */
    private static double etaShown = Double.NaN;
    private static long etaNanos = 0;

    public static void register() {
        Compat.hud("nav", NavHud::render);
    }

    private static void render(Gui2D g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return;
        Font font = mc.font;
        int W = mc.getWindow().getGuiScaledWidth();
        int H = mc.getWindow().getGuiScaledHeight();
        int cx = W / 2, cy = H / 2;
        int lh = font.lineHeight;

        if (Settings.shows(Settings.displayHeadingArc)) drawHeadingArc(g, mc, cx, cy);

        // Three text rows:
        //  - warning row: INSUFFICIENT DURABILITY (flight-only)
        //  - annunciatorUpper: COORD/HDG line, mode line, AP
        //  - annunciatorLower: DIST/ETA line, target altitude
        boolean readouts = Settings.shows(Settings.displayNavReadouts);
        int durY = HudLayout.warningRow(H, lh);
        int etaY = HudLayout.annunciatorLower(H, lh);
        int lineY = HudLayout.annunciatorUpper(H, lh);

        // the nav block hides while TOO LOW shows (unless landing)
        // or with the readouts toggled off
        Nav.Mode mode = Nav.mode();
        boolean landing = Nav.landing();
        // The autopilot block needs the readouts toggle, a nav mode other than OFF, and either no
        // TOO LOW state or an active landing.
        boolean navCenter = readouts && mode != Nav.Mode.OFF && (!FlightDirector.isTooLow() || landing);
        String top = null, line2 = null;
        double dist = 0;
        if (navCenter) {
            top = mode == Nav.Mode.SELECTED
                    ? (Nav.hasHeading() ? "HDG " + Readouts.heading(Math.round(Nav.selectedHeading())) : "HDG ---")
                    : (Nav.hasTarget() ? "COORD " + Nav.targetX() + " " + Nav.targetZ() : "COORD --");
            // DIST+ETA pair only for a managed target
            if (mode == Nav.Mode.MANAGED && Nav.hasTarget()) {
                // The +0.5 aims at the centre of the target block. Only horizontal distance
                // counts, so altitude difference is ignored.
                double hdx = Nav.targetX() + 0.5 - p.getX(), hdz = Nav.targetZ() + 0.5 - p.getZ();
                dist = Math.sqrt(hdx * hdx + hdz * hdz);
                // landing and holding replace the DIST/ETA line with their own phase readout
                line2 = landing ? "LANDING"
                        : Nav.holding() ? holdLine(mc)
                        : "DIST " + Readouts.distance(dist)
                        + "    ETA " + Readouts.eta(smoothEta(dist / RangeEndurance.speedEstimate()));
            }
        }

        // Walk readouts (independently toggled) take over the centre block
        // while walking, or while not in flight.
        boolean walkBlock = Settings.walkReadouts && Walk.etaShowing()
                && Walk.destination() != null
                && (Walk.active() || !Settings.inFlight());
        if (walkBlock) {
            int[] wd = Walk.destination();
            double wy = Walk.destinationY();
            // A NaN destination height is left out. Whole heights print without decimals (64.0
            // gives "64"), others with one decimal (64.5 gives "64.5"). The 1e-6 tolerance absorbs
            // floating-point error.
            String ys = Double.isNaN(wy) ? "" : " "
                    + (Math.abs(wy - Math.rint(wy)) < 1e-6
                            ? String.valueOf((long) Math.rint(wy))
                            : String.format(Locale.ROOT, "%.1f", wy));
            // The height, when known, sits between the two destination coordinates.
            top = "COORD " + wd[0] + ys + " " + wd[1];
            line2 = "DIST " + Readouts.distance(Walk.distanceLeft())
                    + "    ETA " + Readouts.eta(Walk.etaSeconds());
            // Forced on so the walk block draws even when the autopilot block was hidden or nav is
            // OFF. Its lines replace any autopilot text built above.
            navCenter = true;
        }
        // walk readouts are blue, autopilot readouts green
        int centerColor = walkBlock ? 0xFF3CE6FF : 0xFF44FF44;
        // the mode/AP annunciators are placed to clear the centre block's widest line
        int halfCenter = top == null ? 0 : Math.max(font.width(top), line2 == null ? 0 : font.width(line2)) / 2;
        // Published before drawing so other layers read this frame's width.
        lastHalfCenter = navCenter ? halfCenter : 0;
        drawModeAnnunciator(g, mc, cx, lineY, etaY, halfCenter);
        // AP: green while the autopilot or a takeoff is flying, red otherwise
        if (readouts && Settings.autopilot) {
            int apX = HudLayout.apLeftEdge(cx, halfCenter);
            boolean flying = Autopilot.isEngaged() || Takeoff.active();
            g.text(font, "AP", apX, lineY, flying ? 0xFF44FF44 : 0xFFFF3030, true);
        }
        // The mode and AP annunciators are drawn before this return, so they show even without a
        // centre block.
        if (!navCenter) return;
        g.text(font, top, cx - font.width(top) / 2, lineY, centerColor, true);
        // line2 is null in SELECTED mode or with no managed target. Returning here also skips the
        // durability warning, which then needs a managed target.
        if (line2 == null) return;
        g.text(font, line2, cx - font.width(line2) / 2, etaY, centerColor, true);

        if (walkBlock) return; // no durability warning for walking
        // warn when the remaining range falls short of the straight-line distance
        double range = RangeEndurance.rangeMeters();
        // dist stays 0 unless a managed target exists. A negative range never warns. The warning
        // row is left to takeoff, landing and rescue when they use it.
        if (!landing && range >= 0 && range < dist
                && !Takeoff.usesWarningRow()
                && !Landing.valid()
                && !Guardian.rescuing()) {
            String warn = "INSUFFICIENT DURABILITY";
            int warnW = font.width(warn);
            g.text(font, warn, cx - warnW / 2, durY, 0xFFFF3030, true);
        }
    }

    private static void drawHeadingArc(Gui2D g, Minecraft mc, int cx, int cy) {
        LocalPlayer p = mc.player;
        if (p == null) return;
        Font font = mc.font;
        int lh = font.lineHeight;
        double hdg = Compass.heading(p.getYRot());
        // ticks start below the boxed readout and arc around the screen centre
        int boxH = lh + 2;
        int apexY = ARC_BOX_TOP + boxH + 4;
        // R is the arc radius, measured from screen centre up to just below the heading box.
        // Windows too short for a 20 px radius get no arc.
        double R = cy - apexY;
        if (R < 20) return;
        final double scale = ARC_HALF_DEG / ARC_VIS_HDG;

        for (int h = 0; h < 360; h += 10) {
            // Wrapping into [-180, 180) makes heading 350 seen from 10 read as -20 rather than
            // 340.
            double d = Mth.wrapDegrees((float) (h - hdg));
            if (Math.abs(d) > ARC_VIS_HDG) continue;
            double a = Math.toRadians(d * scale);
            // sin: + = right, - = left; drawn angle from "up" is +a
            double sin = Math.sin(a), cos = Math.cos(a);
            // Every third tick (each 30°) is longer and labelled.
            boolean major = (h % 30 == 0);
            int tlen = major ? 7 : 4;
            int xo = cx + (int) Math.round(R * sin);
            // Screen y grows downward, so the upward component is subtracted.
            int yo = cy - (int) Math.round(R * cos);
            int xi = cx + (int) Math.round((R - tlen) * sin);
            int yi = cy - (int) Math.round((R - tlen) * cos);
            HudDraw.line(g, xi, yi, xo, yo, 0xFFFFFFFF);
            if (major) {
                String lbl = headingLabel(h);
                double lr = R - tlen - 2;       // label just inboard of the major tick
                int lx = cx + (int) Math.round(lr * sin) - font.width(lbl) / 2;
                int ly = cy - (int) Math.round(lr * cos);
                g.text(font, lbl, lx, ly, 0xFFFFFFFF, true);
            }
        }

        // boxed current heading readout
        String hs = Readouts.heading((int) Math.round(hdg) % 360);
        int bw = font.width(hs) + 8;
        int bx = cx - bw / 2;
        g.fill(bx, ARC_BOX_TOP, bx + bw, ARC_BOX_TOP + boxH, 0x90000000);
        g.outline(bx, ARC_BOX_TOP, bw, boxH, 0xFFFFFFFF);
        g.text(font, hs, cx - font.width(hs) / 2, ARC_BOX_TOP + (boxH - lh) / 2 + 1, 0xFFFFFFFF, true);

        // selected-heading marker
        if (Nav.mode() == Nav.Mode.SELECTED && Nav.hasHeading()) {
            double d = Mth.wrapDegrees((float) (Nav.selectedHeading() - hdg));
            // A selected heading beyond the visible arc pins to the nearest arc end.
            d = Math.max(-ARC_VIS_HDG, Math.min(ARC_VIS_HDG, d));   // clamp at the arc ends
            double a = Math.toRadians(d * scale);
            double sin = Math.sin(a), cos = Math.cos(a);
            int tx = cx + (int) Math.round(R * sin), ty = cy - (int) Math.round(R * cos);
            double bcx = cx + (R + 7) * sin, bcy = cy - (R + 7) * cos;  // marker base, outboard
            // The arc point is (sin a, -cos a), so its tangent is (cos a, sin a). The 8 px base
            // sits 7 px outboard and the tip touches the arc.
            double tgx = cos, tgy = sin;                                // tangential direction
            int b1x = (int) Math.round(bcx - tgx * 4), b1y = (int) Math.round(bcy - tgy * 4);
            int b2x = (int) Math.round(bcx + tgx * 4), b2y = (int) Math.round(bcy + tgy * 4);
            int green = 0xFF44FF44;
            HudDraw.line(g, tx, ty, b1x, b1y, green);
            HudDraw.line(g, tx, ty, b2x, b2y, green);
            HudDraw.line(g, b1x, b1y, b2x, b2y, green);
        }
    }

    private static String headingLabel(int h) {
        return switch (h) {
            case 0 -> "N";
            case 90 -> "E";
            case 180 -> "S";
            case 270 -> "W";
            // Numeric labels are in tens: 30 shows "3", 120 shows "12".
            default -> Integer.toString(h / 10);     // numeric elsewhere
        };
    }

    /** Flight-director vertical mode annunciator: a 2-line column left of the
     *  centre block with the vertical mode above the target altitude
     *  (CLB and DESC yellow, ALT* amber, ALT green). */
    private static void drawModeAnnunciator(Gui2D g, Minecraft mc, int cx, int lineY, int etaY, int halfCenter) {
        if (!Settings.shows(Settings.displayFlightDirectors) || !FlightDirector.isActive()) return;
        int vm = FlightDirector.verticalMode();
        String l1; int col;
        // Only codes 0, 1 and 3 are named. Any other value, including 2, shows ALT.
        if (vm == 0) { l1 = "CLB"; col = 0xFFFFC400; }
        else if (vm == 3) { l1 = "DESC"; col = 0xFFFFC400; }
        else if (vm == 1) { l1 = "ALT*"; col = 0xFFFFEE00; }
        else { l1 = "ALT"; col = 0xFF44FF44; }
        String l2 = Integer.toString(FlightDirector.targetAltitude());
        int blockW = Math.max(mc.font.width(l1), mc.font.width(l2));
        // The column's right edge clears the centre block. Both lines are centred within the wider
        // of the two.
        int x = HudLayout.modeRightEdge(cx, halfCenter) - blockW;
        g.text(mc.font, l1, x + (blockW - mc.font.width(l1)) / 2, lineY, col, true);
        g.text(mc.font, l2, x + (blockW - mc.font.width(l2)) / 2, etaY, col, true);
    }

    /** DIST/ETA line text while holding at the destination. */
    private static String holdLine(Minecraft mc) {
        if (Nav.arrival() == Nav.Arrival.HOLD_TILL_DAY && mc.level != null) {
            if (mc.level.isThundering()) return "HOLDING, STORM";
            // Game ticks run at 20 per second, hence the division by 20.
            int ticks = HoldModel.ticksToDawn(Compat.overworldTime(mc.level), mc.level.getRainLevel(1f));
            return "HOLDING, LAND IN " + KineTime.format(ticks / 20.0);
        }
        return "HOLDING";
    }

    /** Half-width of the centre block, captured at render time so other
     *  layers can lay out around it. 0 when hidden. */
    private static int lastHalfCenter;
    public static int lastHalfCenter() { return lastHalfCenter; }

    /** Reset the ETA smoothing state. */
    public static void resetEta() { etaShown = Double.NaN; etaNanos = 0; }

    /** Display-side ETA smoothing: the shown value counts down with real time and
     *  eases toward the raw estimate with time constant {@link #ETA_TC}. It snaps to
     *  the raw value on the first call, after a pause longer than a second, or when
     *  the two diverge grossly. */
    private static double smoothEta(double raw) {
        long now = System.nanoTime();
        double dt = etaNanos == 0 ? 0 : (now - etaNanos) / 1e9;
        etaNanos = now;
        // snap on first value, a pause (dt gap) or a gross divergence; otherwise
        // count down by elapsed time and ease toward the raw estimate
        if (Double.isNaN(etaShown) || dt <= 0 || dt > 1.0 || Math.abs(raw - etaShown) > Math.max(30.0, raw * 0.5)) {
            etaShown = raw;
        } else {
            // Counting down first keeps the shown value falling in real time even while the raw
            // estimate holds steady. It is floored at 0.
            etaShown = Math.max(0.0, etaShown - dt);
            etaShown = Smoothing.toward(etaShown, raw, dt, ETA_TC);
        }
        return etaShown;
    }

}
