/*
 * A numeric stepper widget that keeps a value in [min, max], always snapped to a step. It is
 * changed by a minus button on the left, a plus button on the right, arrow, minus, plus, Home and
 * End keys, and by auto-repeat while a button is held. Buttons and keys go through increment,
 * decrement or setValue, which clamps, snaps and calls onChange on a real change. A hold is
 * tracked by holdDir and two nanoTime stamps set in startHold, and tickHold runs once per render
 * call, so repeats only advance while the widget is drawn.
 */
package en.antinimus.slib.api.ui;

import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class Stepper extends AbstractWidget {

    private final Style style;
    private double value;
    private final double min;
    private final double max;
    private final double step;
    private final DoubleConsumer onChange;
    private final int buttonWidth;

    private int holdDir;
    private long holdStartNanos;
    private long lastRepeatNanos;
    private static final long HOLD_START_MS  = 400L;
    private static final long HOLD_REPEAT_MS = 60L;

    public Stepper(Style style,
                   int x, int y, int width, int height,
                   double initial,
                   double min, double max, double step,
                   DoubleConsumer onChange) {
        // The width is raised to fit two square buttons plus 24 px for the number, so height 20
        // gives a minimum width of 64.
        super(x, y, Math.max(width, height * 2 + 24), height, Component.m_237119_());
        Style s = style == null ? Style.GOLD : style;
        this.style = s;
        if (min > max) { double tmp = min; min = max; max = tmp; }
        this.min = min;
        this.max = max;
        // A step of zero or less becomes 1, so values are always snapped.
        this.step = step <= 0 ? 1.0 : step;
        this.value = clamp(initial);
        // Snaps to multiples of step from zero and re-clamps, because rounding can pass a bound:
        // range 0 to 10, step 4, initial 10 gives round(2.5) * 4 = 12, which is clamped to 10.
        this.value = clamp(Math.round(this.value / this.step) * this.step);
        this.onChange = onChange;

        this.buttonWidth = height;
    }

    public double value() { return value; }

    public Style style() { return style; }

    public void setValue(double v) {
        double next = clamp(v);
        if (!Double.isFinite(next)) next = min;
        if (step > 0) {
            next = Math.round(next / step) * step;

            next = clamp(next);
        }
        // Changes under 1e-12 are dropped, so stepping at a bound fires no onChange.
        if (Math.abs(next - value) < 1e-12) return;
        this.value = next;
        if (onChange != null) onChange.accept(next);
    }

    /**
     * Steps from the current value and re-snaps, so at max the result clamps back to max and
     * nothing fires.
     */
    public void increment() { setValue(value + step); }

    public void decrement() { setValue(value - step); }

    private double clamp(double v) {
        if (!Double.isFinite(v)) return min;
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {

        // Only the two button-wide zones at the edges respond; a hit on the middle number changes
        // nothing and starts no hold.
        if (mouseX < m_252754_() + buttonWidth) {
            decrement();
            // The first step happens immediately; startHold only arms the repeat that tickHold
            // adds later.
            startHold(-1);
        } else if (mouseX >= m_252754_() + m_5711_() - buttonWidth) {
            increment();
            startHold(+1);
        }

    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Clearing holdDir makes tickHold return at once, ending any repeat.
        holdDir = 0;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public void m_7691_(double mouseX, double mouseY) {
        holdDir = 0;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!this.f_93623_ || !this.f_93624_ || !m_93696_()) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_KP_SUBTRACT -> {
                decrement(); return true;
            }
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_KP_ADD -> {
                increment(); return true;
            }
            case GLFW.GLFW_KEY_HOME -> { setValue(min); return true; }
            case GLFW.GLFW_KEY_END  -> { setValue(max); return true; }
        }
        return false;
    }

    private void startHold(int dir) {
        holdDir = dir;
        // Both stamps start equal, so once the 400 ms delay has passed, the gap since the last
        // repeat is also at least 60 ms and the first repeat fires on that call.
        holdStartNanos = System.nanoTime();
        lastRepeatNanos = holdStartNanos;
    }

    /**
     * Adds at most one step per call, and only after HOLD_START_MS of holding and HOLD_REPEAT_MS
     * since the last repeat. Because it runs from render, a frame rate below about 16 per second
     * slows the repeats. For example, held 520 ms with the last repeat at 460 ms, it steps again
     * and records now.
     */
    private void tickHold() {
        if (holdDir == 0) return;
        long now = System.nanoTime();
        long heldMs = (now - holdStartNanos) / 1_000_000L;
        if (heldMs < HOLD_START_MS) return;
        long sinceLast = (now - lastRepeatNanos) / 1_000_000L;
        if (sinceLast < HOLD_REPEAT_MS) return;
        lastRepeatNanos = now;
        if (holdDir < 0) decrement(); else increment();
    }

    @Override
    public void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // The hold repeat is driven from rendering, so it stops advancing when the widget is not
        // drawn. A release off the widget never reaches it, so the hold also ends once the pointer
        // is off it.
        if (!f_93622_) holdDir = 0;
        // Runs before drawing, so a repeat step made this frame is already shown.
        tickHold();

        int x = m_252754_();
        int y = m_252907_();
        int w = m_5711_();
        int h = m_93694_();

        // The outline is drawn after the surface, so the surface does not cover it.
        Rounded.draw(gfx.m_280168_(), x, y, w, h, style.cornerRadius(), style.surfaceColor());
        if (style.borderWidth() > 0) {
            Rounded.drawOutline(gfx.m_280168_(), x, y, w, h, style.cornerRadius(),
                    style.borderWidth(), style.borderColor());
        }

        drawButton(gfx, x, y, h, true);        // -
        drawButton(gfx, x + w - h, y, h, false); // +

        // Whole numbers for a step of 1 or more, otherwise two decimals with Locale.ROOT so the
        // separator is a dot.
        String s = step >= 1 ? String.valueOf(Math.round(value))
                : String.format(Locale.ROOT, "%.2f", value);
        int tw = Fonts.width(s, Fonts.Role.BOLD);
        int tx = x + (w - tw) / 2;
        int ty = y + (h - Fonts.lineHeight(Fonts.Role.BOLD)) / 2 + 1;
        Fonts.draw(gfx, s, tx, ty, style.textColor(), Fonts.Role.BOLD);
    }

    /**
     * Draws one square button h wide at x, inset 2 px with its radius reduced by 2 and floored at
     * 0, with the glyph centred in it.
     */
    private void drawButton(GuiGraphics gfx, int x, int y, int h, boolean isMinus) {
        int bg = withAlpha(style.borderColor(), 0x66);
        int radius = style.cornerRadius();

        Rounded.draw(gfx.m_280168_(), x + 2, y + 2, h - 4, h - 4,
                Math.max(0, radius - 2), bg);
        String glyph = isMinus ? "-" : "+";
        int tw = Fonts.width(glyph, Fonts.Role.BOLD);
        int tx = x + (h - tw) / 2;
        int ty = y + (h - Fonts.lineHeight(Fonts.Role.BOLD)) / 2 + 1;
        Fonts.draw(gfx, glyph, tx, ty, style.textColor(), Fonts.Role.BOLD);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) { }

    private static int withAlpha(int argb, int alpha) {
        return (argb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
