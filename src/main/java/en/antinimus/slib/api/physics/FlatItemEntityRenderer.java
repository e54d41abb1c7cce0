/*
 * Draws dropped item entities flat on the ground when ItemPhysics is enabled and its check on the
 * entity passes, and hands every other case to the inherited renderer. In the flat path it lifts
 * the model by its ground-display y scale, turns it by the yaw ItemPhysics supplies, lays non-3D
 * models down with a 90 degree turn, and draws one to five copies depending on the stack,
 * scattering copies from a reseeded random.
 */
package en.antinimus.slib.api.physics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders dropped items lying flat when item physics asks for it; other items use vanilla rendering.
 */
public final class FlatItemEntityRenderer extends ItemEntityRenderer {

    private final ItemRenderer itemRenderer;
    /**
     * Shared by every call and reseeded each time, so offsets depend only on the seed.
     */
    private final RandomSource random = RandomSource.m_216327_();

    public FlatItemEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.m_174025_();
    }

    @Override
    public void m_7392_(ItemEntity entity, float entityYaw, float partialTicks, PoseStack pose,
                        MultiBufferSource buffer, int packedLight) {
        if (!ItemPhysics.isEnabled() || !ItemPhysics.shouldRenderFlat(entity)) {
            super.m_7392_(entity, entityYaw, partialTicks, pose, buffer, packedLight);
            return;
        }
        pose.m_85836_();
        ItemStack stack = entity.m_32055_();
        int seed = stack.m_41619_() ? 187 : Item.m_41393_(stack.m_41720_()) + stack.m_41773_();
        // The seed comes from the stack (a fixed 187 on the first branch); reseeding before
        // drawing makes the copy offsets identical every frame, so stacked copies do not jitter.
        random.m_188584_(seed);
        BakedModel model = this.itemRenderer.m_174264_(stack, entity.m_9236_(), null, entity.m_19879_());
        boolean gui3d = model.m_7539_();
        int count = renderCount(stack);
        float scaleY = model.m_7442_().m_269404_(ItemDisplayContext.GROUND).f_111757_.y();
        // Lift is 0.04 + 0.1 × the ground transform's y scale, e.g. a scale of 0.5 gives 0.09.
        pose.m_252880_(0.0f, 0.04f + 0.1f * scaleY, 0.0f);
        float yaw = ItemPhysics.stableYaw(entity);
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        if (gui3d) {
            // 3D models drop back 0.04, leaving only the 0.1 × scaleY lift.
            pose.m_252880_(0.0f, -0.04f, 0.0f);
        } else {
            pose.m_252781_(Axis.f_252529_.m_252977_(90.0f));
            pose.m_252880_(0.0f, 0.0f, -0.04f);
        }
        float scaleZ = model.m_7442_().m_269404_(ItemDisplayContext.GROUND).f_111757_.z();
        // Each copy after the first is shifted by up to ±0.08. Flat sprites also step 0.04 × scaleZ
        // along depth so copies do not z-fight.
        for (int i = 0; i < count; i++) {
            pose.m_85836_();
            // The random offset is undone with this copy's pose level, while the depth step below
            // is not, so copy k ends up k × 0.04 × scaleZ deep.
            if (i > 0) {
                float ox = (random.m_188501_() * 2.0f - 1.0f) * 0.08f;
                float oy = (random.m_188501_() * 2.0f - 1.0f) * 0.08f;
                pose.m_252880_(ox, oy, 0.0f);
            }
            this.itemRenderer.m_115143_(stack, ItemDisplayContext.GROUND, false, pose, buffer, packedLight,
                    OverlayTexture.f_118083_, model);
            pose.m_85849_();
            if (!gui3d) {
                pose.m_252880_(0.0f, 0.0f, 0.04f * scaleZ);
            }
        }
        pose.m_85849_();
    }

    /**
     * Maps the stack value to copies: above 48 gives 5, 33–48 gives 4, 17–32 gives 3, 2–16 gives
     * 2, anything else 1; e.g. 20 gives 3.
     */
    private static int renderCount(ItemStack stack) {
        int n = 1;
        if (stack.m_41613_() > 48) {
            n = 5;
        } else if (stack.m_41613_() > 32) {
            n = 4;
        } else if (stack.m_41613_() > 16) {
            n = 3;
        } else if (stack.m_41613_() > 1) {
            n = 2;
        }
        return n;
    }
}
