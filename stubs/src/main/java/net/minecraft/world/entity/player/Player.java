// Stand-in for the host's net.minecraft.world.entity.player.Player, not the real class: only what slib calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Player extends net.minecraft.world.entity.LivingEntity {
    /** The player's UUID is its profile's. */
    protected Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.uuid = profile.getId();
    }
}
