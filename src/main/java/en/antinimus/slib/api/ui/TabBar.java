/*
 * Static helpers for one row of tabs across a SafeArea: computeLayout splits the width, draw
 * paints each label as a rounded tab, and indexAt maps a pointer position back to a tab index.
 * draw and indexAt both recompute the layout from the area, label count and justify, so hit areas
 * match what was drawn when callers pass the same arguments. Sizes and colours come from Theme's
 * TAB_ constants.
 */
package en.antinimus.slib.api.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class TabBar {

    public enum Justify {
        START,

        CENTER,

        END,

        DISTRIBUTE
    }

    /**
     * Result of computeLayout: tab i starts at startX + i * (tabWidth + gap), and only the last
     * tab is widened by the leftover pixels lost to integer division.
     */
    public static final class Layout {

        public final int startX;

        public final int tabWidth;

        public final int leftover;

        public final int gap;

        Layout(int startX, int tabWidth, int leftover, int gap) {
            this.startX = startX;
            this.tabWidth = tabWidth;
            this.leftover = leftover;
            this.gap = gap;
        }

        public int tabX(int index) {
            return startX + index * (tabWidth + gap);
        }

        public int tabWidthAt(int index, int totalTabs) {
            return tabWidth + (index == totalTabs - 1 ? leftover : 0);
        }
    }

    private TabBar() {}

    public static int measureHeight() {
        return Theme.TAB_HEIGHT;
    }

    public static Layout computeLayout(SafeArea area, int tabCount, Justify justify) {
        // A zero or negative count gives an empty layout at the area's left edge.
        if (tabCount <= 0) return new Layout(area.x, 0, 0, 0);

        int gap = Math.max(0, Theme.TAB_GAP);
        int totalGaps = gap * (tabCount - 1);
        int availableForTabs = Math.max(0, area.width - totalGaps);

        // Integer division: width 401 with 3 tabs and gap 8 leaves 385 px for tabs, so tabW is 128
        // and the last tab takes the leftover 1 px, ending exactly at the right edge.
        int tabW = availableForTabs / tabCount;
        int leftover = availableForTabs - tabW * tabCount;

        int startX = area.x;
        int usedGaps = gap;
        int usedLeftover = leftover;

        // DISTRIBUTE keeps tabW and recomputes the gaps from the remaining space, giving any
        // remainder to the last tab; with a single tab it keeps the START placement.
        if (justify == Justify.DISTRIBUTE && tabCount > 1) {

            int usedTabs = tabCount * tabW;
            int free = Math.max(0, area.width - usedTabs);
            usedGaps = free / (tabCount - 1);
            usedLeftover = free - usedGaps * (tabCount - 1);
            startX = area.x;
        } else if (justify == Justify.CENTER) {
            // Here used equals area.width whenever the area is at least as wide as the gaps, so
            // startX only moves when the gaps alone overflow the area.
            int used = tabCount * tabW + totalGaps + leftover;
            startX = area.x + (area.width - used) / 2;
        } else if (justify == Justify.END) {
            int used = tabCount * tabW + totalGaps + leftover;
            startX = area.right() - used;
        }

        return new Layout(startX, tabW, usedLeftover, usedGaps);
    }

    public static void draw(GuiGraphics gfx, SafeArea area,
                            Component[] labels, int activeIndex, Justify justify) {
        // A null or empty label array draws nothing; an activeIndex outside the array leaves every
        // tab inactive.
        if (labels == null || labels.length == 0) return;
        Layout layout = computeLayout(area, labels.length, justify);
        int y = area.y;
        int h = Theme.TAB_HEIGHT;
        for (int i = 0; i < labels.length; i++) {
            int x = layout.tabX(i);
            int w = layout.tabWidthAt(i, labels.length);
            boolean active = (i == activeIndex);
            drawSingle(gfx, x, y, w, h, Theme.TAB_RADIUS, labels[i], active);
        }
    }

    public static int indexAt(SafeArea area, Component[] labels,
                              int activeIndex, Justify justify,
                              int mouseX, int mouseY) {
        if (labels == null || labels.length == 0) return -1;
        // Rejects points outside the TAB_HEIGHT band, left of the first tab or past the area's
        // right edge. Points in the gaps between tabs fall through the loop and also return -1.
        if (mouseY < area.y || mouseY >= area.y + Theme.TAB_HEIGHT) return -1;
        Layout layout = computeLayout(area, labels.length, justify);
        if (mouseX < layout.startX || mouseX >= area.right()) return -1;
        for (int i = 0; i < labels.length; i++) {
            int x = layout.tabX(i);
            int w = layout.tabWidthAt(i, labels.length);
            if (mouseX >= x && mouseX < x + w) return i;
        }
        return -1;
    }

    private static void drawSingle(GuiGraphics gfx, int x, int y, int w, int h, int radius,
                                   Component label, boolean active) {

        int baseFill;
        int baseOutline;
        int textColor;
        if (active) {
            baseFill = Theme.TAB_ACTIVE_BG;
            baseOutline = Theme.TAB_OUTLINE;
            textColor = Theme.TAB_ACTIVE_TEXT;
        } else {
            baseFill = Theme.TAB_BASE;
            baseOutline = Theme.TAB_OUTLINE;
            textColor = Theme.TAB_INACTIVE_TEXT;
        }

        if (baseOutline != 0) {
            // The outline is a rectangle 2 px larger on every side, drawn first so the fill leaves
            // a 2 px border. Its radius is the tab radius plus 2, capped at half the tab's shorter
            // side: a 100 by 30 tab with radius 10 gets 12, and a 20 px tall one gets 10.
            int safeOut = Math.min(w, h) / 2;
            int outR = Math.min(radius + 2, safeOut);
            Rounded.draw(gfx.m_280168_(), x - 2, y - 2, w + 4, h + 4, outR, baseOutline);
        }
        Rounded.draw(gfx.m_280168_(), x, y, w, h, radius, baseFill);

        if (label != null) {
            int textWidth = Fonts.width(label, Fonts.Role.LABEL);
            int textX = x + (w - textWidth) / 2;
            int textY = y + (h - Fonts.lineHeight()) / 2;
            Fonts.draw(gfx, label, textX, textY, textColor, Fonts.Role.LABEL);
        }
    }

}
