package en.antinimus.slib.api.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

/**
 * Full-screen dim overlays drawn behind modal UI.
 *
 * <p>{@link #renderDimOverlay} fills the screen with translucent black, and
 * {@link #renderBlurFake} approximates a blur by stacking several such passes
 * with increasing alpha.</p>
 *
 * <p>No GL resources are allocated here. Mods stack their own blur shader on top.</p>
 *
 * <p>Use {@link #releaseAllocated()} on shutdown or when the client leaves a
 * world. That hook closes every retained {@link AutoCloseable} reference and
 * blocks subsequent tracking until {@link #resetState()} is called.</p>
 */
public final class BlurBackground {

    /** Dim alpha applied behind the modal. */
    public static final int DEFAULT_DIM_ALPHA = 96;

    /** Maximum pass count for {@link #renderBlurFake}. */
    public static final int DEFAULT_MAX_CACHED_PASSES = 6;

    /**
     * Read and changed only under the class lock. trackResource and the synchronized callers of
     * closeAllocatedQuietly hold it.
     */
    private static final List<AutoCloseable> ALLOCATED = new ArrayList<>();

    private static volatile boolean disposed = false;

    private BlurBackground() {}

    /** Draw a dim rect over the screen behind a dialog. */
    public static void renderDimOverlay(GuiGraphics gfx, int screenWidth, int screenHeight, int alpha) {
        if (gfx == null || screenWidth <= 0 || screenHeight <= 0) return;
        int a = Math.max(0, Math.min(255, alpha));
        // The alpha goes in the top byte and RGB stays zero, giving black. For example, 96 becomes
        // 0x60000000.
        int argb = a << 24;
        renderTint(gfx, 0, 0, screenWidth, screenHeight, argb);
    }

    public static void renderDimOverlay(GuiGraphics gfx, int screenWidth, int screenHeight) {
        renderDimOverlay(gfx, screenWidth, screenHeight, DEFAULT_DIM_ALPHA);
    }

    /** Apply a progressively deeper dim overlay to the full screen. */
    public static void renderBlurFake(GuiGraphics gfx, int screenWidth, int screenHeight) {
        renderBlurFake(gfx, screenWidth, screenHeight, DEFAULT_MAX_CACHED_PASSES, DEFAULT_DIM_ALPHA);
    }

    /**
     * Stacks {@code passes} dim overlays (clamped to 1..6) whose alpha ramps
     * up to {@code alpha} (clamped to 0..180).
     */
    public static void renderBlurFake(GuiGraphics gfx, int screenWidth, int screenHeight, int passes, int alpha) {
        if (gfx == null || screenWidth <= 0 || screenHeight <= 0) return;
        // Passes are clamped to 1..6, so zero or a negative count still draws one pass.
        int safePasses = Math.max(1, Math.min(DEFAULT_MAX_CACHED_PASSES, passes));
        // Alpha is capped at 180 here, while a single renderDimOverlay call accepts up to 255.
        int maxAlpha = Math.max(0, Math.min(180, alpha));
        for (int i = 0; i < safePasses; i++) {
            // The alpha ramps linearly: 6 passes at alpha 96 draw 16, 32, 48, 64, 80, 96. The
            // passes stack, so the screen ends up darker than the last pass alone.
            int effectiveAlpha = (maxAlpha * (i + 1)) / safePasses;
            renderDimOverlay(gfx, screenWidth, screenHeight, effectiveAlpha);
        }
    }

    /** Closes all tracked resources and leaves tracking disabled. */
    public static synchronized void releaseAllocated() {
        // The flag is set before closing. Any resource handed to trackResource afterwards, under
        // the same lock, is closed at once instead of being kept.
        disposed = true;
        closeAllocatedQuietly();
    }

    /** True after {@link #releaseAllocated()} until {@link #resetState()} is called. */
    public static synchronized boolean isDisposed() {
        return disposed;
    }

    /** Clears tracked resources and re-enables future resource tracking. */
    public static synchronized void resetState() {
        // Anything still retained is closed before tracking is re-enabled.
        closeAllocatedQuietly();
        disposed = false;
    }

    static synchronized void trackResource(AutoCloseable resource) {
        // A null is ignored. Once disposed, a resource is closed immediately rather than stored.
        if (resource == null || disposed) {
            if (resource != null) {
                try {
                    resource.close();
                } catch (Throwable ignored) {
                    // best-effort
                }
            }
            return;
        }
        ALLOCATED.add(resource);
    }

    private static void closeAllocatedQuietly() {
        for (AutoCloseable resource : ALLOCATED) {
            try {
                resource.close();
            } catch (Throwable ignored) {
                // best-effort
            }
        }
        // The list is cleared even when some close() calls threw, since each failure is swallowed.
        ALLOCATED.clear();
    }

    /** Fills a rectangle with a flat ARGB colour. */
    private static void renderTint(GuiGraphics gfx, int x, int y, int w, int h, int argb) {
        // Unpacks ARGB into 0..1 floats for the vertex colour.
        float a = ((argb >>> 24) & 0xFF) / 255f;
        float r = ((argb >>> 16) & 0xFF) / 255f;
        float g = ((argb >>> 8)  & 0xFF) / 255f;
        float b = ( argb         & 0xFF) / 255f;
        PoseStack stack = gfx.m_280168_();
        stack.m_85836_();

        // A white shader colour keeps earlier shader colour state from tinting the quad.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so the quad draws regardless of winding.
        RenderSystem.disableCull();

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder builder = tess.m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        Matrix4f m = stack.m_85850_().m_252922_();
        float x0 = x;
        float y0 = y;
        float x1 = x + w;
        float y1 = y + h;
        // The corners go out as (x0,y1), (x1,y1), (x1,y0), (x0,y0) in one QUADS quad.
        builder.m_252986_(m, x0, y1, 0).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(m, x1, y1, 0).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(m, x1, y0, 0).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(m, x0, y0, 0).m_85950_(r, g, b, a).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());

        // This always leaves cull on and blend off, whatever state was set before the call.
        RenderSystem.enableCull();
        RenderSystem.disableBlend();

        stack.m_85849_();
    }
}
