/*
 * Integer pixel layout helpers: golden-ratio sizing, centering, clamping, and placement of
 * vertical and horizontal runs of elements. stack turns Section heights into y offsets, with a
 * fixed or derived gap that shrinks when the content overflows, and returns them in a StackResult.
 * horizontalStack places known widths along a row according to an HJustify mode. Sizes are never
 * negative after flooring, and odd leftover pixels are handled by integer division.
 */
package en.antinimus.slib.api.ui;

public final class Layout {
    public static final double PHI = 1.618033988749895D;

    public static final double PHI_INV = 0.6180339887498949D;

    public static final int BASE_UNIT = 4;

    public static final int DEFAULT_MIN_GAP = 4;

    private Layout() {
    }

    /**
     * Non-positive counts give 0; for example, modular(3) is 12.
     */
    public static int modular(int n) {
        if (n <= 0) return 0;
        return n * BASE_UNIT;
    }

    /**
     * For example, a viewport of 800 gives round(494.4) = 494, which is then clamped. A
     * non-positive viewport returns minWidth floored at 0.
     */
    public static int goldenWidth(int viewportWidth, int minWidth, int maxWidth) {
        if (viewportWidth <= 0) return Math.max(0, minWidth);
        int w = (int) Math.round(viewportWidth * PHI_INV);
        if (w < minWidth) return minWidth;
        if (w > maxWidth) return maxWidth;
        return w;
    }

    /**
     * For example, a width of 494 gives round(305.3) = 305.
     */
    public static int goldenHeight(int width) {
        return (int) Math.round(width / PHI);
    }

    /**
     * For example, bottom 200, margin 8 and height 20 give 172. A non-positive height ignores the
     * element and only applies the margin, floored at 0.
     */
    public static int bottomAnchor(int panelBottom, int margin, int elementHeight) {
        if (elementHeight <= 0) return panelBottom - Math.max(0, margin);
        return panelBottom - margin - elementHeight;
    }

    /**
     * An element as wide as the container or wider is pinned to the container start instead of
     * getting a negative offset. Odd spare space rounds down, so 51 spare pixels give an offset of
     * 25.
     */
    public static int centerX(int containerX, int containerWidth, int elementWidth) {
        if (elementWidth >= containerWidth) return containerX;
        return containerX + (containerWidth - elementWidth) / 2;
    }

    public static int centerY(int containerY, int containerHeight, int elementHeight) {
        if (elementHeight >= containerHeight) return containerY;
        return containerY + (containerHeight - elementHeight) / 2;
    }

    public static StackResult stack(Section[] sections, int gap, int availableHeight,
                                    int topReserve) {
        return stack(sections, gap, availableHeight, topReserve, 0);
    }

    public static StackResult stack(Section[] sections, int gap, int availableHeight,
                                    int topReserve, int bottomReserve) {
        // With no sections, the result has empty arrays, the gap floored at 0, and a used height
        // of 0.
        if (sections == null || sections.length == 0) {
            return new StackResult(new int[0], new int[0], Math.max(0, gap), 0);
        }
        int n = sections.length;
        int[] heights = new int[n];
        int[] yOffsets = new int[n];
        for (int i = 0; i < n; i++) {
            Section section = sections[i];
            // A null section gets height 0 but still takes part in the gaps.
            heights[i] = section == null ? 0 : Math.max(0, section.totalHeight());
        }
        // A negative gap means "derive it from the section heights".
        int actualGap = gap < 0 ? minGapFor(heights) : Math.max(0, gap);
        // The space left after both reserves is floored at 0.
        int contentAvail = availableHeight - topReserve - Math.max(0, bottomReserve);
        if (contentAvail < 0) contentAvail = 0;

        int totalContent = 0;
        for (int h : heights) totalContent += h;
        int totalGaps = (n - 1) * actualGap;
        int used = totalContent + totalGaps;
        int finalGap = actualGap;
        // On overflow, shrink the gaps evenly before anything else.
        if (used > contentAvail && n > 1) {
            // Section heights are never shrunk, and integer division can leave some overflow. For
            // example, three heights of 30 with gap 10 and 100 available give over = 10, shrink =
            // 5 and gap 5, which fits. With 99 available the gap is still 5, so the stack is one
            // pixel too tall.
            int over = used - contentAvail;
            int shrink = over / (n - 1);
            finalGap = Math.max(0, actualGap - shrink);
        }

        // Offsets are absolute within the container and start below topReserve.
        int y = Math.max(0, topReserve);
        for (int i = 0; i < n; i++) {
            yOffsets[i] = y;
            y += heights[i];
            if (i < n - 1) y += finalGap;
        }
        // The used height excludes both reserves.
        return new StackResult(yOffsets, heights, finalGap, totalContent + (n - 1) * finalGap);
    }

