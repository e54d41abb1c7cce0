package en.antinimus.slib.api.ui;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Nested scissor clips for GUI rendering (render thread only). Each push intersects with the
 * enclosing clip; each pop restores it. With a GuiGraphics the clip is applied through its
 * scissor calls; with null only the stack is kept.
 */
public final class ScissorClip {

    /** Clip rect as x0, y0, x1, y1 plus the GuiGraphics it was applied to (or null). */
    private record Clip(int x0, int y0, int x1, int y1, GuiGraphics gfx) {}

    private static final Deque<Clip> STACK = new ArrayDeque<>();

    private ScissorClip() {}

    public static void push(GuiGraphics gfx, int x, int y, int w, int h) {
        int x0 = x, y0 = y;
        int x1 = x + Math.max(0, w), y1 = y + Math.max(0, h);
        Clip outer = STACK.peek();
        if (outer != null) {
            x0 = Math.max(x0, outer.x0);
            y0 = Math.max(y0, outer.y0);
            // An empty intersection keeps zero size rather than going negative.
            x1 = Math.max(x0, Math.min(x1, outer.x1));
            y1 = Math.max(y0, Math.min(y1, outer.y1));
        }
        STACK.push(new Clip(x0, y0, x1, y1, gfx));
        if (gfx != null) gfx.m_280588_(x0, y0, x1, y1);
    }

    public static void pop(GuiGraphics gfx) {
        Clip top = STACK.poll();
        // An unmatched pop does nothing. The scissor is released on the GuiGraphics the push used,
        // so its own stack stays balanced and the outer clip comes back.
        if (top != null && top.gfx != null) top.gfx.m_280618_();
    }
}
