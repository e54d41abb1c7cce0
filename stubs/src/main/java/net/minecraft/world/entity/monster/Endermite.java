// Stand-in for the host's net.minecraft.world.entity.monster.Endermite, not the real class: only what slib calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Endermite extends net.minecraft.world.entity.LivingEntity {
    public Endermite(EntityType<? extends Endermite> type, Level level) {
        super(type, level);
    }
}
