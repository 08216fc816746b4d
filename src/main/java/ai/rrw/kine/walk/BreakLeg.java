/*
 * Forwards every Walk.Leg call to Breaker's static methods, so the walk reaches the break logic
 * only through the leg interface. The methods keep no state of their own, and results come
 * straight from Breaker.
 */
package ai.rrw.kine.walk;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** The walk's break leg: {@link Breaker}, registered with the walk at start. */
public final class BreakLeg implements Walk.Leg {
    private BreakLeg() {}

    /**
     * Replaces whatever leg Walk held before.
     */
    public static void register() { Walk.leg = new BreakLeg(); }

    /**
     * Each override is a direct pass-through, so Breaker's rules on call order apply unchanged.
     */
    @Override public void update(Minecraft mc, LocalPlayer p, Planner.Plan plan) { Breaker.update(mc, p, plan); }
    @Override public boolean active() { return Breaker.active(); }
    @Override public boolean yielding() { return Breaker.yielding(); }
    @Override public float[] centre() { return Breaker.centre(); }
    @Override public boolean stepJump() { return Breaker.stepJump(); }
    @Override public float[] aim(LocalPlayer p, float viewPitch) { return Breaker.aim(p, viewPitch); }
    @Override public long takeGivenUp() { return Breaker.takeGivenUp(); }
    @Override public boolean takeDone() { return Breaker.takeDone(); }
    @Override public String lastWhy() { return Breaker.lastWhy(); }
    @Override public void afterOpen(Minecraft mc, LocalPlayer p) { Breaker.afterOpen(mc, p); }
    @Override public void finish(Minecraft mc) { Breaker.finish(mc); }
    @Override public void beforeKeybinds(Minecraft mc) { Breaker.beforeKeybinds(mc); }
    @Override public boolean holdAttack(boolean down) { return Breaker.holdAttack(down); }
}
