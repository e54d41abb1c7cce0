// Stand-in for the host's net.minecraft.server.level.ServerLevel, not the real class: only what slib calls.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    /** Host side: a level of the server's world; it joins the server's levels. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        server.addLevel(this);
    }

    /** getServer */
    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    /** getSeed */
    public long m_7328_() {
        return seed;
    }

    /** getChunkSource */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** players */
    @Override
    public List<ServerPlayer> m_6907_() {
        return m_45976_(ServerPlayer.class, null);
    }
}
