// Stand-in for the host's net.minecraft.world.entity.monster.Silverfish, not the real class: only what slib calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Silverfish extends net.minecraft.world.entity.LivingEntity {
    public Silverfish(EntityType<? extends Silverfish> type, Level level) {
        super(type, level);
    }
}
