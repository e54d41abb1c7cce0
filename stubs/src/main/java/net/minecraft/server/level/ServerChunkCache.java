// Stand-in for the host's net.minecraft.server.level.ServerChunkCache, not the real class: only what slib calls.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** A chunk counts as loaded once any block was set in it. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<ChunkPos, LevelChunk> loaded = new HashMap<>();

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** getChunkNow: the loaded chunk, or null. */
    public LevelChunk m_7131_(int x, int z) {
        if (!level.hasChunk(x, z)) {
            return null;
        }
        return loaded.computeIfAbsent(new ChunkPos(x, z), p -> new LevelChunk(level, p));
    }
}
