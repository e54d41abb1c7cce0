package en.antinimus.slib.api.ui;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Icon-list sidebar. Each row has an icon slot (a built-in procedural
 * {@link ItemGlyph}) and a single-line label. The active row is rendered in
 * accent colour and tinted background.
 *
 * <p>Hover and active states are rendered by {@link #draw}; clicks are
 * resolved through {@link #handleClick}, which forwards the row index to an
 * on-select callback.</p>
 */
public final class Sidebar {
    private Sidebar() {}

    /** Sidebar entry. */
    public static final class Item {
        public final Component label;
        /** Vertical offset applied to the icon position. */
        public final int iconVOffset;
        /**
         * Built-in procedural glyph. With {@link ItemGlyph#NONE} the caller
         * is responsible for drawing an icon itself.
         */
        public final ItemGlyph glyph;
        public Item(Component label, ItemGlyph glyph) {
            this(label, 0, glyph);
        }
        public Item(Component label, int iconVOffset, ItemGlyph glyph) {
            this.label = label;
            this.iconVOffset = iconVOffset;
            this.glyph = glyph;
        }
        public Item(Component label) {
            this(label, 0, ItemGlyph.NONE);
        }
    }

    /** Built-in glyph drawn at the icon slot. */
    public enum ItemGlyph {
        NONE,      // host draws something on top
        SQUARE,    // small rounded square
        CIRCLE,    // solid disc
        DOT,       // small filled dot
        PLUS       // "+" mark
    }

    /** Computes the natural sidebar width given the items. */
    public static int measureWidth(Item[] items, Style style) {
        int maxW = 0;
        if (items != null) {
            for (Item item : items) {
                if (item == null || item.label == null) continue;
                int w = Fonts.width(item.label, Fonts.Role.BODY);
                if (w > maxW) maxW = w;
            }
        }
        // Adds a 32px icon slot and 24px of padding to the widest label, so an 80px label gives
        // 136. Null items and null labels are skipped.
        return maxW + 32 + 24; // label + icon slot + padding
    }

    /** Computes the natural sidebar height given the items. */
    public static int measureHeight(Item[] items, int itemH, int gap) {
        int n = items == null ? 0 : items.length;
        // This counts n rows with n - 1 gaps between them, so 4 rows of 24 with gap 4 give 108. A
        // null or empty array gives 0.
        return n * itemH + Math.max(0, n - 1) * gap;
    }

    /**
     * Draws the sidebar without hover information.
     *
     * @return the rendered height.
     */
    public static int draw(GuiGraphics gfx, Style style, int x, int y, int width,
                           Item[] items, int activeIndex,
                           int itemH, int gap,
                           IntConsumer onSelect) {
        // Negative mouse coordinates turn hover detection off, so no row is hovered.
        return draw(gfx, style, x, y, width, items, activeIndex, itemH, gap, onSelect, -1, -1);
    }

    /** Draws the sidebar with a known mouse position for hover; returns the rendered height. */
    public static int draw(GuiGraphics gfx, Style style, int x, int y, int width,
                           Item[] items, int activeIndex,
                           int itemH, int gap,
                           IntConsumer onSelect,
                           int mouseX, int mouseY) {
        if (items == null || items.length == 0) return 0;
        Style s = style == null ? Style.GOLD : style;

        int totalH = measureHeight(items, itemH, gap);

        // Background panel — surface fill + border outline so the panel
        // reads as a discrete widget against the screen background.
        Rounded.draw(gfx.m_280168_(), x, y, width, totalH, s.surfaceRadius(), s.surfaceColor());
        if (s.borderWidth() > 0) {
            Rounded.drawOutline(gfx.m_280168_(), x, y, width, totalH,
                s.surfaceRadius(), s.borderWidth(), s.borderColor());
        }

        int cy = y;
        // Scope the per-item hover animation by a hash of the item labels so
        // sidebars with different content don't share hover state.
        int scope = stableItemsScope(items);
        int hoveredIndex = (mouseX >= 0 && mouseY >= 0)
            ? indexAt(x, y, width, items, activeIndex, itemH, gap, mouseX, mouseY) : -1;

        for (int i = 0; i < items.length; i++) {
            Item item = items[i];
            // A null entry draws nothing but still takes up its row and gap, so later rows stay
            // aligned with indexAt.
            if (item == null) { cy += itemH + gap; continue; }
            boolean isActive = (i == activeIndex);
            String hoverId = "slib:sidebar:hover:" + scope + ":" + i;
            boolean hovered = (i == hoveredIndex);
            double hoverProgress = updateSidebarHover(hoverId, hovered, s);
            double activeProgress = isActive ? 1.0 : 0.0;
            // The tint fraction tops out at 0.4 for a fully hovered active row. Inactive rows use
            // alpha 0x40 scaled by hover, so an unhovered inactive row gets no visible fill;
            // active rows use a fixed 0x66.
            int rowFill = blend(s.surfaceColor(), s.accentColor(),
                0.15 * hoverProgress + 0.25 * activeProgress);
            // Row fill — brighter for active, hover-tinted otherwise; the
            // tint alpha scales with hoverProgress.
            Rounded.draw(gfx.m_280168_(), x + 4, cy,
                width - 8, itemH, Math.max(0, s.cornerRadius() - 2),
                withAlpha(rowFill, isActive ? 0x66 : (int) (0x40 * hoverProgress)));

            // Icon slot — left-aligned, vertically centred.
            int iconX = x + 16;
            int iconY = cy + itemH / 2 + item.iconVOffset;
            int iconColor = blend(s.mutedTextColor(), s.accentColor(),
                0.5 * hoverProgress + 0.5 * activeProgress);
            drawGlyph(gfx, item.glyph, iconX, iconY, iconColor);

            // Label.
            int textColor = isActive ? s.accentColor()
                : (hoverProgress > 0.5 ? s.textColor() : s.mutedTextColor());
            // The label colour switches from muted to text once hover passes the halfway point,
            // with no blend in between. Active rows always use the accent.
            if (item.label != null) {
                int tx = x + 36;
                int ty = cy + (itemH - Fonts.lineHeight(Fonts.Role.BODY)) / 2 + 1;
                Fonts.draw(gfx, item.label, tx, ty, textColor, Fonts.Role.BODY);
            }

            // Active-row accent stripe on the left.
            if (isActive) {
                int barX = x + 2;
                int barY = cy + 6;
                // The stripe is inset 6px at top and bottom, so its height is zero or negative
                // when itemH is 12 or less.
                int barH = itemH - 12;
                Rounded.draw(gfx.m_280168_(), barX, barY, 3, barH, 1, s.accentColor());
            }
            cy += itemH + gap;
        }
        return totalH;
    }

    /** Forwards the row under the mouse to {@code onSelect}; returns whether a row was hit. */
    public static boolean handleClick(int x, int y, int width,
                                      Item[] items, int activeIndex, int itemH, int gap,
                                      double mouseX, double mouseY,
                                      IntConsumer onSelect) {
        int idx = indexAt(x, y, width, items, activeIndex, itemH, gap, mouseX, mouseY);
        if (idx < 0) return false;
        if (onSelect != null) onSelect.accept(idx);
        return true;
    }

    /** Returns the row index under the cursor or {@code -1}. */
    public static int indexAt(int x, int y, int width,
                              Item[] items, int activeIndex, int itemH, int gap,
                              double mouseX, double mouseY) {
        if (items == null) return -1;
        int totalH = measureHeight(items, itemH, gap);
        // The bottom edge excludes a trailing gap, since measureHeight counts only n - 1 gaps.
        if (mouseY < y || mouseY >= y + totalH) return -1;
        if (mouseX < x || mouseX >= x + width) return -1;
        double localY = mouseY - y;
        // Rows repeat every itemH + gap pixels. With itemH 24 and gap 4, localY 30 gives row 1,
        // 2px in. localY 26 gives row 0 but falls in the gap, so it returns -1.
        int idx = (int) (localY / (itemH + gap));
        if (idx < 0 || idx >= items.length) return -1;
        // Ignore the gap "between" items so accidental hits between rows do
        // not fire the previous row.
        double inItem = localY - idx * (itemH + gap);
        if (inItem >= itemH) return -1;
        return idx;
    }

    // ---- Helpers ------------------------------------------------------

    /** Stable scope derived from the items content (labels only). */
    private static int stableItemsScope(Item[] items) {
        // The array length also feeds the hash, and a null item or label contributes its index
        // instead. Sidebars with identical labels share hover animation state.
        int h = items.length * 31;
        for (int i = 0; i < items.length; i++) {
            Item item = items[i];
            if (item != null && item.label != null) {
                h = h * 31 + item.label.getString().hashCode();
            } else {
                h = h * 31 + i;
            }
        }
        return h;
    }

    private static double updateSidebarHover(String id, boolean hovered, Style style) {
        double target = hovered ? 1.0 : 0.0;
        double from = AnimationRunner.valueOr(id, 0.0);
        // The animation is re-registered only on a target change or after the last run finishes,
        // so a running animation is not restarted each frame.
        if (Math.abs(target - from) > 0.001) {
            Animation current = AnimationRunner.get(id);
            if (current == null || current.isFinished()
                || Math.abs(current.to() - target) > 0.001) {
                AnimationRunner.register(id,
                    Animation.of(from, target, style.animationMs(), style.easing()));
            }
        }
        return AnimationRunner.valueOr(id, target);
    }

    private static void drawGlyph(GuiGraphics gfx, ItemGlyph g, int x, int y, int color) {
        switch (g) {
            // Every glyph is centred on (x, y) and spans at most 10px.
            case SQUARE -> Rounded.draw(gfx.m_280168_(), x - 5, y - 5, 10, 10, 2, color);
            case CIRCLE -> {
                // A translucent square backing is drawn first, then the disc on top of it.
                gfx.m_280509_(x - 5, y - 5, x + 5, y + 5, withAlpha(color, 0x33));
                Rounded.draw(gfx.m_280168_(), x - 5, y - 5, 10, 10, 5, color);
            }
            case DOT -> Rounded.draw(gfx.m_280168_(), x - 3, y - 3, 6, 6, 3, color);
            case PLUS -> {
                Rounded.draw(gfx.m_280168_(), x - 1, y - 5, 2, 10, 1, color);
                Rounded.draw(gfx.m_280168_(), x - 5, y - 1, 10, 2, 1, color);
            }
            case NONE -> { /* host draws its own */ }
        }
    }

    private static int blend(int a, int b, double t) {
        if (t <= 0.0) return a;
        if (t >= 1.0) return b;
        int ar = (a >>> 16) & 0xFF, ag = (a >>> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >>> 16) & 0xFF, bg = (b >>> 8) & 0xFF, bb = b & 0xFF;
        int rr = (int) Math.round(ar + (br - ar) * t);
        int rg = (int) Math.round(ag + (bg - ag) * t);
        int rb = (int) Math.round(ab + (bb - ab) * t);
        return 0xFF000000 | (rr << 16) | (rg << 8) | rb;
    }

    private static int withAlpha(int argb, int alpha) {
        return (argb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