    public static HStackResult horizontalStack(int startX, int availableWidth, int[] elementWidths,
                                               int gap, HJustify justify) {
        if (elementWidths == null || elementWidths.length == 0) {
            return new HStackResult(new int[0], 0);
        }
        int n = elementWidths.length;
        // Negative widths count as 0, both here and when placing elements.
        int totalGaps = (n - 1) * Math.max(0, gap);
        int totalContent = 0;
        for (int w : elementWidths) totalContent += Math.max(0, w);
        int used = totalContent + totalGaps;
        int actualGap = Math.max(0, gap);
        int start = startX;
        int leftover = 0;
        // CENTER and END never move the start left of startX when the row is wider than the
        // available space.
        if (justify == HJustify.CENTER) {
            start = startX + Math.max(0, (availableWidth - used) / 2);
        } else if (justify == HJustify.END) {
            start = startX + Math.max(0, availableWidth - used);
        } else if (justify == HJustify.DISTRIBUTE && n > 1) {
            // Spread the free space over the gaps; the remainder goes one pixel each to the first gaps.
            int extraSpace = Math.max(0, availableWidth - totalContent);
            // In DISTRIBUTE mode the caller's gap is ignored. For example, 100 available with
            // widths 20, 20 and 21 gives extra 39, gap 19 and leftover 1, so the first gap becomes
            // 20. With a single element, DISTRIBUTE behaves like START.
            actualGap = extraSpace / (n - 1);
            leftover = extraSpace - actualGap * (n - 1);
            totalGaps = actualGap * (n - 1) + leftover;
            used = totalContent + totalGaps;
        }
        int[] xOffsets = new int[n];
        int cx = start;
        for (int i = 0; i < n; i++) {
            xOffsets[i] = cx;
            int w = Math.max(0, elementWidths[i]);
            int gapAfter = (i < n - 1) ? (actualGap + (i < leftover ? 1 : 0)) : 0;
            cx += w + gapAfter;
        }
        // The reported gap is the base gap, without the extra leftover pixels.
        return new HStackResult(xOffsets, actualGap);
    }

    /**
     * For example, 80 used, 100 available and 3 sections give 10 per gutter. The result is 0 when
     * nothing is spare.
     */
    public static int distributeGutter(int usedHeight, int availableHeight, int sectionCount) {
        if (sectionCount <= 1) return 0;
        int deficit = availableHeight - usedHeight;
        if (deficit <= 0) return 0;
        return deficit / (sectionCount - 1);
    }

    /**
     * Gives a quarter of the smallest height, but never less than DEFAULT_MIN_GAP.
     */
    public static int minGapFor(int[] sectionHeights) {
        if (sectionHeights == null || sectionHeights.length == 0) return 0;
        int minH = Integer.MAX_VALUE;
        for (int h : sectionHeights) if (h < minH) minH = h;
        if (minH == Integer.MAX_VALUE) return 0;
        return Math.max(DEFAULT_MIN_GAP, (int) Math.round(minH * 0.25D));
    }

    /**
     * Reversed bounds are swapped first, so clamp(15, 10, 0) returns 10.
     */
    public static int clamp(int value, int min, int max) {
        if (min > max) {
            int t = min;
            min = max;
            max = t;
        }
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * The reserves are added to the content before clamping, so the result is a full panel height.
     */
    public static int adaptivePanelHeight(int intrinsicContentHeight, int topReserve,
                                          int bottomReserve, int minHeight, int maxHeight) {
        int needed = intrinsicContentHeight + topReserve + bottomReserve;
        return clamp(needed, minHeight, maxHeight);
    }

    /**
     * The constructor floors negative inputs to 0, so totalHeight adds only non-negative parts.
     */
    public static final class Section {
        public final int minHeight;
        public final int paddingTop;

        public final int paddingBottom;

        public Section(int minHeight) {
            this(minHeight, 0, 0);
        }

        public Section(int minHeight, int paddingTop, int paddingBottom) {
            this.minHeight = Math.max(0, minHeight);
            this.paddingTop = Math.max(0, paddingTop);
            this.paddingBottom = Math.max(0, paddingBottom);
        }

        public int totalHeight() {
            return minHeight + paddingTop + paddingBottom;
        }
    }

    public static final class StackResult {
        public final int[] yOffsets;

        public final int[] heights;

        public final int finalGap;

        public final int totalUsed;

        StackResult(int[] yOffsets, int[] heights, int finalGap, int totalUsed) {
            this.yOffsets = yOffsets;
            this.heights = heights;
            this.finalGap = finalGap;
            this.totalUsed = totalUsed;
        }

        /**
         * An out-of-range index returns 0 instead of throwing.
         */
        public int endY(int sectionIndex) {
            if (sectionIndex < 0 || sectionIndex >= yOffsets.length) return 0;
            return yOffsets[sectionIndex] + heights[sectionIndex];
        }
    }

    public enum HJustify {START, CENTER, END, DISTRIBUTE}

    public static final class HStackResult {
        public final int[] xOffsets;

        public final int finalGap;

        HStackResult(int[] xOffsets, int finalGap) {
            this.xOffsets = xOffsets;
            this.finalGap = finalGap;
        }
    }
}
