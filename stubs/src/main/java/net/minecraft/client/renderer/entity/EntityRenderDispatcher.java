// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderDispatcher, not the real class: only what slib calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Renders each entity through the renderer registered for its type, players through the player
 * renderer it holds, as the game's does; types without one draw nothing.
 */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final ItemRenderer itemRenderer;
    private boolean shouldRenderShadow = true;

    public EntityRenderDispatcher(ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
        renderers.put(EntityType.f_20532_, new PlayerRenderer(new EntityRendererProvider.Context(this, itemRenderer)));
    }

    /** Host-side: what EntityRenderersEvent.RegisterRenderers hands over; creates the renderer now. */
    public <T extends Entity> EntityRenderer<T> register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        EntityRenderer<T> renderer = provider.m_174009_(new EntityRendererProvider.Context(this, itemRenderer));
        renderers.put(type, renderer);
        return renderer;
    }

    /** Host-side: registers every provider of a map such as RegisterRenderers.renderers(). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void registerAll(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        providers.forEach((type, provider) -> register((EntityType) type, (EntityRendererProvider) provider));
    }

    /** Host-side: the registered renderers by type. */
    public Map<EntityType<?>, EntityRenderer<?>> renderers() {
        return Map.copyOf(renderers);
    }

    /** setRenderShadow */
    public void m_114468_(boolean value) {
        shouldRenderShadow = value;
    }

    /** Host-side. */
    public boolean shouldRenderShadow() {
        return shouldRenderShadow;
    }

    /** render: at (x, y, z) relative to the pose. */
    @SuppressWarnings("unchecked")
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTicks,
            PoseStack pose, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = (EntityRenderer<? super E>) renderers.get(entity.m_6095_());
        if (renderer == null) {
            return;
        }
        pose.m_85836_();
        try {
            pose.m_85837_(x, y, z);
            renderer.m_7392_(entity, yaw, partialTicks, pose, buffer, packedLight);
        } finally {
            pose.m_85849_();
        }
    }
}
