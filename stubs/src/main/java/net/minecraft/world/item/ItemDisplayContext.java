// Stand-in for the host's net.minecraft.world.item.ItemDisplayContext, not the real class: only what slib calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    GROUND
}
