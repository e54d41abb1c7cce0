// Stand-in for the host's net.minecraft.client.renderer.block.model.ItemTransforms, not the real class: only what slib calls.
package net.minecraft.client.renderer.block.model;

import java.util.Map;

import net.minecraft.world.item.ItemDisplayContext;

/** A model's transform per display context; contexts not given use no transform. */
public class ItemTransforms {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms(Map.of());

    private final Map<ItemDisplayContext, ItemTransform> byContext;

    public ItemTransforms(Map<ItemDisplayContext, ItemTransform> byContext) {
        this.byContext = Map.copyOf(byContext);
    }

    /** getTransform */
    public ItemTransform m_269404_(ItemDisplayContext context) {
        return byContext.getOrDefault(context, ItemTransform.NO_TRANSFORM);
    }
}
