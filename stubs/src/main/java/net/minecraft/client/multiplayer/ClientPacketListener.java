// Stand-in for the host's net.minecraft.client.multiplayer.ClientPacketListener, not the real class: only what slib calls.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The client's connection; here only its list of the players online. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    /** Host side: a player joined the server's list. */
    public void add(PlayerInfo info) {
        players.put(info.m_105312_().getId(), info);
    }

    /** getPlayerInfo: null for an id not online. */
    public PlayerInfo m_104949_(UUID id) {
        return players.get(id);
    }
}
