// Stand-in for the host's net.minecraft.client.renderer.entity.player.PlayerRenderer, not the real class: only what slib calls.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;

/** The player renderer the game's dispatcher holds; draws nothing and records each render. */
public class PlayerRenderer extends EntityRenderer<Player> {
    private final EntityRenderDispatcher dispatcher;
    private final List<Rendered> rendered = new ArrayList<>();

    public PlayerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.dispatcher = context.m_174022_();
    }

    /** render: records the player, the pose, the shader colour's alpha and whether a shadow goes with it. */
    @Override
    public void m_7392_(Player player, float entityYaw, float partialTicks, PoseStack pose,
            MultiBufferSource buffer, int packedLight) {
        rendered.add(new Rendered(player, new Matrix4f(pose.m_85850_().m_252922_()),
                RenderSystem.getShaderColor()[3], dispatcher.shouldRenderShadow()));
    }

    /** Host-side: the renders so far. */
    public List<Rendered> rendered() {
        return List.copyOf(rendered);
    }

    public record Rendered(Player player, Matrix4f pose, float alpha, boolean shadow) {
    }
}
