/*
 * Draws filled, outlined and soft-edged rounded rectangles with a signed-distance-field shader, or
 * with flat quads when no shader is installed. The shader is held in static state set through
 * setShader, so it must be installed before a draw can take the shader path. Each public draw
 * method drops non-positive sizes, clamps the radius to half the shorter side, then chooses a
 * path. The shader path turns the rectangle into uniforms and emits one padded quad, leaving the
 * fragment shader room for the antialiased rim.
 */
package en.antinimus.slib.api.ui;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Rounded-rectangle primitive.
 *
 * <p>
 * Uses the {@code rounded} ShaderInstance to render rounded rects
 * via a signed-distance-field fragment shader. Falls back to flat-rect
 * rendering
 * if the shader is not set.
 *
 * <p>
 * Geometry policy: rect coordinates are snapped via {@link Metrics#snap} and
 * dimensions clamped to at least 0.5 GUI px.
 */
public final class Rounded {

    public static final ResourceLocation SHADER_LOCATION = ResourceLocation.fromNamespaceAndPath("slib", "rounded");

    /**
     * Feather width in device pixels used by draw and drawOutline; the shader path adds one pixel
     * to it when sizing the edge band.
     */
    public static final int DEFAULT_FEATHER_PIXELS = 1;

    private static ShaderInstance shader;
    private static boolean shaderRegistrationFailed = false;

    private Rounded() {
    }

    /**
     * Passing null sets the failure flag and routes every later draw to the flat fallback until a
     * non-null shader is set.
     */
    public static void setShader(ShaderInstance instance) {
        shader = instance;
        shaderRegistrationFailed = (instance == null);
    }

    public static boolean hasShader() {
        return shader != null;
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    /**
     * Radius example: w=20, h=10, radius=8 gives min(20,10)/2=5, so safeRadius=5; a negative
     * radius becomes 0.
     */
    public static void draw(PoseStack stack, int x, int y, int w, int h, int radius, int argb) {
        if (w <= 0 || h <= 0)
            return;
        final int safeRadius = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        if (hasShader() && !shaderRegistrationFailed) {
            drawWithSdfShader(stack, x, y, w, h, safeRadius, DEFAULT_FEATHER_PIXELS, 0f, 0f, argb, false);
        } else {
            drawFallback(stack, x, y, w, h, argb);
        }
    }

    /**
     * A thickness of zero or less draws nothing; on the shader path the thickness goes to the
     * shader as the outline width, with the outline flag set to 1.
     */
    public static void drawOutline(PoseStack stack, int x, int y, int w, int h, int radius, int thickness,
            int argb) {
        if (thickness <= 0 || w <= 0 || h <= 0)
            return;
        final int safeRadius = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        if (hasShader() && !shaderRegistrationFailed) {
            drawWithSdfShader(stack, x, y, w, h, safeRadius, DEFAULT_FEATHER_PIXELS, thickness, 1f, argb, true);
        } else {
            drawOutlineFallback(stack, x, y, w, h, thickness, argb);
        }
    }

    /**
     * Negative feathering is floored to 0; the fallback ignores both feathering and radius and
     * fills a hard-edged rectangle.
     */
    public static void drawSoft(PoseStack stack, int x, int y, int w, int h, int radius, int feathering, int argb) {
        if (w <= 0 || h <= 0)
            return;
        final int safeRadius = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        if (hasShader() && !shaderRegistrationFailed) {
            drawWithSdfShader(stack, x, y, w, h, safeRadius, Math.max(0, feathering), 0f, 0f, argb, false);
        } else {
            drawFallback(stack, x, y, w, h, argb);
        }
    }

    /**
     * Same clamp the draw methods apply, so callers can predict the radius that will actually be
     * used; negative sizes give 0.
     */
    public static int maxRadius(int width, int height) {
        return Math.max(0, Math.min(width, height) / 2);
    }

    private static void drawWithSdfShader(PoseStack stack, int x, int y, int w, int h, int radius,
            int featherPixels,
            float outlineThicknessGui, float isOutlineFlag,
            int argb, boolean outline) {
        // Unsigned shifts unpack the channels so the top byte is alpha, e.g. 0x80FF0000 gives
        // a≈0.502, r=1, g=0, b=0.
        final float a = ((argb >>> 24) & 0xFF) / 255f;
        final float r = ((argb >>> 16) & 0xFF) / 255f;
        final float g = ((argb >>> 8) & 0xFF) / 255f;
        final float b = (argb & 0xFF) / 255f;

        // The floor keeps the divisions below finite and positive even if the reported scale is
        // zero or negative.
        final float pixelScale = Math.max(0.001f, Metrics.pixelScaleF());

        final float fx = Metrics.snap(x);
        final float fy = Metrics.snap(y);
        final float fx2 = Metrics.snap(x + w);
        final float fy2 = Metrics.snap(y + h);
        // The 0.5 floor keeps the u/v divisions below from dividing by zero when snapping
        // collapses the two edges together.
        final float fw = Math.max(0.5f, fx2 - fx);
        final float fh = Math.max(0.5f, fy2 - fy);

        final float fr = Math.max(0f, Metrics.snap(radius));

        final float outlineGui = Math.max(0f, outlineThicknessGui);
        // Edge band in GUI units: feather 1 at scale 2 gives (1+1)/2 = 1 GUI px.
        final float edge = (Math.max(0, featherPixels) + 1f) / pixelScale;
        final float halfT = Math.max(outlineGui * 0.5f, edge);
        // Padding worked through: feather 1, scale 2, outline 2 gives edge=1, halfT=max(1,1)=1,
        // pad=1+1+0.5=2.5; a fill with the same scale gives pad=1+0.5=1.5.
        final float pad = outline ? (halfT + edge + 1f / pixelScale) : (edge + 1f / pixelScale);

        // Culling and depth testing are turned off for the draw and switched back on after the
        // upload, as is blending turned off.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.setShader(() -> shader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();

        // Rect values are in GUI units while Feather stays in device pixels; the shader converts
        // between them with PixelScale.
        bindUniform2("RectPos", fx, fy);
        bindUniform2("RectSize", fw, fh);
        bindUniform1("Radius", fr);
        bindUniform1("Feather", Math.max(0, featherPixels));
        bindUniform1("PixelScale", pixelScale);
        bindUniform1("OutlineThickness", outlineGui);
        bindUniform1("IsOutline", isOutlineFlag);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder builder = tess.m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);

        // The quad grows by pad on each side, and the u/v range grows by the same fraction, so
        // 0..1 still spans the unpadded rectangle: fw=20, pad=1.5 gives u0=-0.075, u1=1.075.
        Matrix4f m = stack.m_85850_().m_252922_();
        float u0 = -pad / fw;
        float v0 = -pad / fh;
        float u1 = 1f + pad / fw;
        float v1 = 1f + pad / fh;
        addQuad(builder, m,
                fx - pad, fy - pad, fx + fw + pad, fy + fh + pad,
                r, g, b, a, u0, v0, u1, v1);

        BufferUploader.m_231202_(builder.m_231175_());

        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Does nothing if no shader is set or the shader has no uniform with this name, so a shader
     * lacking some uniforms still draws.
     */
    private static void bindUniform2(String name, float a, float b) {
        if (shader == null)
            return;
        Uniform u = shader.m_173348_(name);
        if (u != null)
            u.m_7971_(a, b);
    }

    private static void bindUniform1(String name, float v) {
        if (shader == null)
            return;
        Uniform u = shader.m_173348_(name);
        if (u != null)
            u.m_5985_(v);
    }

    /**
     * Emits the corners in the order bottom-left, bottom-right, top-right, top-left; each corner
     * gets the same colour and its own u/v pair.
     */
    private static void addQuad(BufferBuilder b, Matrix4f m,
            float x0, float y0, float x1, float y1,
            float r, float g, float bl, float a,
            float u0, float v0, float u1, float v1) {
        b.m_252986_(m, x0, y1, 0f).m_85950_(r, g, bl, a).m_7421_(u0, v1).m_5752_();
        b.m_252986_(m, x1, y1, 0f).m_85950_(r, g, bl, a).m_7421_(u1, v1).m_5752_();
        b.m_252986_(m, x1, y0, 0f).m_85950_(r, g, bl, a).m_7421_(u1, v0).m_5752_();
        b.m_252986_(m, x0, y0, 0f).m_85950_(r, g, bl, a).m_7421_(u0, v0).m_5752_();
    }

    /**
     * Flat coloured quad over the snapped edges with no rounding; unlike the shader path it leaves
     * culling untouched.
     */
    private static void drawFallback(PoseStack stack, int x, int y, int w, int h, int argb) {
        final float a = ((argb >>> 24) & 0xFF) / 255f;
        final float r = ((argb >>> 16) & 0xFF) / 255f;
        final float g = ((argb >>> 8) & 0xFF) / 255f;
        final float b = (argb & 0xFF) / 255f;

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder builder = tess.m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        Matrix4f m = stack.m_85850_().m_252922_();
        float fx = Metrics.snap(x);
        float fy = Metrics.snap(y);
        float fxw = Metrics.snap(x + w);
        float fyh = Metrics.snap(y + h);

        builder.m_252986_(m, fx, fyh, 0f).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(m, fxw, fyh, 0f).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(m, fxw, fy, 0f).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(m, fx, fy, 0f).m_85950_(r, g, b, a).m_5752_();

        BufferUploader.m_231202_(builder.m_231175_());
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /**
     * Builds the frame from four flat strips: full-width top and bottom, then left and right sides
     * between them. With h=10 and t=3 the sides start at y+3 and are 4 tall; when h is less than
     * 2t the sides get zero height.
     */
    private static void drawOutlineFallback(PoseStack stack, int x, int y, int w, int h, int thickness, int argb) {
        int t = Math.max(1, thickness);
        drawFallback(stack, x, y, w, t, argb);
        drawFallback(stack, x, y + h - t, w, t, argb);
        drawFallback(stack, x, y + t, t, Math.max(0, h - (t * 2)), argb);
        drawFallback(stack, x + w - t, y + t, t, Math.max(0, h - (t * 2)), argb);
    }
}
