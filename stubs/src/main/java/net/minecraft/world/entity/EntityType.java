// Stand-in for the host's net.minecraft.world.entity.EntityType, not the real class: only what slib calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {
    /** ITEM */
    public static final EntityType<ItemEntity> f_20461_ = new EntityType<>("minecraft:item", 0.25F, 0.25F);
    /** PLAYER */
    public static final EntityType<Player> f_20532_ = new EntityType<>("minecraft:player", 0.6F, 1.8F);
    /** CHICKEN */
    public static final EntityType<Chicken> f_20555_ = new EntityType<>("minecraft:chicken", 0.4F, 0.7F);

    private final String id;
    private final float width;
    private final float height;

    /** Host side: a type with its id and its entities' size. */
    public EntityType(String id, float width, float height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    @Override
    public String toString() {
        return id;
    }
}
