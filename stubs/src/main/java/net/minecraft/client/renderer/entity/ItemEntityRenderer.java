// Stand-in for the host's net.minecraft.client.renderer.entity.ItemEntityRenderer, not the real class: only what slib calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemEntityRenderer extends EntityRenderer<ItemEntity> {
    private final ItemRenderer itemRenderer;
    private int vanillaDraws;

    public ItemEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.m_174025_();
    }

    /** render: the vanilla way, the stack's model once in its ground transform; counted. */
    @Override
    public void m_7392_(ItemEntity entity, float entityYaw, float partialTicks, PoseStack pose,
            MultiBufferSource buffer, int packedLight) {
        vanillaDraws++;
        ItemStack stack = entity.m_32055_();
        pose.m_85836_();
        itemRenderer.m_115143_(stack, ItemDisplayContext.GROUND, false, pose, buffer, packedLight,
                OverlayTexture.f_118083_, itemRenderer.m_174264_(stack, entity.m_9236_(), null, entity.m_19879_()));
        pose.m_85849_();
    }

    /** Host-side: how many items this renderer drew the vanilla way. */
    public int vanillaDraws() {
        return vanillaDraws;
    }
}
