// Stand-in for the host's net.minecraft.client.renderer.entity.ItemRenderer, not the real class: only what slib calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

/** Every item has a flat model; each render writes one quad and is recorded. */
public class ItemRenderer {
    private static final BakedModel FLAT_ITEM = BakedModel.of(false, ItemTransforms.NO_TRANSFORMS);

    private final List<Rendered> rendered = new ArrayList<>();

    /** getModel */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return FLAT_ITEM;
    }

    /** render: a unit quad through the pose into the buffer. */
    public void m_115143_(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
            MultiBufferSource buffer, int packedLight, int packedOverlay, BakedModel model) {
        Matrix4f m = pose.m_85850_().m_252922_();
        VertexConsumer out = buffer.buffer();
        float[][] corners = {{-0.5f, -0.5f}, {0.5f, -0.5f}, {0.5f, 0.5f}, {-0.5f, 0.5f}};
        for (float[] c : corners) {
            out.m_252986_(m, c[0], c[1], 0f).m_6122_(255, 255, 255, 255).m_7421_(c[0] + 0.5f, c[1] + 0.5f).m_5752_();
        }
        rendered.add(new Rendered(new Matrix4f(m)));
    }

    /** Host-side: item renders since the last clear. */
    public List<Rendered> rendered() {
        return List.copyOf(rendered);
    }

    public void clearRendered() {
        rendered.clear();
    }

    public record Rendered(Matrix4f pose) {
    }
}
