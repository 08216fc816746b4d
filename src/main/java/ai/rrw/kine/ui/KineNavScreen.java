/*
 * Shows and edits navigation settings held by Nav: the mode, a dial for the selected heading,
 * typed target coordinates and the arrival policy. items rebuilds the clickable and label Items
 * from Nav's state on every render and click, so changes made through Nav show at once.
 * KineSettingsScreen draws the Items and routes clicks to their actions. Typed digits stay in
 * local text until Enter hands them to Nav.setTarget. The wrapper must call mouseDown, mouseDrag
 * and mouseUp in order for dragging on the dial to work.
 */
package ai.rrw.kine.ui;

import ai.rrw.kine.autoflight.Nav;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Gui2D;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import static ai.rrw.kine.ui.KineSettingsScreen.GREY;
import static ai.rrw.kine.ui.KineSettingsScreen.WHITE;
import static ai.rrw.kine.ui.KineSettingsScreen.tr;

/**
 * The navigation screen: the nav mode, a compass dial for the selected heading (click or drag), the
 * target x and z typed into two fields, and the arrival policy. The release wrapper forwards keys
 * and mouse input.
 */
public abstract class KineNavScreen extends Screen {
    /**
     * Dial centre is at half the width and DIAL_Y, with radius DIAL_R; items uses it to place
     * labels and mouseDown to hit-test clicks.
     */
    private static final int DIAL_Y = 105, DIAL_R = 40;
    /** The field being typed into: 0 none, 1 x, 2 z. */
    private int field;
    /**
     * Seeded from the current target when the screen opens.
     */
    private String xText = "", zText = "";
    private boolean dragging;

    protected KineNavScreen() {
        super(Component.translatable("kine.nav.title"));
        if (Nav.hasTarget()) {
            xText = String.valueOf(Nav.targetX());
            zText = String.valueOf(Nav.targetZ());
        }
    }

    private List<KineSettingsScreen.Item> items() {
        List<KineSettingsScreen.Item> out = new ArrayList<>();
        // Mode buttons sit side by side, each a third of the width, at x = ordinal · w.
        int w = width / 3;
        for (Nav.Mode m : Nav.Mode.values())
            out.add(new KineSettingsScreen.Item(m.ordinal() * w, 24, w, m.name(), m == Nav.mode() ? WHITE : GREY, true,
                    () -> Nav.setMode(m)));
        if (Nav.mode() == Nav.Mode.SELECTED) {
            // The heading is rounded, then taken modulo 360, so 359.6 shows as 000.
            String hdg = Nav.hasHeading() ? String.format("%03d", Math.round(Nav.selectedHeading()) % 360) : "---";
            out.add(new KineSettingsScreen.Item(width / 2 - 21, DIAL_Y - DIAL_R - 14, 50, "HDG " + hdg, WHITE, false, null));
            // Each row gives a label and its unit x and y offsets; N sits above the centre.
            for (String[] c : new String[][]{{"N", "0", "-1"}, {"E", "1", "0"}, {"S", "0", "1"}, {"W", "-1", "0"}})
                out.add(new KineSettingsScreen.Item(width / 2 - 3 + Integer.parseInt(c[1]) * DIAL_R,
                        DIAL_Y - 4 + Integer.parseInt(c[2]) * DIAL_R, 6, c[0], GREY, false, null));
        } else if (Nav.mode() == Nav.Mode.MANAGED) {
            // The focused field shows a trailing underscore and draws white; clicking a field
            // focuses it.
            out.add(new KineSettingsScreen.Item(width / 2 - 90, 70, 80, "X " + xText + (field == 1 ? "_" : ""),
                    field == 1 ? WHITE : GREY, true, () -> field = 1));
            out.add(new KineSettingsScreen.Item(width / 2 + 10, 70, 80, "Z " + zText + (field == 2 ? "_" : ""),
                    field == 2 ? WHITE : GREY, true, () -> field = 2));
            String target = Nav.hasTarget() ? Nav.targetX() + " " + Nav.targetZ() : "--";
            out.add(new KineSettingsScreen.Item(width / 2 - 40, 90, 120, tr("kine.nav.target") + " " + target, WHITE, false, null));
        }
        out.add(new KineSettingsScreen.Item(20, 170, 80, tr("kine.nav.arrival"), WHITE, false, null));
        for (Nav.Arrival a : Nav.Arrival.values())
            out.add(new KineSettingsScreen.Item(20 + a.ordinal() * 90, 185, 85, a.label, a == Nav.arrival() ? WHITE : GREY, true,
                    () -> Nav.setArrival(a)));
        return out;
    }

    public void renderScreen(Gui2D g, int mouseX, int mouseY, float partial, Runnable vanillaRender) {
        vanillaRender.run();
        KineSettingsScreen.draw(g, items());
    }

    /** Digits and minus type into the focused field; Enter sets the target, Tab switches field. */
    public boolean keyDown(int key) {
        // Without a focused field, no key is consumed.
        if (field == 0) return false;
        for (char c : "0123456789-".toCharArray()) {
            if (key == Compat.keyCode(String.valueOf(c))) {
                // Text has no length limit and accepts a minus anywhere; parsing at Enter rejects
                // bad input.
                if (field == 1) xText += c; else zText += c;
                return true;
            }
        }
        if (key == Compat.keyCode("backspace")) {
            if (field == 1 && !xText.isEmpty()) xText = xText.substring(0, xText.length() - 1);
            if (field == 2 && !zText.isEmpty()) zText = zText.substring(0, zText.length() - 1);
        } else if (key == Compat.keyCode("tab")) {
            // Swaps field 1 and field 2.
            field = 3 - field;
        } else if (key == Compat.keyCode("enter")) {
            try {
                // Empty or malformed text throws, which keeps the field focused and the text
                // unchanged; success clears the focus.
                Nav.setTarget(Integer.parseInt(xText), Integer.parseInt(zText));
                field = 0;
            } catch (NumberFormatException e) {
                return true;
            }
        } else {
            // Keys other than these pass through unconsumed.
            return false;
        }
        return true;
    }

    public boolean mouseDown(double x, double y, int button) {
        if (button != 0) return false;
        // A left click inside the dial starts a drag and sets the heading at once.
        if (Nav.mode() == Nav.Mode.SELECTED && Math.hypot(x - width / 2.0, y - DIAL_Y) <= DIAL_R) {
            dragging = true;
            return mouseDrag(x, y);
        }
        // Any other left click clears the focus before dispatch; a field's own action then focuses
        // it again.
        field = 0;
        return KineSettingsScreen.click(items(), x, y);
    }

    /** Dragging on the dial turns the selected heading to the pointer: up is north, right is east. */
    public boolean mouseDrag(double x, double y) {
        if (!dragging) return false;
        // atan2 of the x offset and the upward offset: up gives 0, right 90, down 180 and left
        // -90.
        Nav.setHeading(Math.toDegrees(Math.atan2(x - width / 2.0, DIAL_Y - y)));
        return true;
    }

    public void mouseUp() {
        // Ends the drag, so later moves stop turning the heading.
        dragging = false;
    }
}
