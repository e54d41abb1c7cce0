// Stand-in for the host's net.minecraft.client.renderer.block.model.ItemTransform, not the real class: only what slib calls.
package net.minecraft.client.renderer.block.model;

import org.joml.Vector3f;

public class ItemTransform {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(1f, 1f, 1f));

    /** scale (rotation and translation are not modelled) */
    public final Vector3f f_111757_;

    public ItemTransform(Vector3f scale) {
        this.f_111757_ = scale;
    }
}
