package en.antinimus.slib.api.ui;

import java.util.Arrays;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Dropdown widget. Renders a rounded header with the current
 * selection and expands a scrollable option list beneath (or above, if
 * there isn't screen room) when opened.
 *
 * <p>The open/closed transition is driven by
 * {@link AnimationRunner#valueOr} over {@code style.animationMs()}
 * so the list unrolls into place rather than snapping.</p>
 *
 * <p>Click semantics: a single left click on the header toggles the
 * list. When the list is open, a click anywhere inside the list
 * selects the row under the cursor and collapses the list. Clicking
 * outside the header or list while open collapses the list without
 * selecting. Mousewheel scrolls the list when it contains more rows
 * than {@link #maxVisible}.</p>
 *
 * <p>Keyboard: Enter / Space toggles / commits the selected row, Esc
 * collapses, Up/Down move the selection index (clamped at the edges).</p>
 */
public final class Dropdown extends AbstractWidget {

    public static final int DEFAULT_MAX_VISIBLE = 8;

    private final Style style;
    private final Component[] options;
    private final IntConsumer onChange;

    /** index of the currently selected option; -1 if {@code options.length == 0} */
    private int selectedIndex;
    private boolean open;

    /** Height of one row in the open list (px); equal to the widget height. */
    private final int itemH;
    /** maximum rows shown at once. Excess rows scroll via mouse wheel. */
    private final int maxVisible;
    /** top row index shown in the current scroll window. */
    private int scrollRows;
    /** whether the list renders above the header instead of below. */
    private boolean listAbove;

    private final String openAnimId;
    private final String hoverAnimId;

    public Dropdown(Style style, int x, int y, int width, int height,
                    Component[] options, int initialIndex, IntConsumer onChange) {
        this(style, x, y, width, height, options, initialIndex, onChange, DEFAULT_MAX_VISIBLE);
    }

    public Dropdown(Style style, int x, int y, int width, int height,
                    Component[] options, int initialIndex, IntConsumer onChange, int maxVisible) {
        super(x, y, width, height, Component.m_237119_());
        Style s = style == null ? Style.GOLD : style;
        this.style = s;
        // A null array becomes empty. Otherwise the array is copied, so caller edits don't change
        // the list.
        this.options = options == null ? new Component[0] : Arrays.copyOf(options, options.length);
        // The index is clamped into range: 3 options with initialIndex 10 gives 2. An empty array
        // gives -1.
        this.selectedIndex = this.options.length == 0 ? -1
                : Math.max(0, Math.min(this.options.length - 1, initialIndex));
        this.onChange = onChange;
        this.itemH = height;
        // At least one row is always visible, so the scroll math never divides the list into zero
        // rows.
        this.maxVisible = Math.max(1, maxVisible);
        this.openAnimId  = "slib:dropdown:open:"  + System.identityHashCode(this);
        this.hoverAnimId = "slib:dropdown:hover:" + System.identityHashCode(this);
        // Seeds open progress at 0, so valueOr reads closed before the first tick.
        AnimationRunner.register(openAnimId,  Animation.of(0d, 0d, 1L, s.easing()));
        AnimationRunner.register(hoverAnimId, Animation.of(0d, 0d, s.animationMs(), s.easing()));
    }

    /** whether the dropdown list is currently visible. */
    public boolean isOpen() { return open; }

    /** toggles the list, animating the open progress. */
    public void setOpen(boolean newOpen) {
        if (newOpen == open) return;
        open = newOpen;
        if (newOpen) {
            // Placement is decided at open time, and the scroll window is clamped to the current
            // row count.
            ensureListPlacement();
            // keep scroll window consistent with the new content.
            scrollRows = Math.max(0, Math.min(scrollRows, maxScrollRows()));
        }
        // The animation starts from the current progress, so reversing mid-animation continues
        // smoothly. The 0/1 fallback applies only when no value is recorded.
        AnimationRunner.register(openAnimId, Animation.of(
                AnimationRunner.valueOr(openAnimId, newOpen ? 0d : 1d),
                newOpen ? 1d : 0d, style.animationMs(), style.easing()));
    }

    /** currently-selected option index, or -1 if the options array is empty. */
    public int selectedIndex() { return selectedIndex; }

    /** sets the selected option and collapses the list. Invokes the
     *  {@code onChange} callback on change. */
    public void setSelected(int index) {
        if (index < 0 || index >= options.length) return;
        if (index != selectedIndex) {
            selectedIndex = index;
            // onChange fires only when the index actually changes. The list collapses either way.
            if (onChange != null) onChange.accept(index);
        }
        setOpen(false);
    }

    public Style style() { return style; }

    // ── Scroll + layout ────────────────────────────────────────────

    private int maxScrollRows() { return Math.max(0, options.length - maxVisible); }

    private int visibleRowCount() {
        return Math.min(options.length, maxVisible);
    }

    private int listPixelHeight(double openProgress) {
        int rows = visibleRowCount();
        // Rows times itemH, scaled by progress clamped to 0..1, never under 1 px. For example, 5
        // rows of 20 px at 0.5 progress gives 50 px.
        return Math.max(1, (int) Math.round(rows * itemH * Math.max(0, Math.min(1, openProgress))));
    }

    /** decide above-vs-below placement based on what fits in the current
     *  window height. Recomputed on open and while rendering the list so
     *  resizing the window still produces correct placement. */
    private void ensureListPlacement() {
        Minecraft mc = Minecraft.m_91087_();
        int screenH = mc != null && mc.m_91268_() != null
                ? mc.m_91268_().m_85446_() : 240;
        // Bottom edge if placed below, including the 2 px gap. At y=200, itemH=20 and 4 rows, that
        // is 302. Without a window, 240 is assumed as the screen height.
        int below = m_252907_() + itemH + 2 + visibleRowCount() * itemH;
        // The list goes above only if it would overflow the bottom 4 px margin and the 8 px margin
        // above still fits.
        listAbove = (below > screenH - 4) && (m_252907_() > visibleRowCount() * itemH + 8);
    }

    private int listTop() {
        // The list above ends 2 px over the header, mirroring the gap below.
        if (listAbove) return m_252907_() - 2 - visibleRowCount() * itemH;
        return m_252907_() + itemH + 2;
    }

    // ── Input ──────────────────────────────────────────────────────

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // Inside the open list a row hit selects. Anything else toggles.
        if (open) {
            // click landed inside the open list body → select the row.
            int idx = indexAt(mouseY);
            if (idx >= 0) {
                setSelected(idx);
                return;
            }
        }
        // not on a list row → toggle open.
        setOpen(!open);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button is handled.
        if (button != 0) return false;
        if (!f_93623_ || !f_93624_) return false;

        if (open) {
            double openProgress = AnimationRunner.valueOr(openAnimId, 1.0);
            int listTop = listTop();
            int listH = listPixelHeight(openProgress);
            boolean inHeader = mouseX >= m_252754_() && mouseX <= m_252754_() + m_5711_()
                    && mouseY >= m_252907_() && mouseY <= m_252907_() + itemH;
            // Clicks fall through until the list is over 5% unrolled.
            boolean inList = openProgress > 0.05
                    && mouseX >= m_252754_() && mouseX <= m_252754_() + m_5711_()
                    && mouseY >= listTop && mouseY < listTop + listH;
            if (inList) {
                int idx = indexAt(mouseY);
                if (idx >= 0) setSelected(idx);
                return true;
            }
            if (inHeader) {
                // clicked the header while open → collapse.
                setOpen(false);
                return true;
            }
            // outside header + list → let the screen propagate; still
            // close the dropdown.
            setOpen(false);
            // Returns false so the screen can still pass this click on after collapsing.
            return false;
        }

        // closed: open on header click.
        if (mouseX >= m_252754_() && mouseX <= m_252754_() + m_5711_()
                && mouseY >= m_252907_() && mouseY <= m_252907_() + m_93694_()) {
            setOpen(true);
            return true;
        }
        return false;
    }

    /** While open, the list is part of the widget's area: a screen hands the wheel to the child under the pointer. */
    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return super.m_5953_(mouseX, mouseY) || overList(mouseX, mouseY);
    }

    private boolean overList(double mouseX, double mouseY) {
        if (!open || !f_93623_ || !f_93624_) return false;
        double openProgress = AnimationRunner.valueOr(openAnimId, 1.0);
        int listTop = listTop();
        int listH = listPixelHeight(openProgress);
        return mouseX >= m_252754_() && mouseX <= m_252754_() + m_5711_()
                && mouseY >= listTop && mouseY < listTop + listH;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (!overList(mouseX, mouseY)) return false;
        // One row per wheel event whatever the delta magnitude. Positive scrolls toward the top.
        if (delta > 0) {
            scrollRows = Math.max(0, scrollRows - 1);
        } else if (delta < 0) {
            scrollRows = Math.min(maxScrollRows(), scrollRows + 1);
        }
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_) return false;
        // Escape is checked before focus, so an open list closes even when unfocused.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && open) {
            setOpen(false);
            return true;
        }
        if (!m_93696_() && !open) return false;
        switch (keyCode) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER,
                 org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE -> {
                if (open) {
                    if (selectedIndex >= 0) setSelected(selectedIndex);
                    else setOpen(false);
                } else {
                    setOpen(true);
                }
                return true;
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> {
                if (!open) { setOpen(true); return true; }
                if (options.length > 0) {
                    int next = Math.min(options.length - 1, Math.max(0, selectedIndex) + 1);
                    // Moves the selection without setSelected, so the list stays open until Enter
                    // or Space; onChange still hears of the change.
                    if (next != selectedIndex) { selectedIndex = next; if (onChange != null) onChange.accept(next); }
                    ensureVisible(next);
                }
                return true;
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> {
                if (!open) { setOpen(true); return true; }
                if (options.length > 0) {
                    int next = Math.max(0, (selectedIndex < 0 ? 0 : selectedIndex) - 1);
                    if (next != selectedIndex) { selectedIndex = next; if (onChange != null) onChange.accept(next); }
                    ensureVisible(next);
                }
                return true;
            }
            default -> { return false; }
        }
    }

    private void ensureVisible(int index) {
        // Scrolls the minimum needed. With maxVisible 8 and scrollRows 0, index 10 gives
        // scrollRows 3.
        if (index < scrollRows) {
            scrollRows = index;
        } else if (index >= scrollRows + maxVisible) {
            scrollRows = index - maxVisible + 1;
        }
        scrollRows = Math.max(0, Math.min(maxScrollRows(), scrollRows));
    }

    /** resolves a mouse-Y position to a row index in the current scroll
     *  window. Returns -1 if the cursor is above the list or below the
     *  last visible row. */
    private int indexAt(double mouseY) {
        int listY = listTop();
        if (mouseY < listY) return -1;
        double openProgress = AnimationRunner.valueOr(openAnimId, open ? 1.0 : 0.0);
        int listH = listPixelHeight(openProgress);
        if (mouseY >= listY + listH) return -1;
        // Row under the cursor is floor of (mouseY - listY) / itemH. With listY 100, itemH 20 and
        // mouseY 145, that is row 2.
        int local = (int) ((mouseY - listY) / itemH);
        int idx = scrollRows + local;
        // The last selectable index is inside both the options and the scroll window.
        int maxIdx = Math.min(options.length, scrollRows + visibleRowCount()) - 1;
        return idx >= scrollRows && idx <= maxIdx ? idx : -1;
    }

    // ── Rendering ──────────────────────────────────────────────────

    @Override
    public void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_(), w = m_5711_(), h = m_93694_();
        boolean hovered = m_198029_();
        updateHover(hovered);
        double openProgress = AnimationRunner.valueOr(openAnimId, open ? 1.0 : 0.0);

        // --- Header background + border ---
        int baseFill = open
                ? withAlpha(style.accentColor(), 0x33)
                : style.surfaceColor();
        int baseOutline = open ? style.accentColor() : style.borderColor();
        Rounded.draw(gfx.m_280168_(), x, y, w, h, style.cornerRadius(), baseFill);
        if (style.borderWidth() > 0) {
            Rounded.drawOutline(gfx.m_280168_(), x, y, w, h,
                    style.cornerRadius(), style.borderWidth(), baseOutline);
        }

        // --- Current selection label ---
        Component selectedLabel = selectedIndex >= 0 && selectedIndex < options.length
                ? options[selectedIndex] : Component.m_237119_();
        if (selectedLabel != null) {
            int tx = x + 12;
            int ty = y + (h - Fonts.lineHeight(Fonts.Role.BODY)) / 2 + 1;
            Fonts.draw(gfx, selectedLabel, tx, ty, style.textColor(), Fonts.Role.BODY);
        }

        // --- Chevron at right ---
        int cx = x + w - 14, cy = y + h / 2;
        drawChevron(gfx, cx, cy, openProgress, style.textColor());

        // --- List panel (animated) ---
        if (openProgress > 0.001 && options.length > 0) {
            // Placement is recomputed every frame so a window resize moves the list.
            ensureListPlacement();
            int listY = listTop();
            int fullListH = visibleRowCount() * itemH;
            int listH = listPixelHeight(openProgress);
            int rows = visibleRowCount();
            int start = scrollRows;
            int end = Math.min(options.length, start + rows);

            // Clip the list to its currently-animated height.
            ScissorClip.push(gfx, x, listY, w, listH);
            // The background is drawn at full height but clipped to the animated height, so it
            // unrolls. The finally block pops the clip even if drawing throws.
            try {
                Rounded.draw(gfx.m_280168_(), x, listY, w, fullListH,
                        style.cornerRadius(), style.surfaceColor());
                if (style.borderWidth() > 0) {
                    Rounded.drawOutline(gfx.m_280168_(), x, listY, w, fullListH,
                            style.cornerRadius(), style.borderWidth(), style.borderColor());
                }
                for (int i = start; i < end; i++) {
                    int row = i - start;
                    int itemY = listY + row * itemH;
                    boolean isHovered = mouseX >= x && mouseX <= x + w
                            && mouseY >= itemY && mouseY < itemY + itemH;
                    boolean isSelected = i == selectedIndex;
                    int rowFill = isSelected ? withAlpha(style.accentColor(), 0x33)
                            : isHovered ? withAlpha(style.accentColor(), 0x18)
                            : 0;
                    // Zero means no row fill. Selected wins over hovered.
                    if (rowFill != 0) {
                        Rounded.draw(gfx.m_280168_(), x + 2, itemY, w - 4, itemH - 2,
                                Math.max(0, style.cornerRadius() - 2), rowFill);
                    }
                    int color = isSelected ? style.accentColor() : style.textColor();
                    Fonts.draw(gfx, options[i], x + 12,
                            itemY + (itemH - Fonts.lineHeight(Fonts.Role.BODY)) / 2 + 1,
                            color, Fonts.Role.BODY);
                }
            } finally {
                ScissorClip.pop(gfx);
            }
        }
    }

    private double updateHover(boolean hovered) {
        double target = hovered ? 1d : 0d;
        double from = AnimationRunner.valueOr(hoverAnimId, 0d);
        // A new animation starts only when the target differs and none is already heading there,
        // so hovering doesn't restart it each frame.
        if (Math.abs(target - from) > 0.001) {
            Animation current = AnimationRunner.get(hoverAnimId);
            if (current == null || current.isFinished()
                    || Math.abs(current.to() - target) > 0.001) {
                AnimationRunner.register(hoverAnimId,
                        Animation.of(from, target, style.animationMs(), style.easing()));
            }
        }
        return AnimationRunner.valueOr(hoverAnimId, target);
    }

    private void drawChevron(GuiGraphics gfx, int cx, int cy, double progress, int color) {
        // Draw a small triangle from stacked horizontal bars of growing width.
        // Its alpha follows the open progress and it flips vertically once the
        // list is more than half open.
        int a = (color >>> 24) & 0xFF;
        // A colour with zero alpha is treated as opaque.
        if (a == 0) a = 0xFF;
        // Alpha never drops below 35% of the base. At 255 and progress 0 that is 89.
        int aScaled = Math.max(0, Math.min(255, (int) Math.round(a * Math.max(0.35, progress))));
        int col = (aScaled << 24) | (color & 0x00FFFFFF);
        int dir = progress > 0.5 ? -1 : 1;   // -1 → widest bar on top; +1 → widest bar at the bottom
        int half = 4;
        for (int i = 0; i <= half; i++) {
            // Five bars stepping away from cy. Bar widths 2*ww+1 run 3, 5, 7, 9, 11 px.
            int yy = cy + dir * (i - 1);
            int ww = Math.max(1, i + 1);
            gfx.m_280509_(cx - ww, yy, cx + ww + 1, yy + 1, col);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {}

    private static int withAlpha(int argb, int alpha) {
        // Replaces only the alpha byte. For example, 0xFF112233 with 0x33 gives 0x33112233.
        return (argb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
