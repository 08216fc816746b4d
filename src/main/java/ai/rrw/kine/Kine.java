/*
 * Loads the saved settings, then registers every feature's handlers with the Fabric client events
 * in a fixed order. Most features register their own tick handlers or HUD layers through their
 * register methods. WalkTable is the one exception: its end-of-tick handler is also hooked up
 * directly here. Fabric calls the listeners of one event in the order they were registered. That
 * is why the order of these calls sets which feature sees a tick first, for example Takeoff before
 * Autopilot at the start of a tick.
 */
package ai.rrw.kine;

import ai.rrw.kine.autoflight.Autopilot;
import ai.rrw.kine.autoflight.ElytraFailsafe;
import ai.rrw.kine.autoflight.FlightDirector;
import ai.rrw.kine.autoflight.FallPrevention;
import ai.rrw.kine.autoflight.Guardian;
import ai.rrw.kine.autoflight.Landing;
import ai.rrw.kine.autoflight.Takeoff;
import ai.rrw.kine.autoflight.WaterClutch;
import ai.rrw.kine.combat.AfkProtection;
import ai.rrw.kine.combat.AutoAim;
import ai.rrw.kine.combat.AutoEat;
import ai.rrw.kine.combat.AutoTotem;
import ai.rrw.kine.combat.BowAura;
import ai.rrw.kine.combat.KillAura;
import ai.rrw.kine.combat.ProjectileGlow;
import ai.rrw.kine.combat.ProjectileReticle;
import ai.rrw.kine.fight.CombatMovement;
import ai.rrw.kine.hud.FlightHud;
import ai.rrw.kine.hud.FlightPath;
import ai.rrw.kine.hud.MiningHud;
import ai.rrw.kine.hud.MobHealthHud;
import ai.rrw.kine.hud.NavBeam;
import ai.rrw.kine.hud.NavHud;
import ai.rrw.kine.hud.RadioAltimeter;
import ai.rrw.kine.hud.RangeEndurance;
import ai.rrw.kine.hud.SpeedHud;
import ai.rrw.kine.ui.KineMenu;
import ai.rrw.kine.util.InventoryClicks;
import ai.rrw.kine.walk.BreakLeg;
import ai.rrw.kine.walk.Walk;
import ai.rrw.kine.walk.WalkRender;
import ai.rrw.kine.walk.WalkTable;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The client entry point: loads the settings and registers every part. */
public class Kine implements ClientModInitializer {
    /**
     * One shared logger named "kine"; the autopilot, elytra failsafe and fall prevention write
     * their engage, hand-back and landing messages through it.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("kine");

    @Override
    public void onInitializeClient() {
        // Runs before any registration so that the Settings flags the tick handlers check, such as
        // Settings.autopilot, already hold the saved values on the first tick.
        Settings.load();
        AfkProtection.register();
        InventoryClicks.register();
        KineMenu.register();
        MobHealthHud.register();
        RadioAltimeter.register();
        SpeedHud.register();
        MiningHud.register();
        NavHud.register();
        NavBeam.registerFaint();
        NavBeam.register();
        RangeEndurance.register();
        FlightHud.register();
        FlightPath.register();
        Takeoff.register();
        Autopilot.register();
        FlightDirector.register();
        WalkTable.register();
        // WalkTable's per-tick update is attached to the end of the client tick here rather than
        // inside its own register call.
        ClientTickEvents.END_CLIENT_TICK.register(WalkTable::tick);
        Walk.register();
        BreakLeg.register();
        WalkRender.register();
        Landing.register();
        FallPrevention.register();
        WaterClutch.register();
        Guardian.register();
        ElytraFailsafe.register();
        KillAura.register();
        BowAura.register();
        AutoAim.register();
        AutoTotem.register();
        AutoEat.register();
        CombatMovement.register();
        ProjectileReticle.register();
        ProjectileGlow.register();
    }
}
