/*
 * Implements a single-line text input widget whose query lives in a StringBuilder edited through a
 * cursor and a selection anchor. Mouse presses and drags place the cursor through cursorFromMouse.
 * Key presses and typed characters go to the editing primitives insert, deleteSelectionOrBackspace
 * and deleteSelectionOrForward, which, like setQuery, pass the new text to the onChange consumer
 * whenever they change it. Rendering reads the same cursor and selection state and adjusts a
 * horizontal scroll so the caret stays inside the clipped text area. It also drives hover and
 * focus fades through AnimationRunner entries keyed to this instance.
 */
package en.antinimus.slib.api.ui;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Single-line, animated search field. Mirrors the polish of the rest of the
 * slib UI kit (rounded fill, accent border on focus, hover lift) but stripped
 * to the essentials: a buffered string, a blinking caret, mouse-driven focus,
 * and a hint string.
 *
 * <p>Fully self-contained — no global Screen integration, no IME / clipboard
 * reads beyond Minecraft's own helpers. Hosts pass a {@code Consumer<String>}
 * for change notifications and pull the live {@link #query()} from the
 * filter pipeline.</p>
 */
public final class SearchBar extends AbstractWidget {

    /**
     * Cap on query length in UTF-16 chars, used by the shorter constructor.
     */
    public static final int DEFAULT_MAX_LENGTH = 256;

    private final Style style;
    private final StringBuilder text = new StringBuilder();
    /**
     * Caret position as a char index in text, from 0 to text.length(); the selection is the range
     * between cursor and selectionAnchor, and equal values mean nothing is selected.
     */
    private int cursor;
    private int selectionAnchor;
    private final String placeholder;
    private final Consumer<String> onChange;
    private final int maxLength;
    private boolean focused;
    /**
     * True only after a plain (non-extending) left press inside the field, and cleared on release,
     * outside click or focus loss; dragging moves the cursor only while it is set.
     */
    private boolean selecting;
    /**
     * Start time of the caret blink phase; it is reset on focus gain and on each click so the
     * caret reappears immediately, and zero means not yet set.
     */
    private long caretNanos;
    /** Horizontal scroll offset of the text in pixels. */
    private int scrollX;

    private final String hoverAnimId;
    private final String focusAnimId;

    public SearchBar(Style style, int x, int y, int width, int height,
                     String placeholder, Consumer<String> onChange) {
        this(style, x, y, width, height, placeholder, onChange, DEFAULT_MAX_LENGTH);
    }

    public SearchBar(Style style, int x, int y, int width, int height,
                     String placeholder, Consumer<String> onChange, int maxLength) {
        super(x, y, width, height, Component.m_237119_());
        Style s = (style == null) ? Style.GOLD : style;
        this.style = s;
        this.placeholder = placeholder == null ? "" : placeholder;
        this.onChange = onChange;
        this.maxLength = Math.max(1, maxLength);
        // Both ids carry this instance's identity hash, so two search bars keep separate entries
        // in AnimationRunner.
        this.hoverAnimId = "slib:search:hover:" + System.identityHashCode(this);
        this.focusAnimId = "slib:search:focus:" + System.identityHashCode(this);
        // Registering flat 0-to-0 animations up front gives later valueOr calls an entry to read;
        // the focus entry uses a 1 ms duration because it is replaced on every focus change.
        AnimationRunner.register(hoverAnimId, Animation.of(0.0, 0.0, s.animationMs(), s.easing()));
        AnimationRunner.register(focusAnimId, Animation.of(0.0, 0.0, 1L, s.easing()));
    }

    // =========================================================
    // Public API
    // =========================================================

    /** Read the current query string. */
    public String query() { return text.toString(); }

    /** Overwrite the query; fires {@link #onChange} when the text changes. */
    public void setQuery(String q) {
        String next = (q == null) ? "" : q;
        // Truncating before the comparison means that setting a longer string twice fires onChange
        // only once.
        if (next.length() > maxLength) next = next.substring(0, maxLength);
        if (!next.contentEquals(text)) {
            text.setLength(0);
            text.append(next);
            // A replaced query puts the caret at the end with no selection.
            cursor = text.length();
            selectionAnchor = cursor;
            if (onChange != null) onChange.accept(query());
        }
    }

    /** Convenience for "Clear" buttons in host UIs. */
    public SearchBar clear() { setQuery(""); return this; }

    public Style style() { return style; }

    // =========================================================
    // Focus / input handling
    // =========================================================

    @Override public boolean m_93696_() { return focused; }

    @Override public void m_93692_(boolean f) {
        // The early return keeps a repeated call from restarting the focus fade or resetting the
        // blink phase.
        if (f == focused) return;
        focused = f;
        if (f) caretNanos = System.nanoTime();
        else selecting = false;
        // The new fade starts from the current animated value, so toggling focus mid-fade reverses
        // smoothly instead of jumping to 0 or 1.
        AnimationRunner.register(focusAnimId,
            Animation.of(AnimationRunner.valueOr(focusAnimId, f ? 0.0 : 1.0),
                f ? 1.0 : 0.0, style.animationMs(), style.easing()));
    }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button (0) is handled; other buttons are left for other listeners.
        if (button != 0) return false;
        if (!f_93623_ || !f_93624_) {
            // Inactive / invisible widget — drop any focus and ignore the click.
            if (focused) { m_93692_(false); super.m_93692_(false); }
            return false;
        }
        boolean wasInside = m_5953_(mouseX, mouseY);
        if (wasInside) {
            // Both this class's focus flag and the superclass's are set, so either way of checking
            // focus agrees.
            m_93692_(true);
            super.m_93692_(true);
            boolean extend = Screen.m_96638_();
            int pos = cursorFromMouse(mouseX);
            // When Screen.m_96638_ is true, only the cursor moves and the anchor stays, which
            // extends the existing selection to the click point.
            if (extend) {
                cursor = pos;
            } else {
                cursor = pos;
                selectionAnchor = pos;
            }
            // An extending click does not begin a drag selection.
            selecting = !extend;
            caretNanos = System.nanoTime();
            return true;
        }
        // Click outside drops focus without consuming the event.
        if (focused) { m_93692_(false); super.m_93692_(false); }
        selecting = false;
        return false;
    }

    @Override public boolean m_7979_(double mouseX, double mouseY, int button,
                                     double dragX, double dragY) {
        if (!focused || !selecting || button != 0) return false;
        cursor = cursorFromMouse(mouseX);
        return true;
    }

    @Override public boolean m_6348_(double mouseX, double mouseY, int button) {
        selecting = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    private int cursorFromMouse(double mouseX) {
        int textX = m_252754_() + 12;
        // Converts the mouse x into a position within the full text, undoing the left padding of
        // 12 and adding back the scroll.
        double local = mouseX - textX + scrollX;
        int target = text.length();
        // Pick the first prefix whose rendered width reaches the mouse
        // position. Brute-force is fine — search queries are short.
        for (int i = 0; i <= text.length(); i++) {
            int w = Fonts.width(text.substring(0, i), Fonts.Role.BODY);
            // Example: with prefix widths 0, 6 and 12 and local = 8, index 2 is the first to reach
            // 8, so the caret lands after the second char; local at or below 0 gives 0, and a
            // point past the end gives text.length().
            if (w >= local) { target = i; break; }
        }
        return target;
    }

    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!focused) return false;
        // The modifier states are read once; the select flag makes arrow, Home and End keys extend
        // the selection instead of collapsing it.
        boolean select = Screen.m_96638_();
        boolean ctrl   = Screen.m_96637_();

        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) { deleteSelectionOrBackspace(); return true; }
        if (keyCode == GLFW.GLFW_KEY_DELETE)    { deleteSelectionOrForward(); return true; }
        if (keyCode == GLFW.GLFW_KEY_LEFT)      { moveCursor(-1, select, ctrl); return true; }
        if (keyCode == GLFW.GLFW_KEY_RIGHT)     { moveCursor(+1, select, ctrl); return true; }
        if (keyCode == GLFW.GLFW_KEY_HOME)      { setCursor(0, select); return true; }
        if (keyCode == GLFW.GLFW_KEY_END)       { setCursor(text.length(), select); return true; }
        // Select-all puts the anchor at the end and the caret at the start.
        if (ctrl && keyCode == GLFW.GLFW_KEY_A) {
            cursor = 0;
            selectionAnchor = text.length();
            return true;
        }
        if (ctrl && keyCode == GLFW.GLFW_KEY_V) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null) {
                String clip = mc.f_91068_.m_90876_();
                // Pasted text goes through insert, so it gets the same control-char filtering,
                // selection replacement and length cap as typed input.
                if (clip != null) insert(clip);
            }
            return true;
        }
        if (ctrl && keyCode == GLFW.GLFW_KEY_C) {
            String sel = selectedText();
            if (!sel.isEmpty()) {
                Minecraft mc = Minecraft.m_91087_();
                if (mc != null) mc.f_91068_.m_90911_(sel);
            }
            return true;
        }
        if (ctrl && keyCode == GLFW.GLFW_KEY_X) {
            String sel = selectedText();
            if (!sel.isEmpty()) {
                Minecraft mc = Minecraft.m_91087_();
                if (mc != null) mc.f_91068_.m_90911_(sel);
                // Cut deletes only the selected range, because the selection is known to be
                // non-empty here.
                deleteSelectionOrBackspace();
            }
            return true;
        }
        // Unhandled keys return false so the host screen can process them.
        return false;
    }

    @Override public boolean m_5534_(char codePoint, int modifiers) {
        if (!focused) return false;
        // Never let raw control chars (below 0x20) into the query string.
        if (codePoint < 0x20 && codePoint != ' ') return false;
        // A char is inserted as one UTF-16 unit, so a supplementary character arrives as two
        // separate calls.
        insert(String.valueOf(codePoint));
        return true;
    }

    // ------------------------------------------------------------------
    // Editing primitives — operate on UTF-16 chars, not codepoints.
    // ------------------------------------------------------------------

    private void insert(String s) {
        if (s == null || s.isEmpty()) return;
        StringBuilder cleaned = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' || c == '\r' || c == '\t') continue;
            if (c < 0x20 && c != ' ') continue;
            cleaned.append(c);
        }
        if (cleaned.length() == 0) return;
        int[] range = selectionRange();
        // Room left after the selection is removed; for example, maxLength 10, text length 8 and a
        // 3-char selection give 10 - (8 - 3) = 5 chars.
        int available = maxLength - (text.length() - (range[1] - range[0]));
        // With no room, the selection is left in place and nothing changes or fires.
        if (available <= 0) return;
        // Overlong input is cut to what fits, not rejected.
        if (cleaned.length() > available) cleaned.setLength(available);
        text.replace(range[0], range[1], cleaned.toString());
        cursor = range[0] + cleaned.length();
        selectionAnchor = cursor;
        clampCursor();
        if (onChange != null) onChange.accept(query());
    }

    private void deleteSelectionOrBackspace() {
        if (cursor == selectionAnchor) {
            // Backspace at position 0 with no selection does nothing and fires no change.
            if (cursor <= 0) return;
            text.deleteCharAt(cursor - 1);
            cursor--;
        } else {
            int[] range = selectionRange();
            text.delete(range[0], range[1]);
            cursor = range[0];
        }
        selectionAnchor = cursor;
        if (onChange != null) onChange.accept(query());
    }

    private void deleteSelectionOrForward() {
        if (cursor == selectionAnchor) {
            if (cursor >= text.length()) return;
            // Forward delete leaves the cursor where it is, because the following chars shift down
            // into it.
            text.deleteCharAt(cursor);
        } else {
            int[] range = selectionRange();
            text.delete(range[0], range[1]);
            cursor = range[0];
        }
        selectionAnchor = cursor;
        if (onChange != null) onChange.accept(query());
    }

    private void moveCursor(int delta, boolean select, boolean wordJump) {
        int target = cursor + delta;
        // With Ctrl, the move goes to a word boundary instead of by one char.
        if (wordJump) target = nextWordBoundary(cursor, delta);
        setCursor(target, select);
    }

    private int nextWordBoundary(int from, int delta) {
        int i = from;
        int n = text.length();
        // Going right, skip the rest of the current run of letters and digits, then the separators
        // after it; for "foo bar" from 0 this stops at 4. Going left, skip the separators first,
        // then the run, so from 7 it stops at 4.
        if (delta > 0) {
            while (i < n && Character.isLetterOrDigit(text.charAt(i))) i++;
            while (i < n && !Character.isLetterOrDigit(text.charAt(i))) i++;
        } else {
            while (i > 0 && !Character.isLetterOrDigit(text.charAt(i - 1))) i--;
            while (i > 0 && Character.isLetterOrDigit(text.charAt(i - 1))) i--;
        }
        return Math.max(0, Math.min(n, i));
    }

    private void setCursor(int pos, boolean select) {
        cursor = Math.max(0, Math.min(text.length(), pos));
        // Without select, the anchor follows the cursor, which collapses any selection.
        if (!select) selectionAnchor = cursor;
    }

    private void clampCursor() {
        cursor = Math.max(0, Math.min(text.length(), cursor));
        // Both ends are clamped to the text length, which keeps later substring calls within
        // bounds.
        selectionAnchor = Math.max(0, Math.min(text.length(), selectionAnchor));
    }

    private int[] selectionRange() {
        // Returns the selection in ascending order, whichever side the caret is on.
        int a = Math.min(cursor, selectionAnchor);
        int b = Math.max(cursor, selectionAnchor);
        return new int[]{a, b};
    }

    private String selectedText() {
        int[] r = selectionRange();
        return text.substring(r[0], r[1]);
    }

    // =========================================================
    // Render
    // =========================================================

    @Override public void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        int w = m_5711_();
        int h = m_93694_();
        boolean hovered = m_198029_();

        double hoverProgress = updateAnim(hoverAnimId, hovered);
        // Falls back to the plain focus state when no focus animation value is available.
        double focusProgress = AnimationRunner.valueOr(focusAnimId, focused ? 1.0 : 0.0);

        // The border moves at most 60% of the way toward the accent colour at full focus.
        int borderColor = blend(style.borderColor(), style.accentColor(), focusProgress * 0.6);
        int bgColor = withAlpha(style.surfaceColor(), 240);

        Rounded.draw(gfx.m_280168_(), x, y, w, h, style.cornerRadius(), bgColor);
        if (style.borderWidth() > 0) {
            Rounded.drawOutline(gfx.m_280168_(), x, y, w, h,
                style.cornerRadius(), style.borderWidth(), borderColor);
        }

        // Reserve space on the right for the magnifier glyph.
        int textX = x + 12;
        int textY = y + (h - Fonts.lineHeight()) / 2 + 1;
        // The text window is the width minus 12 px of left padding and 28 px for the magnifier,
        // and never less than 8 px.
        int textMaxW = Math.max(8, w - 12 - 28);

        // Trim text + caret to the visible window so very long queries scroll
        // smoothly instead of running off the side of the panel.
        int caretW = Fonts.width(text.substring(0, Math.min(cursor, text.length())),
            Fonts.Role.BODY);
        // Scrolls right just enough to keep the caret at the right edge. Example: textMaxW 160 and
        // caretW 200 give scrollX 40.
        if (caretW - scrollX > textMaxW) scrollX = caretW - textMaxW;
        // If the caret is left of the window, the scroll snaps so the caret sits at its left edge.
        if (caretW - scrollX < 0) scrollX = Math.max(0, caretW);
        int totalW = Fonts.width(text.toString(), Fonts.Role.BODY);
        // Text that fits never scrolls, and longer text never scrolls past its own end, so no
        // empty gap opens on the right.
        if (totalW <= textMaxW) scrollX = 0;
        else if (scrollX > totalW - textMaxW) scrollX = totalW - textMaxW;
        int drawX = textX - scrollX;

        // Clip text rendering to the field interior so glyphs do not bleed
        // over the magnifier glyph or the panel border when the query is
        // wider than the slot.
        ScissorClip.push(gfx, textX - 1, y + 2, textMaxW + 2, h - 4);
        try {
            // Highlight a non-empty selection with the accent at low alpha.
            int[] sel = selectionRange();
            if (sel[0] != sel[1]) {
                // Selection edges are measured as prefix widths from the scrolled origin, so the
                // highlight moves with the text.
                int selX = drawX + Fonts.width(text.substring(0, sel[0]), Fonts.Role.BODY);
                int selEnd = drawX + Fonts.width(text.substring(0, sel[1]), Fonts.Role.BODY);
                gfx.m_280509_(selX, textY - 1, selEnd, textY + Fonts.lineHeight(Fonts.Role.BODY),
                    withAlpha(style.accentColor(), 0x66));
            }
            if (text.isEmpty()) {
                if (!placeholder.isEmpty()) {
                    // The placeholder is drawn at the unscrolled origin; an empty text always has
                    // scrollX 0 here.
                    Fonts.draw(gfx, placeholder, textX, textY,
                        style.mutedTextColor(), Fonts.Role.MUTED);
                }
            } else {
                Fonts.draw(gfx, text.toString(), drawX, textY,
                    style.textColor(), Fonts.Role.BODY);
            }
            // Caret — toggles visibility every 0.5s while there is no selection.
            if (focused && sel[0] == sel[1]) {
                long now = System.nanoTime();
                if (caretNanos == 0L) caretNanos = now;
                int caretX = drawX + caretW;
                // Whole 0.5 s periods since caretNanos; even counts show the caret, so it is
                // visible for the first half second after a reset.
                if (((now - caretNanos) / 500_000_000L) % 2 == 0L) {
                    int caretY = textY - 1;
                    gfx.m_280509_(caretX, caretY, caretX + 1,
                        caretY + Fonts.lineHeight(Fonts.Role.BODY), style.accentColor());
                }
            }
        } finally {
            // The pop sits in finally so the clip is removed even if drawing throws.
            ScissorClip.pop(gfx);
        }

        // Magnifier glyph — a small ring + handle, tinted with the text
        // colour and lifted slightly on hover.
        int glyphLift = (int) Math.round(style.hoverLift() * hoverProgress * 0.5);
        int cx = x + w - 14;
        // The magnifier sits 14 px from the right edge and moves up by half the style's hover lift
        // at full hover.
        int cy = y + h / 2 - glyphLift;
        drawMagnifier(gfx, cx, cy, style.textColor());
    }

    private double updateAnim(String id, boolean hovered) {
        double target = hovered ? 1.0 : 0.0;
        double from = AnimationRunner.valueOr(id, 0.0);
        // Nothing is registered once the value has reached the target, and a running animation
        // already heading to the target is not restarted on each frame.
        if (Math.abs(target - from) > 0.001) {
            Animation current = AnimationRunner.get(id);
            if (current == null || current.isFinished()
                || Math.abs(current.to() - target) > 0.001) {
                AnimationRunner.register(id,
                    Animation.of(from, target, style.animationMs(), style.easing()));
            }
        }
        // With no entry present, the target itself is returned.
        return AnimationRunner.valueOr(id, target);
    }

    private void drawMagnifier(GuiGraphics gfx, int cx, int cy, int color) {
        // Ring as a small fully rounded square with a translucent fill and an
        // outline, plus a 3px L-shaped handle at its lower right.
        // The ring is an 8x8 square with corner radius 4, which makes a circle centred on (cx,
        // cy).
        int radius = 4;
        Rounded.draw(gfx.m_280168_(),
            cx - radius, cy - radius, radius * 2, radius * 2, radius,
            withAlpha(color, 0x33));
        Rounded.drawOutline(gfx.m_280168_(),
            cx - radius, cy - radius, radius * 2, radius * 2, radius, 1,
            withAlpha(color, 0xAA));
        // Handle.
        int hx = cx + radius;
        int hy = cy + radius;
        int handleLen = 3;
        // The handle is an L of two 1 px bars from the ring's lower-right corner: a 3 px
        // horizontal bar and a 2 px vertical bar below its first pixel.
        gfx.m_280509_(hx, hy, hx + handleLen, hy + 1, color);
        gfx.m_280509_(hx, hy + 1, hx + 1, hy + handleLen, color);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        // No narration.
    }

    // =========================================================
    // Helpers
    // =========================================================

    private static int withAlpha(int argb, int alpha) {
        // Replaces only the top byte. Example: 0xFF123456 with alpha 240 gives 0xF0123456.
        return (argb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    private static int blend(int a, int b, double t) {
        if (t <= 0.0) return a;
        if (t >= 1.0) return b;
        // Only the RGB channels are interpolated, and the result is always fully opaque.
        int ar = (a >>> 16) & 0xFF, ag = (a >>> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >>> 16) & 0xFF, bg = (b >>> 8) & 0xFF, bb = b & 0xFF;
        // Each channel moves linearly by t. Example: red 0x00 toward 0xFF at t = 0.6 rounds to
        // 153.
        int rr = (int) Math.round(ar + (br - ar) * t);
        int rg = (int) Math.round(ag + (bg - ag) * t);
        int rb = (int) Math.round(ab + (bb - ab) * t);
        return 0xFF000000 | (rr << 16) | (rg << 8) | rb;
    }
}
