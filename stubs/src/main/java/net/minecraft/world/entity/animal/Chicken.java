// Stand-in for the host's net.minecraft.world.entity.animal.Chicken, not the real class: only what slib calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Chicken extends Animal {
    public Chicken(EntityType<? extends Chicken> type, Level level) {
        super(type, level);
        maxHealth = 4.0F;
    }
}
