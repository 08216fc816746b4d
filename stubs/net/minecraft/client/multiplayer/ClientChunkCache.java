// Stand-in for Minecraft's ClientChunkCache: the client level's loaded chunks.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;

public final class ClientChunkCache {
    private final ClientLevel level;

    ClientChunkCache(ClientLevel level) { this.level = level; }

    /** The loaded chunk, or null; the stand-in never loads one on request. */
    public LevelChunk getChunk(int cx, int cz, boolean load) { return level.getChunk(cx, cz); }
}
