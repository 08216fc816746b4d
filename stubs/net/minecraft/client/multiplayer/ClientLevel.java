// Stand-in for Minecraft's ClientLevel: the client's copy of the world.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientChunkCache getChunkSource() { return chunkSource; }

    /** A new chunk fires Fabric's chunk load event. */
    @Override public boolean loadChunk(int cx, int cz) {
        if (!super.loadChunk(cx, cz)) return false;
        for (ClientChunkEvents.Load l : ClientChunkEvents.CHUNK_LOAD.listeners()) l.onChunkLoad(this, getChunk(cx, cz));
        return true;
    }

    public Iterable<Entity> entitiesForRendering() { return new ArrayList<>(entities); }

    public long getOverworldClockTime() { return dayTime; }

    /** The parts of the level's dragons, which are no entities of the level themselves. */
    public List<EnderDragonPart> dragonParts() {
        List<EnderDragonPart> l = new ArrayList<>();
        for (Entity e : entities) if (e instanceof EnderDragon d) l.addAll(List.of(d.parts));
        return l;
    }

    public void addEntity(Entity e) { entities.add(e); }

    public void removeDead() { entities.removeIf(Entity::isRemoved); }

    /** Leaves the world with this reason: the client has no level or player after. */
    public void disconnect(net.minecraft.network.chat.Component reason) {
        // Clears the client's level, player and hit result at once; Minecraft's only closes the
        // connection, and the client clears them afterwards.
        standin.game.Log.event("disconnect", reason.getString());
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        mc.level = null;
        mc.player = null;
        mc.hitResult = null;
    }

    /** A block update from the server: the client's level applies it. */
    public void setServerVerifiedBlockState(BlockPos pos, BlockState state, int flags) {
        // Sets the block straight away; Minecraft first checks its pending predictions for the
        // position.
        setBlock(pos, state, flags);
    }
}
