// Stand-in for the host's net.minecraft.world.entity.LivingEntity, not the real class: only what slib calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected float maxHealth = 20.0F;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** getMaxHealth */
    public float m_21233_() {
        return maxHealth;
    }
}
