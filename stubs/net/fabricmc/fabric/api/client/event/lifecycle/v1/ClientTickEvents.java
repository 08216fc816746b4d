// Stand-in for Fabric API's client tick events, fired by the stand-in Minecraft.tick().
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    public static final Event<StartTick> START_CLIENT_TICK = new Event<>();
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>();

    public interface StartTick { void onStartTick(Minecraft mc); }
    public interface EndTick { void onEndTick(Minecraft mc); }
}
