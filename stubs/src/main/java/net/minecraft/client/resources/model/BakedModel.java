// Stand-in for the host's net.minecraft.client.resources.model.BakedModel, not the real class: only what slib calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.ItemTransforms;

public interface BakedModel {
    /** isGui3d */
    boolean m_7539_();

    /** getTransforms */
    ItemTransforms m_7442_();

    /** Host-side: a model that is just these two facts. */
    static BakedModel of(boolean gui3d, ItemTransforms transforms) {
        return new BakedModel() {
            @Override
            public boolean m_7539_() {
                return gui3d;
            }

            @Override
            public ItemTransforms m_7442_() {
                return transforms;
            }
        };
    }
}
