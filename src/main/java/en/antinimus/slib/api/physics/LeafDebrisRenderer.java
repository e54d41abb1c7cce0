/*
 * Client handler that draws every LOOSE, FALLING or unexpired SETTLED leaf of every global canopy
 * at the after-particles stage. All leaves go into one quad batch, positioned relative to the
 * camera. Drawing is skipped while disabled, when a falling-leaves mod is present and Slib is not
 * set to shed leaves, or when either of the two client objects is null. Each leaf is rotated by
 * yaw, pitch, then roll plus flutter, and tinted with its colour's RGB at a fixed alpha.
 */
package en.antinimus.slib.api.physics;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws loose / falling / settled leaf cards when Slib owns canopy simulation.
 */
@Mod.EventBusSubscriber(modid = "slib", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class LeafDebrisRenderer {
    /**
     * Volatile, so a change made by setEnabled on another thread is seen by the render thread.
     */
    private static volatile boolean enabled = true;

    private LeafDebrisRenderer() {
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (!enabled || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        if (WorldFoliageBridge.hasFallingLeavesMod() && !WorldFoliageBridge.shouldSlibShedLeaves()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91063_ == null) {
            return;
        }

        PoseStack pose = event.getPoseStack();
        Vec3 cam = event.getCamera().m_90583_();
        // The atlas lookup is made once per frame and shared by every leaf. uv[0] and uv[1] bound
        // the first texture coordinate, and uv[2] and uv[3] bound the second.
        float[] uv = FoliageAtlas.uv(FoliageAtlas.leaf());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        // Culling is off so the single flat quad shows from both sides. It is turned back on after
        // the batch.
        RenderSystem.disableCull();
        FoliageAtlas.bindBlocks();
        RenderSystem.setShader(GameRenderer::m_172820_);
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        int drawn = 0;
        for (Canopy canopy : Foliage.global().canopies()) {
            for (LeafCard leaf : canopy.leaves()) {
                if (leaf.state() != LeafCard.State.FALLING && leaf.state() != LeafCard.State.LOOSE
                        && leaf.state() != LeafCard.State.SETTLED) {
                    continue;
                }
                if (leaf.state() == LeafCard.State.SETTLED && leaf.isExpired()) {
                    continue;
                }
                // The counter is incremented after the test, so 301 leaves are drawn. The break
                // only leaves the inner loop, but each later canopy stops at its first eligible
                // leaf because the count is already past 300.
                if (drawn++ > 300) {
                    break;
                }
                // Subtracting the camera position keeps the vertex values small and relative to
                // the camera.
                float x = (float) (leaf.x() - cam.f_82479_);
                float y = (float) (leaf.y() - cam.f_82480_);
                float z = (float) (leaf.z() - cam.f_82481_);
                // Each leaf pushes and pops its own transform, so one leaf's rotations never carry
                // over to the next.
                pose.m_85836_();
                pose.m_252880_(x, y, z);
                pose.m_252781_(Axis.f_252436_.m_252961_(leaf.yaw()));
                pose.m_252781_(Axis.f_252529_.m_252961_(leaf.pitch()));
                pose.m_252781_(Axis.f_252403_.m_252961_(leaf.roll() + leaf.flutter()));

                // Half-width of the quad: 0.52 times size in the air, 0.38 times size on the
                // ground.
                float s = leaf.size() * (leaf.state() == LeafCard.State.SETTLED ? 0.38F : 0.52F);
                Matrix4f m = pose.m_85850_().m_252922_();
                int argb = leaf.colorArgb();
                // Settled leaves are drawn more transparent (170) than airborne ones (220). The
                // tint's own alpha is not used.
                int a = leaf.state() == LeafCard.State.SETTLED ? 170 : 220;
                int r = (argb >>> 16) & 0xFF;
                int g = (argb >>> 8) & 0xFF;
                int b = argb & 0xFF;
                // The four corners lie in the local XZ plane at y 0, in the order (-s,-s), (-s,s),
                // (s,s), (s,-s).
                buf.m_252986_(m, -s, 0F, -s).m_7421_(uv[0], uv[3]).m_6122_(r, g, b, a).m_5752_();
                buf.m_252986_(m, -s, 0F, s).m_7421_(uv[0], uv[2]).m_6122_(r, g, b, a).m_5752_();
                buf.m_252986_(m, s, 0F, s).m_7421_(uv[1], uv[2]).m_6122_(r, g, b, a).m_5752_();
                buf.m_252986_(m, s, 0F, -s).m_7421_(uv[1], uv[3]).m_6122_(r, g, b, a).m_5752_();
                pose.m_85849_();
            }
        }
        // Closes the batch once all canopies are done, then restores culling and blending. The
        // depth mask is left as set above.
        tess.m_85914_();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }
}
