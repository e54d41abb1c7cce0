/*
 * Integer rectangle for layout whose width and height are floored at zero when it is built, while
 * x and y may be negative. Every insetting, splitting, intersecting and strip method returns a new
 * instance and leaves the receiver unchanged. Anchor methods return a single coordinate for
 * placing an element inside the area.
 */
package en.antinimus.slib.api.ui;

public final class SafeArea {

    public static final SafeArea EMPTY = new SafeArea(0, 0, 0, 0);

    public final int x, y, width, height;

    public SafeArea(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        // Only the sizes are clamped, so a new SafeArea(5, 5, -3, 4) is a zero-width area at (5,5)
        // and isEmpty reports true.
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
    }

    public static SafeArea of(int x, int y, int w, int h) {
        return new SafeArea(x, y, w, h);
    }

    /**
     * Truncation puts the odd pixel after the area: a viewport of 101 and w=50 give cx=25, leaving
     * 26 on the right; a w wider than the viewport gives a negative cx.
     */
    public static SafeArea centered(int viewportW, int viewportH, int w, int h) {
        int cx = (viewportW - w) / 2;
        int cy = (viewportH - h) / 2;
        return new SafeArea(cx, cy, w, h);
    }

    /**
     * Right and bottom are exclusive edges, matching contains.
     */
    public int right() {
        return x + width;
    }

    public int bottom() {
        return y + height;
    }

    public int centerX() {
        return x + width / 2;
    }

    public int centerY() {
        return y + height / 2;
    }

    public boolean isEmpty() {
        return width == 0 || height == 0;
    }

    /**
     * The arguments are ordered top, bottom, left, right, and negative insets count as 0.
     * Over-insetting collapses the size to 0 but still moves the origin: width 10 with left 8 and
     * right 8 gives x+8 with width 0.
     */
    public SafeArea inset(int top, int bottom, int left, int right) {
        int nx = x + Math.max(0, left);
        int ny = y + Math.max(0, top);
        int nw = width - Math.max(0, left) - Math.max(0, right);
        int nh = height - Math.max(0, top) - Math.max(0, bottom);
        if (nw < 0)
            nw = 0;
        if (nh < 0)
            nh = 0;
        return new SafeArea(nx, ny, nw, nh);
    }

    public SafeArea inset(int margin) {
        return inset(margin, margin, margin, margin);
    }

    public SafeArea insetBy(int top, int bottom) {
        return inset(top, bottom, 0, 0);
    }

    /**
     * Disjoint areas give a zero-size area at the larger corner, not EMPTY; only a null argument
     * returns EMPTY.
     */
    public SafeArea intersect(SafeArea other) {
        if (other == null)
            return EMPTY;
        int nx = Math.max(this.x, other.x);
        int ny = Math.max(this.y, other.y);
        int nr = Math.min(this.right(), other.right());
        int nb = Math.min(this.bottom(), other.bottom());
        int nw = Math.max(0, nr - nx);
        int nh = Math.max(0, nb - ny);
        return new SafeArea(nx, ny, nw, nh);
    }

    public boolean contains(int px, int py) {
        return px >= x && px < right() && py >= y && py < bottom();
    }

    /**
     * The gap is ignored; the height is clamped to 0..height.
     */
    public SafeArea splitTop(int elementHeight, int gap) {
        int h = Math.min(Math.max(0, elementHeight), this.height);
        return new SafeArea(x, y, width, h);
    }

    /**
     * Example: height 100, element 30, gap 5 gives the rest at y+35 with height 65; a gap larger
     * than the remaining space leaves height 0.
     */
    public SafeArea splitTopReturnRest(int elementHeight, int gap) {
        int h = Math.min(Math.max(0, elementHeight), this.height);
        int g = Math.max(0, gap);
        int remainderY = y + h + g;
        int remainderH = Math.max(0, height - h - g);
        return new SafeArea(x, remainderY, width, remainderH);
    }

    public SafeArea[] splitTopPair(int elementHeight, int gap) {
        SafeArea top = splitTop(elementHeight, gap);
        return new SafeArea[] { top, splitTopReturnRest(elementHeight, gap) };
    }

    /**
     * The leftover from integer division goes to the last column. Width 100, 3 columns and gap 4
     * give usable 92 and colW 30, so the widths are 30, 30, 32 at x, x+34 and x+68.
     */
    public SafeArea[] splitHorizontal(int columns, int gap) {
        if (columns <= 0)
            return new SafeArea[0];
        int g = Math.max(0, gap);
        int totalGap = g * Math.max(0, columns - 1);
        int usable = Math.max(0, width - totalGap);
        int colW = usable / columns;
        int leftover = usable - colW * columns;
        SafeArea[] result = new SafeArea[columns];
        int cx = x;
        for (int i = 0; i < columns; i++) {
            int w = colW + (i == columns - 1 ? leftover : 0);
            result[i] = new SafeArea(cx, y, w, height);
            cx += w + g;
        }
        return result;
    }

    public SafeArea right(int width) {
        int w = Math.min(Math.max(0, width), this.width);
        return new SafeArea(right() - w, y, w, height);
    }

    public SafeArea left(int width) {
        int w = Math.min(Math.max(0, width), this.width);
        return new SafeArea(x, y, w, height);
    }

    /**
     * The odd pixel of free space falls to the right of the centred slice.
     */
    public SafeArea mid(int width) {
        int w = Math.min(Math.max(0, width), this.width);
        int cx = x + (this.width - w) / 2;
        return new SafeArea(cx, y, w, height);
    }

    /**
     * An element as wide as the area or wider is pinned to the left edge instead of getting a
     * negative offset.
     */
    public int anchorX(int elementWidth) {
        if (elementWidth >= width)
            return x;
        return x + (width - elementWidth) / 2;
    }

    public int anchorY(int elementHeight) {
        if (elementHeight >= height)
            return y;
        return y + (height - elementHeight) / 2;
    }

    public int anchorBottom(int elementHeight, int margin) {
        return Layout.bottomAnchor(bottom(), margin, elementHeight);
    }

    public int anchorBottom(int elementHeight) {
        return anchorBottom(elementHeight, 0);
    }

    /**
     * stripHeight has no floor here: a negative value gives height 0 from the constructor but a y
     * of bottom() minus stripHeight, below the area.
     */
    public SafeArea bottomStrip(int stripHeight) {
        int h = Math.min(stripHeight, this.height);
        return new SafeArea(x, bottom() - h, width, h);
    }

    public SafeArea topStrip(int stripHeight) {
        int h = Math.min(stripHeight, this.height);
        return new SafeArea(x, y, width, h);
    }
}
