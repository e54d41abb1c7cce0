/*
 * Reads the window's GUI scale factor and uses it to snap GUI-space coordinates to whole physical
 * pixels, falling back to a scale of 1 when the window or factor is unavailable.
 */
package en.antinimus.slib.api.ui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

public final class Metrics {
    private Metrics() {
    }

    /**
     * Rounds the fractional scale and keeps it at least 1; for example, 1.5 becomes 2.
     */
    public static int pixelScale() {
        return Math.max(1, Math.round(pixelScaleF()));
    }

    public static float pixelScaleF() {
        Window window = Minecraft.m_91087_().m_91268_();
        if (window == null) return 1.0F;
        double scale = window.m_85449_();
        if (scale <= 0) return 1.0F;
        return (float) scale;
    }

    // Rounds a GUI coordinate to the nearest physical pixel.
    public static float snap(float value) {
        float scale = pixelScaleF();
        // With scale 2, the value 3.3 becomes round(6.6) / 2 = 3.5.
        if (scale <= 1.0F) return Math.round(value);
        return Math.round(value * scale) / scale;
    }

    public static int snapToPixel(float value) {
        return Math.round(snap(value));
    }

    /**
     * Each value is snapped on its own, so the width and height are not derived from the snapped
     * edges.
     */
    public static Rect snapRect(float x, float y, float w, float h) {
        return new Rect(snap(x), snap(y), snap(w), snap(h));
    }

    public record Rect(float x, float y, float w, float h) {
    }
}
