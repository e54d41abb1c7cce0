/*
 * A horizontal value slider widget that keeps a value in [min, max], optionally snapped to a step,
 * and lets the user set it by dragging the pointer or with the arrow, Home and End keys. It draws
 * a track, a fill up to the value, a round thumb and an optional readout. Every change goes
 * through setValue, which clamps, snaps, updates the animation under this instance's value key and
 * then calls onChange. Render reads the eased value from AnimationRunner, but draws the raw value
 * during a drag, and a second animation under the hover key eases the lift and floating label.
 */
package en.antinimus.slib.api.ui;

import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class Slider extends AbstractWidget {

    private final Style style;
    /**
     * The logical value, inside [min, max] from the constructor on; the drawn thumb can trail it
     * while the value animation runs.
     */
    private double value;
    private final double min;
    private final double max;
    /**
     * Zero means continuous; a positive step snaps to whole multiples of step counted from zero,
     * not from min, then re-clamps, so with min 1 and step 3 an input of 1 rounds to 0 and is
     * clamped back to 1.
     */
    private final double step;
    private final DoubleConsumer onChange;
    private final Component valueFormat;
    private final boolean showValue;

    /**
     * Set once a drag starts here and cleared by the two handlers that reset it. While set,
     * setValue(double) skips animation and render draws the raw value.
     */
    private boolean dragging;
    private String hoverAnimId;

    private String valueAnimId;

    public Slider(Style style,
                  int x, int y, int width, int height,
                  double initialValue,
                  double min, double max, double step,
                  Component valueFormat,
                  boolean showValue,
                  DoubleConsumer onChange) {
        super(x, y, width, height, Component.m_237119_());
        Style s = style == null ? Style.GOLD : style;
        this.style = s;
        // Reversed bounds are swapped instead of rejected, so min 10, max 0 becomes the range 0 to
        // 10.
        if (min > max) { double tmp = min; min = max; max = tmp; }
        this.min = min;
        this.max = max;
        this.step = step < 0 ? 0 : step;
        this.value = clamp(initialValue);
        // Snapping is clamped a second time because rounding can pass a bound: range 0 to 10 with
        // step 4 turns an initial 10 into round(2.5) * 4 = 12, which is clamped back to 10.
        if (this.step > 0) this.value = clamp(Math.round(this.value / this.step) * this.step);
        this.valueFormat = valueFormat;
        this.showValue = showValue;
        this.onChange = onChange;

        // Keys into AnimationRunner's shared registry, built from the identity hash so separate
        // sliders use separate keys.
        this.hoverAnimId = "slib:slider:hover:" + System.identityHashCode(this);
        this.valueAnimId = "slib:slider:value:" + System.identityHashCode(this);

        // Both animations start settled: hover at 0 and value at the snapped, clamped initial
        // value, so the first frame draws without motion.
        AnimationRunner.register(hoverAnimId, Animation.of(0.0, 0.0, s.animationMs(), s.easing()));
        AnimationRunner.register(valueAnimId,
                Animation.of(value, value, 1L, s.easing()));
    }

    public double value() { return value; }

    public void setValue(double newValue) {
        // Glides to the new value unless a drag is in progress, where the thumb has to stay under
        // the pointer.
        setValue(newValue, !dragging);
    }

    /**
     * Stores the value and notifies onChange only when it moved by at least 1e-12, so repeated
     * equal inputs fire no callback. With animate true the animation starts from the value
     * currently displayed, so redirecting mid-glide does not jump. With animate false, a
     * one-millisecond animation from next to next settles the display at once.
     */
    public void setValue(double newValue, boolean animate) {
        double next = clamp(newValue);
        if (!Double.isFinite(next)) next = min;
        if (step > 0) {
            next = Math.round(next / step) * step;
            next = clamp(next);
        }
        if (Math.abs(next - value) < 1e-12) {

            // Even with no change, a non-animated call replaces any glide still running, so the
            // display snaps onto the value.
            if (!animate) {
                AnimationRunner.register(valueAnimId,
                        Animation.of(next, next, 1L, style.easing()));
            }
            return;
        }
        this.value = next;
        if (animate) {
            AnimationRunner.register(valueAnimId,
                    Animation.of(AnimationRunner.valueOr(valueAnimId, next), next,
                            style.animationMs(), style.easing()));
        } else {
            AnimationRunner.register(valueAnimId,
                    Animation.of(next, next, 1L, style.easing()));
        }
        // Runs after the animation update, so a listener calling value() already sees the new
        // value.
        if (onChange != null) onChange.accept(next);
    }

    public Style style() { return style; }

    /**
     * NaN and both infinities map to min; every other value is limited to [min, max].
     */
    private double clamp(double v) {
        if (!Double.isFinite(v)) return min;
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // Sets the value from the pointer's x before marking the drag, so the value moves even if
        // no drag events follow.
        updateFromMouse(mouseX);
        this.dragging = true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        this.dragging = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag events only move the value once this widget has started a drag; otherwise the event
        // is reported as unhandled.
        if (dragging) {
            updateFromMouse(mouseX);
            return true;
        }
        return false;
    }

    @Override
    public void m_7691_(double mouseX, double mouseY) {
        this.dragging = false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!this.f_93623_ || !this.f_93624_ || !m_93696_()) return false;
        // A key moves by the step, or for a continuous slider by 1% of the range, floored at 1e-6.
        // A range of 0 to 50 gives 0.5 per key.
        double unit = step > 0 ? step : Math.max(1e-6, (max - min) / 100.0);
        switch (keyCode) {
            // Keys pass animate false, so the value jumps at once, and a key pressed at a bound
            // still returns true.
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_DOWN -> { setValue(value - unit, false); return true; }
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_UP  -> { setValue(value + unit, false); return true; }
            case GLFW.GLFW_KEY_HOME -> { setValue(min, false); return true; }
            case GLFW.GLFW_KEY_END  -> { setValue(max, false); return true; }
        }
        return false;
    }

    /**
     * Maps the pointer x onto the track inset by half the thumb diameter on each side, so the
     * thumb centre can reach both ends. With x 100, width 200 and a 10 px thumb, the track spans
     * 190 px from 105, and a pointer at 200 gives (200 - 100 - 5) / 190 = 0.5, the middle of the
     * range.
     */
    private void updateFromMouse(double mouseX) {
        int widgetX = m_252754_();
        int widgetW = m_5711_();
        int padding = style.thumbDiameter() / 2;
        // Math.max(1, ...) keeps the divisor positive when the widget is no wider than the thumb.
        double ratio = (mouseX - widgetX - padding) / Math.max(1, widgetW - padding * 2);
        if (ratio < 0) ratio = 0;
        if (ratio > 1) ratio = 1;
        setValue(min + (max - min) * ratio, false);
    }

    @Override
    public void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        int w = m_5711_();
        int h = m_93694_();

        // A drag counts as hovered, so the lift and the label stay while the pointer strays off
        // the widget.
        boolean hovered = dragging || m_198029_();
        double hoverProgress = updateHover(hovered);
        // During a drag the raw value is drawn, so the thumb follows the pointer without easing
        // lag.
        double displayValue = dragging ? value
                : AnimationRunner.valueOr(valueAnimId, value);
        double lift = style.hoverLift() * hoverProgress;

        int trackH = style.trackHeight();
        int trackY = y + (h - trackH) / 2 - (int) lift;
        int padding = style.thumbDiameter() / 2;
        int barX = x + padding;
        int barW = Math.max(1, w - padding * 2);
        // The 1e-9 floor stops a range with min equal to max from dividing by zero; that case
        // gives a ratio of 0.
        double animRatio = (displayValue - min) / Math.max(1e-9, max - min);
        int fillW = (int) Math.round(barW * animRatio);

        int trackColor  = withAlpha(style.borderColor(), 0x66);
        int fillColor   = style.accentColor();
        int thumbColor  = style.accentColor();

        Rounded.draw(gfx.m_280168_(), barX, trackY, barW, trackH, trackH / 2, trackColor);
        if (fillW > 0) {
            Rounded.draw(gfx.m_280168_(), barX, trackY, fillW, trackH, trackH / 2, fillColor);
        }

        int thumbD = style.thumbDiameter();
        // The thumb is centred on the end of the fill, so at either extreme it overhangs the bar
        // by half its diameter, into the padding.
        int thumbX = barX + fillW - thumbD / 2;
        int thumbY = trackY + (trackH / 2) - (thumbD / 2);
        // The border is a larger disc drawn first, borderWidth wider on each side, so the thumb
        // drawn over it leaves a ring.
        if (style.borderWidth() > 0) {
            Rounded.draw(gfx.m_280168_(),
                    thumbX - style.borderWidth(),
                    thumbY - style.borderWidth(),
                    thumbD + style.borderWidth() * 2,
                    thumbD + style.borderWidth() * 2,
                    (thumbD + style.borderWidth() * 2) / 2,
                    withAlpha(style.borderColor(), 0x88));
        }
        Rounded.draw(gfx.m_280168_(), thumbX, thumbY, thumbD, thumbD, thumbD / 2, thumbColor);

        if (showValue) {
            String text = formatValue();
            int tw = Fonts.width(text, Fonts.Role.LABEL);
            int tx = x + w - tw;
            int ty = y + (h - Fonts.lineHeight()) / 2 + 1;
            int color = hovered ? style.accentColor() : style.mutedTextColor();
            Fonts.draw(gfx, text, tx, ty, color, Fonts.Role.LABEL);
        }

        if (hovered) {
            // The floating label sits 4 px above the widget. Its width is the larger of 40 px and
            // a quarter of the widget width, and it is centred on the thumb, then pushed back
            // inside the widget's horizontal span.
            int labelW = Math.max(40, w / 4);
            int labelH = 18;
            int labelX = barX + fillW - labelW / 2;
            int labelY = y - labelH - 4;
            if (labelX < x) labelX = x;
            if (labelX + labelW > x + w) labelX = x + w - labelW;
            Rounded.draw(gfx.m_280168_(), labelX, labelY, labelW, labelH, 4,
                    withAlpha(style.surfaceColor(), 0xF0));
            String t = formatValue();
            int tw = Fonts.width(t, Fonts.Role.BOLD);
            Fonts.draw(gfx, t, labelX + (labelW - tw) / 2,
                    labelY + (labelH - Fonts.lineHeight()) / 2 + 1,
                    style.textColor(), Fonts.Role.BOLD);
        }
    }

    /**
     * Starts a hover animation from the current hover value only when it is more than 0.001 from
     * the target and no unfinished animation already heads there, so calling this every frame does
     * not restart it, and a reversal mid-way eases back. Returns valueOr with the target as
     * fallback.
     */
    private double updateHover(boolean hovered) {
        double target = hovered ? 1.0 : 0.0;
        double from = AnimationRunner.valueOr(hoverAnimId, 0.0);
        if (Math.abs(target - from) > 0.001) {
            var current = AnimationRunner.get(hoverAnimId);
            if (current == null || current.isFinished()
                    || Math.abs(current.to() - target) > 0.001) {
                AnimationRunner.register(hoverAnimId,
                        Animation.of(from, target, style.animationMs(), style.easing()));
            }
        }
        return AnimationRunner.valueOr(hoverAnimId, target);
    }

    /**
     * Formats the logical value, not the animated one. A step of 1 or more rounds to a whole
     * number, otherwise two decimals with Locale.ROOT so the separator is a dot. A template has
     * every %s replaced by that number, and a template without %s is shown as is, with no number.
     */
    private String formatValue() {
        if (valueFormat != null) {
            String template = valueFormat.getString();
            String number = step >= 1 ? String.valueOf(Math.round(value))
                    : String.format(Locale.ROOT, "%.2f", value);

            if (template.contains("%s")) return template.replace("%s", number);
            return template;
        }

        if (step >= 1) return String.valueOf(Math.round(value));
        return String.format(Locale.ROOT, "%.2f", value);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) { }

    /**
     * Keeps the low three bytes and puts the low byte of alpha on top: withAlpha(0xFF123456, 0x66)
     * gives 0x66123456.
     */
    private static int withAlpha(int argb, int alpha) {
        return (argb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
