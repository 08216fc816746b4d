package ai.rrw.kine;

import ai.rrw.kine.autoflight.Autopilot;
import ai.rrw.kine.autoflight.Takeoff;
import ai.rrw.kine.hud.MiningHud;
import ai.rrw.kine.hud.MobHealthHud;
import ai.rrw.kine.hud.RadioAltimeter;
import ai.rrw.kine.hud.SpeedHud;
import ai.rrw.kine.ui.KineMenu;
import ai.rrw.kine.walk.Walk;
import ai.rrw.kine.walk.WalkRender;
import ai.rrw.kine.walk.WalkTable;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The client entry point: loads the settings and registers every part. */
public class Kine implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("kine");

    @Override
    public void onInitializeClient() {
        Settings.load();
        KineMenu.register();
        MobHealthHud.register();
        RadioAltimeter.register();
        SpeedHud.register();
        MiningHud.register();
        Takeoff.register();
        Autopilot.register();
        WalkTable.register();
        ClientTickEvents.END_CLIENT_TICK.register(WalkTable::tick);
        Walk.register();
        WalkRender.register();
    }
}
