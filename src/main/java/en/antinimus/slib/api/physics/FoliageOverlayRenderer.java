/*
 * Draws extra grass blades and attached canopy leaves at one render stage, reading the shared
 * foliage state from Foliage. Grass clumps go first, as crossed quads bent by each blade's sample
 * and a wind wave. Attached leaf cards follow as small tilted quads offset by their canopy's bulk
 * sample, all in one quad batch. Separate caps on blades and leaves bound the vertex count per
 * frame. Culling and blending are switched back after the batch.
 */
package en.antinimus.slib.api.physics;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Renderiza grama + folhas do canopy direto no pipeline. */
@Mod.EventBusSubscriber(modid = "slib", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class FoliageOverlayRenderer {
    /**
     * Volatile, so a toggle or limit written from another thread is seen by the render thread.
     */
    private static volatile boolean enabled = true;
    private static volatile int maxBlades = 480;
    private static volatile int maxAttachedLeaves = 140;

    private FoliageOverlayRenderer() {}

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        if (!enabled) return;
        // Runs only at this stage, and only when neither checked client field is null.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        PoseStack pose = e.getPoseStack();
        Vec3 cam = e.getCamera().m_90583_();
        float time = Foliage.time();
        WindField wind = Foliage.wind();

        TextureAtlasSprite grass = FoliageAtlas.grass();
        TextureAtlasSprite leaf = FoliageAtlas.leaf();
        float[] gUv = FoliageAtlas.uv(grass);
        float[] lUv = FoliageAtlas.uv(leaf);

        // Culling is off so both faces of each crossed quad show. Depth writes stay on, so later
        // geometry is hidden behind the foliage.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        FoliageAtlas.bindBlocks();
        RenderSystem.setShader(GameRenderer::m_172820_);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);

        int blades = 0;
        // blades is one budget shared by all clumps; once it reaches maxBlades, the remaining
        // clumps are skipped.
        for (GrassClump clump : Foliage.global().clumps()) {
            if (blades >= maxBlades) break;
            FoliageSample avg = clump.average();
            int tint = clump.tintArgb();
            // The index within the clump advances for every blade, skipped or not, so low quality
            // keeps the even-indexed blades.
            int i = 0;
            for (GrassBlade blade : clump.blades()) {
                if (blades >= maxBlades) break;
                // Skip every other blade when quality is low
                if (((i++) & 1) != 0 && Foliage.quality() < 0.65f) continue;
                FoliageSample s = blade.sample();
                // A blade with almost no bend of its own borrows the clump average when the clump
                // as a whole is bent, so still blades do not stand out in a moving clump.
                if (s.bendAmount < 0.001f && avg.bendAmount > 0.01f) s = avg;
                drawCrossBlade(buf, pose, cam, blade, clump.y(), s, time, wind, gUv, tint);
                blades++;
            }
        }

        int leaves = 0;
        for (Canopy canopy : Foliage.global().canopies()) {
            FoliageSample bulk = canopy.bulk();
            for (LeafCard card : canopy.leaves()) {
                // The cap breaks only the inner loop, but every later canopy then stops at its
                // first card. Only ATTACHED cards are drawn and counted.
                if (leaves >= maxAttachedLeaves) break;
                if (card.state() != LeafCard.State.ATTACHED) continue;
                drawAttachedLeaf(buf, pose, cam, card, bulk, lUv);
                leaves++;
            }
        }
        // Culling and blending are switched back only after the whole batch has been submitted
        // through the tesselator.
        tess.m_85914_();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Emits two vertical quads crossing at the blade base, placed relative to the camera. The tip
     * leans by the sample's tip offset plus a wind-wave term along the wind direction. It narrows
     * to a fifth of the base width and rises to the height times squash, floored at 40%.
     */
    private static void drawCrossBlade(
            BufferBuilder buf, PoseStack pose, Vec3 cam, GrassBlade blade, float baseWorldY,
            FoliageSample s, float time, WindField wind, float[] uv, int tint) {
        float h = blade.height() * 0.9f;
        float baseX = (float) (blade.x() - cam.f_82479_);
        float baseY = (float) (baseWorldY + 0.01f - cam.f_82480_);
        float baseZ = (float) (blade.z() - cam.f_82481_);
        float tipOffX = s.tipX(h);
        float tipOffZ = s.tipZ(h);
        float wave = WindUv.grassWave(blade.x(), blade.z(), 1f, time);
        tipOffX += wind.dirX() * wave * 0.1f;
        tipOffZ += wind.dirZ() * wave * 0.1f;
        float tipX = baseX + tipOffX;
        float tipZ = baseZ + tipOffZ;
        float tipY = baseY + h * Math.max(0.4f, s.squash);
        float half = 0.08f + blade.height() * 0.03f;

        int a = 235;
        int r = (tint >>> 16) & 0xff;
        int g = (tint >>> 8) & 0xff;
        int b = tint & 0xff;
        // Base vertices are darkened further than tip vertices, and the tips also get a small
        // additive lift clamped to 255. For example, a tint red of 100 with squash 1 gives dark
        // 0.95, a base red of 80 and a tip red of 110.
        float dark = 0.75f + s.squash * 0.2f;
        int r0 = Math.max(0, (int) (r * dark * 0.85f));
        int g0 = Math.max(0, (int) (g * dark * 0.85f));
        int b0 = Math.max(0, (int) (b * dark * 0.85f));
        int r1 = Math.min(255, (int) (r * dark + 15));
        int g1 = Math.min(255, (int) (g * dark + 25));
        int b1 = Math.min(255, (int) (b * dark + 10));

        Matrix4f m = pose.m_85850_().m_252922_();

        // Plane A (Z-facing)
        buf.m_252986_(m, baseX - half, baseY, baseZ).m_7421_(uv[0], uv[3]).m_6122_(r0, g0, b0, a).m_5752_();
        buf.m_252986_(m, baseX + half, baseY, baseZ).m_7421_(uv[1], uv[3]).m_6122_(r0, g0, b0, a).m_5752_();
        buf.m_252986_(m, tipX + half * 0.2f, tipY, tipZ).m_7421_(uv[1], uv[2]).m_6122_(r1, g1, b1, a).m_5752_();
        buf.m_252986_(m, tipX - half * 0.2f, tipY, tipZ).m_7421_(uv[0], uv[2]).m_6122_(r1, g1, b1, a).m_5752_();

        // Plane B (X-facing)
        buf.m_252986_(m, baseX, baseY, baseZ - half).m_7421_(uv[0], uv[3]).m_6122_(r0, g0, b0, a).m_5752_();
        buf.m_252986_(m, baseX, baseY, baseZ + half).m_7421_(uv[1], uv[3]).m_6122_(r0, g0, b0, a).m_5752_();
        buf.m_252986_(m, tipX, tipY, tipZ + half * 0.2f).m_7421_(uv[1], uv[2]).m_6122_(r1, g1, b1, a).m_5752_();
        buf.m_252986_(m, tipX, tipY, tipZ - half * 0.2f).m_7421_(uv[0], uv[2]).m_6122_(r1, g1, b1, a).m_5752_();
    }

    /**
     * Draws one leaf quad centred on the card, shifted by the canopy's bulk bend and lifted by its
     * flutter and positive bend. With no bulk sample, the leaf sits at its own position.
     */
    private static void drawAttachedLeaf(
            BufferBuilder buf, PoseStack pose, Vec3 cam, LeafCard leaf, FoliageSample bulk,
            float[] uv) {
        float ox = bulk == null ? 0f : bulk.bendX * 0.28f;
        float oy = bulk == null ? 0f : bulk.flutter * 0.1f + Math.max(0f, bulk.bendAmount) * 0.04f;
        float oz = bulk == null ? 0f : bulk.bendZ * 0.28f;
        float x = (float) (leaf.x() + ox - cam.f_82479_);
        float y = (float) (leaf.y() + oy - cam.f_82480_);
        float z = (float) (leaf.z() + oz - cam.f_82481_);
        float s = leaf.size() * 0.42f;
        int argb = leaf.colorArgb();
        // Alpha is capped at 200, and any value under 120 becomes 180, so faint card colours are
        // drawn at a fixed visible strength.
        int a = Math.min(200, (argb >>> 24) & 0xff);
        if (a < 120) a = 180;
        int r = (argb >>> 16) & 0xff;
        int g = (argb >>> 8) & 0xff;
        int b = argb & 0xff;
        Matrix4f m = pose.m_85850_().m_252922_();
        float hx = s, hz = s * 0.85f;
        buf.m_252986_(m, x - hx, y, z - hz).m_7421_(uv[0], uv[3]).m_6122_(r, g, b, a).m_5752_();
        buf.m_252986_(m, x - hx, y, z + hz).m_7421_(uv[0], uv[2]).m_6122_(r, g, b, a).m_5752_();
        // The +x edge is raised by 12% of the size, which tilts the card slightly.
        buf.m_252986_(m, x + hx, y + s * 0.12f, z + hz).m_7421_(uv[1], uv[2]).m_6122_(r, g, b, a).m_5752_();
        buf.m_252986_(m, x + hx, y + s * 0.12f, z - hz).m_7421_(uv[1], uv[3]).m_6122_(r, g, b, a).m_5752_();
    }
}
