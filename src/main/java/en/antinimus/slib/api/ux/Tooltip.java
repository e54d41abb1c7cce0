/*
 * Keeps a shared, bounded list of tooltips, each with a timer counted from creation. tick adds the
 * elapsed time and drops entries whose delay plus duration has passed or that were dismissed.
 * renderAll draws every entry whose delay has elapsed: the box is sized from the text's lines,
 * placed beside the anchor or near the live cursor, then clamped inside the screen with a 4 px
 * margin. Tooltips appear and vanish without animation.
 */
package en.antinimus.slib.api.ux;

import en.antinimus.slib.api.ui.Fonts;
import en.antinimus.slib.api.ui.Rounded;
import en.antinimus.slib.api.ui.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Tooltip helper — delayed, multi-line text draw.
 *
 * <p>An {@link Entry} holds a piece of text bound to an anchor area and is kept
 * in the {@link #PENDING} list; the {@link #tick(long)} method advances the
 * timer and disposes finished tooltips.</p>
 */
@SuppressWarnings("null")
public final class Tooltip {

    public static final long DEFAULT_DELAY_MS = 350L;
    public static final long DEFAULT_DURATION_MS = 5_000L;
    /**
     * Cap on stored tooltips; show drops the oldest entries first to stay within it.
     */
    public static final int MAX_PENDING = 16;

    public enum Position { AUTO, ABOVE, BELOW, LEFT, RIGHT, FOLLOW_CURSOR }

    private Tooltip() { /* prevent instantiation */ }

    private static final CopyOnWriteArrayList<Entry> PENDING = new CopyOnWriteArrayList<>();

    /**
     * Show a tooltip near the given anchor. The entry becomes visible after
     * {@link #DEFAULT_DELAY_MS}.
     */
    public static Entry show(int anchorX, int anchorY, int anchorW, int anchorH, Component text, Position pos, Style style) {
        // Entries are appended, so removing index 0 drops the oldest tooltip.
        while (PENDING.size() >= MAX_PENDING) {
            if (PENDING.isEmpty()) break;
            PENDING.remove(0);
        }
        // A null position becomes AUTO and a null style becomes GOLD.
        Entry e = new Entry(anchorX, anchorY, anchorW, anchorH, text, pos == null ? Position.AUTO : pos, style == null ? Style.GOLD : style);
        PENDING.add(e);
        return e;
    }

    /** Show a tooltip that follows the cursor ({@link Position#FOLLOW_CURSOR}). */
    public static Entry showFollowCursor(Component text, Style style) {
        Minecraft mc = Minecraft.m_91087_();
        int mx = 0;
        int my = 0;
        if (mc != null && mc.m_91268_() != null) {
            // Scales the mouse position by the ratio of two window sizes, with the divisor kept at
            // least 1; without a window the anchor stays at 0,0.
            mx = (int) (mc.f_91067_.m_91589_() * mc.m_91268_().m_85445_()
                    / Math.max(1, mc.m_91268_().m_85441_()));
            my = (int) (mc.f_91067_.m_91594_() * mc.m_91268_().m_85446_()
                    / Math.max(1, mc.m_91268_().m_85442_()));
        }
        return show(mx, my, 0, 0, text, Position.FOLLOW_CURSOR, style == null ? Style.GOLD : style);
    }

    /** Advance hover timers and prune finished entries. */
    public static void tick(long deltaMs) {
        long step = Math.max(0L, deltaMs);
        List<Entry> snapshot = new ArrayList<>(PENDING);
        for (Entry e : snapshot) {
            e.elapsedMs += step;
            // Lifetime includes the delay: with defaults an entry is removed after 350 + 5000 =
            // 5350 ms.
            if (e.elapsedMs >= e.delayMs + e.durationMs || e.dismissed) {
                PENDING.remove(e);
            }
        }
    }

    /** Render every pending tooltip. */
    public static void renderAll(GuiGraphics gfx) {
        if (gfx == null) return;
        // Iterates a copy-on-write snapshot, so a dismissal during drawing cannot throw.
        for (Entry e : PENDING) {
            e.render(gfx);
        }
    }

    /** Drop every pending tooltip. */
    public static void clear() {
        PENDING.clear();
    }

    /** Number of pending tooltips. */
    public static int size() { return PENDING.size(); }

    public static final class Entry {
        int anchorX;
        int anchorY;
        final int anchorW;
        final int anchorH;
        final Component text;
        final Position position;
        final Style style;
        long elapsedMs;
        long delayMs;
        long durationMs;
        boolean dismissed;

        Entry(int x, int y, int w, int h, Component text, Position pos, Style style) {
            this.anchorX = x;
            this.anchorY = y;
            this.anchorW = w;
            this.anchorH = h;
            this.text = text;
            this.position = pos;
            this.style = style;
            this.delayMs = DEFAULT_DELAY_MS;
            this.durationMs = DEFAULT_DURATION_MS;
            this.elapsedMs = 0L;
        }

        /**
         * Delay may be zero for an instant tooltip; duration is held at 100 ms or more.
         */
        public Entry delay(long ms) { this.delayMs = Math.max(0L, ms); return this; }
        public Entry duration(long ms) { this.durationMs = Math.max(100L, ms); return this; }

        /** Move the anchor. */
        public Entry moveAnchor(int x, int y) {
            this.anchorX = x;
            this.anchorY = y;
            return this;
        }

        /**
         * Removes the entry at once; the flag also makes tick drop it if it is still in a snapshot
         * being processed.
         */
        public Entry dismiss() { this.dismissed = true; PENDING.remove(this); return this; }

        void render(GuiGraphics gfx) {
            // Wait for the hover delay before drawing.
            if (this.elapsedMs < this.delayMs) return;
            if (text == null) return;
            int ax = anchorX;
            int ay = anchorY;
            // Cursor tooltips recompute their position every frame, ignoring the stored anchor.
            if (this.position == Position.FOLLOW_CURSOR) {
                Minecraft mc = Minecraft.m_91087_();
                if (mc != null && mc.m_91268_() != null) {
                    ax = (int) (mc.f_91067_.m_91589_() * mc.m_91268_().m_85445_()
                            / Math.max(1, mc.m_91268_().m_85441_()));
                    ay = (int) (mc.f_91067_.m_91594_() * mc.m_91268_().m_85446_()
                            / Math.max(1, mc.m_91268_().m_85442_()));
                }
            }
            // Compute size from text
            String s = text.getString();
            int padding = 8;
            // Line spacing is the font's line height plus 2, never less than 12.
            int lineH = Math.max(12, Fonts.lineHeight() + 2);
            // The -1 limit keeps trailing empty lines, so "a\n" counts as two lines and the box
            // height includes the blank one.
            String[] lines = s.split("\\n", -1);
            int maxW = 0;
            for (String l : lines) {
                int lw = Fonts.width(l, Fonts.Role.BODY);
                if (lw > maxW) maxW = lw;
            }
            // Two lines, widest 60 px, lineH 12: tw = 60 + 16 = 76 and th = max(12, 24) + 16 - 2 =
            // 38.
            int tw = maxW + padding * 2;
            int th = Math.max(lineH, lines.length * lineH) + padding * 2 - 2;

            // Resolve position
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.m_91268_() == null) return;
            int screenW = mc.m_91268_().m_85445_();
            int screenH = mc.m_91268_().m_85446_();
            int tx;
            int ty;
            switch (this.position) {
                case FOLLOW_CURSOR -> { tx = ax + 12; ty = ay + 16; }
                // Explicit positions centre on the anchor's other axis and leave a 6 px gap.
                case ABOVE -> { tx = ax + (anchorW - tw) / 2; ty = ay - th - 6; }
                case BELOW -> { tx = ax + (anchorW - tw) / 2; ty = ay + anchorH + 6; }
                case LEFT -> { tx = ax - tw - 6; ty = ay + (anchorH - th) / 2; }
                case RIGHT -> { tx = ax + anchorW + 6; ty = ay + (anchorH - th) / 2; }
                // AUTO places the box above the anchor and moves it below when its top would fall
                // under 4 px.
                default -> {
                    tx = ax + (anchorW - tw) / 2;
                    ty = ay - th - 6;
                    if (ty < 4) ty = ay + anchorH + 6;
                }
            }
            // Right and bottom are clamped first, then left and top, so when the box is larger
            // than the screen its top-left edge stays visible.
            if (tx + tw > screenW) tx = screenW - tw - 4;
            if (tx < 4) tx = 4;
            if (ty + th > screenH) ty = screenH - th - 4;
            if (ty < 4) ty = 4;

            // Background + border.
            Rounded.draw(gfx.m_280168_(), tx, ty, tw, th, 6, style.surfaceColor());
            // The outline is drawn only when the style has a positive border width.
            if (style.borderWidth() > 0) {
                Rounded.drawOutline(gfx.m_280168_(), tx, ty, tw, th, 6, style.borderWidth(), style.borderColor());
            }
            int textX = tx + padding;
            int textY = ty + padding;
            // Each line is drawn lineH below the one before, starting inside the padding.
            for (String l : lines) {
                Fonts.draw(gfx, l, textX, textY, style.textColor(), Fonts.Role.BODY);
                textY += lineH;
            }
        }
    }
}
