/*
 * Builds the whole screen again as a flat list of placed items for every frame and every click, so
 * drawing and hit-testing always show the current settings and the selected section. renderScreen
 * lets the game draw first and then paints the items over it. mouseClicked rebuilds the same list
 * and runs the action of the first item under a left click. The selected section is the only state
 * the screen keeps itself. Every action changes Settings or that section, and the next rebuild
 * shows the result. Closing puts back the screen this one was opened from.
 */
package ai.rrw.kine.ui;

import ai.rrw.kine.Settings;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Gui2D;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The settings screen: the master switch, a tab per section with its switch, and every option of
 * the selected section with its value. A click cycles a toggle, mode or choice; a level steps with
 * its arrows. The release wrapper draws it through renderScreen.
 */
public abstract class KineSettingsScreen extends Screen {
    /**
     * Colours as ARGB with full alpha: white text, grey for unselected tabs and unavailable
     * options, green and red for on and off values, and the frame grey.
     */
    static final int WHITE = 0xFFFFFFFF, GREY = 0xFF808080, ON = 0xFF55FF55, OFF = 0xFFFF5555, FRAME = 0xFF606060;
    /**
     * ROW is the spacing of option rows and also the hit height of an unframed item in click; TOP
     * is the y of the first option row.
     */
    private static final int ROW = 9, TOP = 50;
    private final Screen parent;
    private Settings.Section section = Settings.Section.HUD;

    protected KineSettingsScreen(Screen parent) {
        super(Component.translatable("kine.settings.title"));
        this.parent = parent;
    }

    /** A clickable or plain piece of the screen. */
    record Item(int x, int y, int w, String text, int color, boolean framed, Runnable click) {}

    private List<Item> items() {
        List<Item> out = new ArrayList<>();
        out.add(new Item(4, 6, 40, tr("kine.settings.reset"), WHITE, true, Settings::resetDefaults));
        out.add(new Item(width - 84, 6, 40, tr("kine.settings.nav"), WHITE, true,
                () -> Compat.setScreen(minecraft, Compat.navScreen())));
        out.add(onOff(width - 40, 6, Settings.enabled(), () -> Settings.setEnabled(!Settings.enabled())));
        // Integer division, so with four sections and a width of 322 each tab is 80 wide and the
        // last 2 pixels stay empty.
        int tabW = width / Settings.Section.values().length;
        for (Settings.Section s : Settings.Section.values()) {
            // Each tab's action selects its own section; the selected tab is drawn white and the
            // others grey.
            out.add(new Item(s.ordinal() * tabW, 22, tabW, s.name(), s == section ? WHITE : GREY, true, () -> section = s));
        }
        out.add(new Item(20, 37, 120, section.title, WHITE, false, null));
        // The switch's action uses this copy, so it toggles the section that was shown when the
        // list was built.
        Settings.Section shown = section;
        out.add(onOff(width - 60, 37, Settings.sectionOn(shown), () -> Settings.setSectionOn(shown, !Settings.sectionOn(shown))));
        int y = TOP;
        for (Settings.Option o : Settings.ALL) {
            if (o.section != section) continue;
            out.add(new Item(20, y, 200, tr("kine.option." + o.key), WHITE, false, null));
            // While parkour is not allowed, the option shows a grey label with no action, so its
            // value cannot be changed here.
            if (o == Settings.WALK_PARKOUR && !Settings.parkourAllowed()) {
                out.add(new Item(width - 100, y, 80, tr("kine.settings.unavailable"), GREY, false, null));
            } else if (o.isLevel()) {
                // The arrows ask setLevel for one step down or up from the current value.
                out.add(new Item(width - 100, y, 10, "<", WHITE, false, () -> o.setLevel(o.value() - 1)));
                out.add(new Item(width - 80, y, 40, o.label(), WHITE, false, null));
                out.add(new Item(width - 40, y, 10, ">", WHITE, false, () -> o.setLevel(o.value() + 1)));
            } else {
                // A value of 0 is drawn red as off and any other value green.
                out.add(new Item(width - 100, y, 80, o.label(), o.value() == 0 ? OFF : ON, false, o::cycle));
            }
            // Rows stack downward, so the third option of a section sits at 50 + 2 * 9 = 68.
            y += ROW;
        }
        return out;
    }

    /**
     * A framed switch 30 wide showing ON or OFF in the matching colour.
     */
    private static Item onOff(int x, int y, boolean on, Runnable click) {
        return new Item(x, y, 30, on ? "ON" : "OFF", on ? ON : OFF, true, click);
    }

    static String tr(String key) {
        return Component.translatable(key).getString();
    }

    public void renderScreen(Gui2D g, int mouseX, int mouseY, float partial, Runnable vanillaRender) {
        // The game's own drawing goes first so the items are painted on top of it.
        vanillaRender.run();
        draw(g, items());
    }

    static void draw(Gui2D g, List<Item> items) {
        for (Item i : items) {
            // The frame starts 2 above the text and is 12 high; framed text is indented 3 pixels
            // inside it.
            if (i.framed()) g.outline(i.x(), i.y() - 2, i.w(), 12, FRAME);
            g.text(Minecraft.getInstance().font, i.text(), i.x() + (i.framed() ? 3 : 0), i.y(), i.color(), true);
        }
    }

    /** Runs the action of the item under the point, if any: a framed one within its frame, a row's on its own lines. */
    static boolean click(List<Item> items, double x, double y) {
        for (Item i : items) {
            // Items without an action are skipped. A framed item's hit area runs from y - 2 to y +
            // 10 inside its frame, and a plain one's from y to y + ROW. The first match in list
            // order wins.
            if (i.click() != null && x >= i.x() && x < i.x() + i.w()
                    && y >= i.y() - (i.framed() ? 2 : 0) && y < i.y() + (i.framed() ? 10 : ROW)) {
                i.click().run();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button 0 counts. The list is rebuilt here so the hit areas match the current width
        // and section.
        return event.button() == 0 && click(items(), event.x(), event.y());
    }

    @Override
    public void onClose() {
        // Hands control back to the screen this one was opened from.
        Compat.setScreen(minecraft, parent);
    }
}
