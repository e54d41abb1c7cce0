package en.antinimus.slib.api.ux;

import en.antinimus.slib.api.ui.Rounded;
import en.antinimus.slib.api.ui.SafeArea;
import en.antinimus.slib.api.ui.ScissorClip;
import en.antinimus.slib.api.ui.Style;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Single-axis scroll container with kinetic momentum and drag-to-scroll support.
 *
 * <p>The container does not own its content. Rather, the consuming screen pushes
 * an inverse translation onto the GuiGraphics matrix stack, runs whatever draws
 * should appear scrolled, then pops. {@link #renderContent(Runnable)} does this
 * automatically inside a {@link SafeArea} scissor.</p>
 *
 * <p>Momentum: when the user releases a drag with non-zero velocity, the offset
 * decelerates exponentially. {@link #tickKinetic(long)} advances one frame.</p>
 *
 * <p>Wheel scrolling: {@link #scrollWheel(double)} accumulates a step.</p>
 */
@SuppressWarnings("null")
public final class ScrollContainer {

    public enum Direction { VERTICAL, HORIZONTAL }

    private final Direction direction;
    private final Style style;
    private final SafeArea viewport;
    private int contentSize;
    private int scrollOffset;

    // Drag tracking
    private boolean dragging;
    private int dragStartMouse;
    private int dragStartOffset;

    // Kinetic state
    private float velocity;          // pixels per frame (relative to 60fps)
    private float deceleration;      // multiplier applied each tick; 0..1
    private int lastMouse;

    public ScrollContainer(Direction direction, Style style, SafeArea viewport, int contentSize) {
        // The direction and viewport are assigned first because viewportDimension() reads both
        // when contentSize is clamped below.
        this.direction = direction == null ? Direction.VERTICAL : direction;
        this.style = style == null ? Style.GOLD : style;
        this.viewport = viewport;
        // Content is never shorter than the viewport, so maxScroll() is 0 when everything fits.
        this.contentSize = Math.max(viewportDimension(), contentSize);
        this.deceleration = 0.85f;
    }

    // ---------------------------------------------------------- configuration

    public ScrollContainer contentSize(int size) {
        this.contentSize = Math.max(viewportDimension(), size);
        // The offset is clamped again so a shrinking content size cannot leave it past the new
        // maximum.
        this.scrollOffset = clamp(this.scrollOffset);
        return this;
    }

    public ScrollContainer deceleration(float value) {
        // Clamped to 0.01..0.99, so each tick shrinks the velocity without stopping it outright or
        // flipping its sign.
        this.deceleration = Math.max(0.01f, Math.min(0.99f, value));
        return this;
    }

    public ScrollContainer scrollOffset(int offset) {
        this.scrollOffset = clamp(offset);
        return this;
    }

    public int scrollOffset() { return scrollOffset; }

    public int visibleSize() { return viewportDimension(); }

    public int maxScroll() { return Math.max(0, contentSize - viewportDimension()); }

    public float scrollProgress() {
        int max = maxScroll();
        // Guarded so content that fits reports 0 instead of dividing by zero.
        return max <= 0 ? 0f : (float) scrollOffset / max;
    }

    public SafeArea viewport() { return viewport; }

    public int contentSize() { return contentSize; }

    public int scrollBy(int delta) {
        this.scrollOffset = clamp(this.scrollOffset + delta);
        // A direct scroll zeroes the velocity, so a later tickKinetic() adds no leftover momentum.
        this.velocity = 0f;
        return this.scrollOffset;
    }

    public int toContentX(int mouseX) {
        if (direction == Direction.HORIZONTAL) {
            // Only the scrolled axis is shifted; the other coordinate passes through. For example,
            // with an offset of 40, a mouse at 100 maps to content 140.
            return mouseX + scrollOffset;
        }
        return mouseX;
    }

    public int toContentY(int mouseY) {
        if (direction == Direction.VERTICAL) {
            return mouseY + scrollOffset;
        }
        return mouseY;
    }

    public int toViewX(int contentX) {
        if (direction == Direction.HORIZONTAL) {
            return contentX - scrollOffset;
        }
        return contentX;
    }

    public int toViewY(int contentY) {
        if (direction == Direction.VERTICAL) {
            return contentY - scrollOffset;
        }
        return contentY;
    }

    public boolean contentContains(int mouseX, int mouseY) {
        return mouseOverViewport(mouseX, mouseY);
    }

    // ---------------------------------------------------------- drag handling

    /** Begin a drag at the current mouse position. */
    public void beginDrag(int mouse) {
        this.dragging = true;
        this.velocity = 0f;
        this.dragStartMouse = mouse;
        // The drag is measured from where it began, not in per-move steps, so clamping at an edge
        // does not make the content drift from the pointer.
        this.dragStartOffset = scrollOffset;
        this.lastMouse = mouse;
    }

    /** Update an in-progress drag. Mouse-down-release flow: call {@link #endDrag(int)} to release. */
    public void updateDrag(int mouse) {
        if (!dragging) return;
        int previous = scrollOffset;
        // Moving the mouse down or right gives a negative delta, which scrolls toward the start
        // and makes the content follow the pointer.
        int delta = dragStartMouse - mouse;
        this.scrollOffset = clamp(dragStartOffset + delta);
        // The velocity is the offset change since the previous update call. After clamping it is 0
        // at an edge, so hitting an edge kills momentum.
        velocity = scrollOffset - previous;
        this.lastMouse = mouse;
    }

    /** Release a drag and preserve momentum. */
    public void endDrag(int mouse) {
        if (dragging) {
            // The velocity from the last updateDrag() is kept, so the release can coast through
            // tickKinetic().
            int delta = dragStartMouse - mouse;
            this.scrollOffset = clamp(dragStartOffset + delta);
        }
        this.dragging = false;
    }

    /** Cancel drag without applying the release position. */
    public void cancelDrag() {
        // Leaves both the offset and the velocity as they were, so any momentum from the last
        // update still applies.
        this.dragging = false;
    }

    /**
     * Advance one tick of kinetic decay. No-op while dragging.
     * @param deltaMs elapsed milliseconds
     */
    public void tickKinetic(long deltaMs) {
        if (dragging) return;
        if (deltaMs <= 0) return;
        // Speeds under half a pixel per 60fps frame round to no movement, so they are zeroed to
        // end the coast.
        if (Math.abs(velocity) < 0.5f) {
            this.velocity = 0f;
            return;
        }
        // Convert velocity (relative to 60fps) to live frame.
        float step = deltaMs / 16.0f;
        // Time-scaled step. With a velocity of 10 and 32 ms elapsed, step is 2, so the offset
        // moves 20 and the velocity becomes 10 * 0.85^2 = 7.225.
        this.scrollOffset = clamp(this.scrollOffset + Math.round(velocity * step));
        float decel = deceleration > 0 ? deceleration : 0.85f;
        this.velocity *= (float) Math.pow(decel, step);
    }

    /** Apply wheel scroll. Positive wheelDelta scrolls toward the start of content. */
    public void scrollWheel(double wheelDelta) {
        // One wheel notch of +1.0 gives -30, moving 30 pixels toward the start.
        int amount = (int) Math.round(-wheelDelta * 30.0);
        this.scrollOffset = clamp(this.scrollOffset + amount);
        this.velocity = 0f;
    }

    /** No-op wheel anchor. */
    public void beginScrollWheel(int mouseX, int mouseY) {
    }

    /** Returns true when the current mouse position is inside the viewport. */
    public boolean mouseOverViewport(int mouseX, int mouseY) {
        // A null viewport never contains the mouse, so wheel input is ignored in that case.
        return viewport != null && viewport.contains(mouseX, mouseY);
    }

    /** Apply wheel scrolling only when the pointer is inside the viewport. */
    public boolean handleScrollWheel(double wheelDelta, int mouseX, int mouseY) {
        if (!mouseOverViewport(mouseX, mouseY)) {
            return false;
        }
        scrollWheel(wheelDelta);
        return true;
    }

    // ---------------------------------------------------------- render hooks

    /**
     * Called BEFORE drawing content inside the viewport. Pushes the viewport
     * scissor.
     */
    public void beginScrollContent(net.minecraft.client.gui.GuiGraphics gfx) {
        if (viewport != null) {
            // Must be paired with endScrollContent() on the same graphics object, or the scissor
            // stays pushed.
            ScissorClipContext.push(gfx, viewport);
        }
    }

    /** Variant for callers without graphics access. */
    public void beginScrollContent() {
        beginScrollContent(null);
    }

    /** Called AFTER drawing content; pops the scissor. */
    public void endScrollContent(net.minecraft.client.gui.GuiGraphics gfx) {
        if (viewport != null) {
            ScissorClipContext.pop(gfx);
        }
    }

    /** Variant for callers without graphics access. */
    public void endScrollContent() {
        endScrollContent(null);
    }

    /**
     * Convenience wrapper: push viewport, translate by -scrollOffset, run the
     * content callback, then pop. Use this if the consuming code is a single
     * closure. For multi-phase rendering use {@link #beginScrollContent(net.minecraft.client.gui.GuiGraphics)}
     * and {@link #endScrollContent(net.minecraft.client.gui.GuiGraphics)} explicitly.
     */
    public void renderContent(Runnable content) {
        renderContent(null, content);
    }

    /** Convenience wrapper with graphics access for live translation. */
    public void renderContent(net.minecraft.client.gui.GuiGraphics gfx, Runnable content) {
        if (content == null) return;
        // The push is recorded so the finally block pops only what was pushed.
        boolean pushed = viewport != null;
        if (pushed) {
            ScissorClipContext.push(gfx, viewport);
        }
        if (gfx != null) {
            gfx.m_280168_().m_85836_();
        }
        // The finally block restores the graphics state and the scissor even if the content
        // callback throws.
        try {
            if (gfx != null) {
                if (direction == Direction.VERTICAL) {
                    // The vertical offset moves content up; the horizontal branch moves it left by
                    // the same amount.
                    gfx.m_280168_().m_85837_(0.0, -scrollOffset, 0.0);
                } else {
                    gfx.m_280168_().m_85837_(-scrollOffset, 0.0, 0.0);
                }
            }
            content.run();
        } finally {
            if (gfx != null) {
                gfx.m_280168_().m_85849_();
            }
            if (pushed) {
                // The scissor pop comes after the graphics call above, reversing the order of the
                // pushes.
                ScissorClipContext.pop(gfx);
            }
        }
    }

    /** Draw a thin minimal scrollbar at the appropriate edge. */
    public void drawScrollbar(net.minecraft.client.gui.GuiGraphics gfx) {
        // No bar is drawn when the content fits, since maxScroll() is then 0.
        if (gfx == null || viewport == null || maxScroll() <= 0) {
            return;
        }
        final int trackThickness = 4;
        final int trackMargin = 2;
        int trackX;
        int trackY;
        int trackW;
        int trackH;
        if (direction == Direction.VERTICAL) {
            trackX = viewport.right() - trackThickness - trackMargin;
            trackY = viewport.y + trackMargin;
            trackW = trackThickness;
            trackH = Math.max(1, viewport.height - trackMargin * 2);
        } else {
            trackX = viewport.x + trackMargin;
            trackY = viewport.bottom() - trackThickness - trackMargin;
            trackW = Math.max(1, viewport.width - trackMargin * 2);
            trackH = trackThickness;
        }
        Rounded.draw(gfx.m_280168_(), trackX, trackY, trackW, trackH, trackThickness / 2,
                withAlpha(style.borderColor(), 0x33));
        if (direction == Direction.VERTICAL) {
            // The thumb is proportional to the visible share, with a minimum of 20 pixels. For
            // example, a 100-pixel track, a 104-pixel viewport and 416 of content give 25.
            int thumbSize = Math.max(20, (trackH * viewportDimension()) / Math.max(1, contentSize));
            // Capped so a short track never gets a thumb longer than itself.
            thumbSize = Math.min(thumbSize, trackH);
            // The thumb travels only trackH - thumbSize. At progress 0.5 with the numbers above it
            // sits 37 pixels down the track.
            int thumbPos = trackY + (int) ((trackH - thumbSize) * scrollProgress());
            Rounded.draw(gfx.m_280168_(), trackX, thumbPos, trackW, thumbSize, Math.min(trackW, trackH) / 2,
                    withAlpha(style.accentColor(), 0x99));
        } else {
            int thumbSize = Math.max(20, (trackW * viewportDimension()) / Math.max(1, contentSize));
            thumbSize = Math.min(thumbSize, trackW);
            int thumbPos = trackX + (int) ((trackW - thumbSize) * scrollProgress());
            Rounded.draw(gfx.m_280168_(), thumbPos, trackY, thumbSize, trackH, Math.min(trackW, trackH) / 2,
                    withAlpha(style.accentColor(), 0x99));
        }
    }

    // ---------------------------------------------------------- accessors

    public Style style() { return style; }
    public Direction direction() { return direction; }
    public boolean isDragging() { return dragging; }

    // ---------------------------------------------------------- internals

    private int viewportDimension() {
        return direction == Direction.VERTICAL
                ? (viewport == null ? 0 : viewport.height)
                : (viewport == null ? 0 : viewport.width);
    }

    /**
     * With maxScroll() at 0, every value clamps to 0.
     */
    private int clamp(int v) {
        int max = maxScroll();
        if (v < 0) return 0;
        if (v > max) return max;
        return v;
    }

    private static int withAlpha(int argb, int alpha) {
        // Replaces the top byte. For example, 0xFF112233 with alpha 0x33 gives 0x33112233.
        return ((argb & 0xFFFFFF) | ((alpha & 0xFF) << 24));
    }

    /**
     * Static helpers wrapping {@link ScissorClip} keyed to a {@link SafeArea}.
     */
    public static final class ScissorClipContext {
        public static void push(SafeArea area) {
            push(null, area);
        }

        public static void push(net.minecraft.client.gui.GuiGraphics gfx, SafeArea area) {
            // A null area pushes nothing, and the matching pop in renderContent is skipped as
            // well.
            if (area == null) return;
            ScissorClip.push(gfx, area.x, area.y, area.width, area.height);
        }

        public static void pop() {
            pop(null);
        }

        public static void pop(net.minecraft.client.gui.GuiGraphics gfx) {
            ScissorClip.pop(gfx);
        }
    }
}
