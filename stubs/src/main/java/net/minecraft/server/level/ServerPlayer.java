// Stand-in for the host's net.minecraft.server.level.ServerPlayer, not the real class: only what slib calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    /** Its server (m_20194_) is the level's. */
    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
    }
}
