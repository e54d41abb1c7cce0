// Stand-in for the host's net.minecraft.server.MinecraftServer, not the real class: only what slib calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {
    private final WorldData worldData;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private int tickCount;

    /** Host side: a server for the world of that name, with no levels yet. */
    public MinecraftServer(String levelName) {
        this.worldData = () -> levelName;
    }

    /** Host side: ServerLevel's constructor calls this. */
    public void addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
    }

    /** Host side: one server tick: the tick count rises, then every level ticks. */
    public void tick() {
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    /** getLevel: null for a dimension the server lacks. */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getWorldData */
    public WorldData m_129910_() {
        return worldData;
    }
}
