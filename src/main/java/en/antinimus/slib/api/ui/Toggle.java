package en.antinimus.slib.api.ui;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Themed boolean toggle. Slides between states via {@link AnimationRunner}
 * using the style's animation duration and easing; the track blends from the
 * border color to the accent color as it turns on.
 *
 * <h2>Drawing</h2>
 * A rounded pill track (height = style.togglePillRatio(), width 1.7x the
 * height). A circular knob slides left-to-right between
 * {@code x + pad} and {@code x + pillW - pad - thumbD}
 * driven by the {@code slide} animation. Hover draws a thin accent outline
 * 2 px outside the pill.
 */
public final class Toggle extends AbstractWidget {

    private final Style style;
    private boolean on;
    private final Consumer<Boolean> onChange;

    /** Animation key for the slide (0.0 = off, 1.0 = on). */
    private final String slideAnimId;
    /** Animation key for hover. */
    private final String hoverAnimId;

    private final int pillH;
    private final int pillW;
    private final int thumbD;

    public Toggle(Style style, int x, int y, boolean initial, Consumer<Boolean> onChange) {
        super(x, y,
                // width/height finalised after style validation.
                (style == null ? Style.GOLD : style).togglePillRatio(),
                (style == null ? Style.GOLD : style).togglePillRatio(),
                Component.m_237119_());
        Style s = style == null ? Style.GOLD : style;
        this.style = s;
        this.pillH = s.togglePillRatio();
        // Example: if togglePillRatio() returns 12, pillW is round(20.4) = 20 and thumbD is 8,
        // leaving 2 px above and below the knob.
        this.pillW = (int) Math.round(pillH * 1.7);
        this.thumbD = pillH - 4;
        this.on = initial;
        this.onChange = onChange;
        // Keys carry this instance's identity hash so each toggle keeps its own animation entries
        // in the shared runner.
        this.slideAnimId = "slib:toggle:slide:" + System.identityHashCode(this);
        this.hoverAnimId = "slib:toggle:hover:" + System.identityHashCode(this);
        // Seed the slide animation so the first render is stable.
        AnimationRunner.register(slideAnimId,
                Animation.of(initial ? 1.0 : 0.0, initial ? 1.0 : 0.0, 1L, s.easing()));
        // Registered with from and to equal, so hover reads 0.0 until the first render changes it.
        AnimationRunner.register(hoverAnimId,
                Animation.of(0.0, 0.0, s.animationMs(), s.easing()));
        // Real widget width / height reported into AbstractWidget so hit-tests work.
        this.f_93618_ = pillW;
        this.f_93619_ = pillH;
    }

    public boolean isOn() { return on; }
    public Style style() { return style; }

    /** Sets the on state and fires {@link #onChange}. Triggers slide animation. */
    public void setOn(boolean newOn) {
        // Setting the current value is a no-op: no animation restart and no callback.
        if (newOn == on) return;
        on = newOn;
        // Animate slide from current value to target.
        AnimationRunner.register(slideAnimId,
                Animation.of(AnimationRunner.valueOr(slideAnimId, newOn ? 0.0 : 1.0),
                        newOn ? 1.0 : 0.0,
                        style.animationMs(), style.easing()));
        // The callback runs after the state and animation are updated, so a listener calling
        // isOn() sees the new value.
        if (onChange != null) {
            onChange.accept(newOn);
        }
    }

    // -----------------------------------------------------------------
    //  Input
    // -----------------------------------------------------------------

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // Every call flips the state.
        setOn(!on);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // All three checks must pass, otherwise the key is left unconsumed for other handlers.
        if (!f_93623_ || !f_93624_ || !m_93696_()) return false;
        // Space, Enter and keypad Enter toggle.
        if (keyCode != GLFW.GLFW_KEY_SPACE && keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_KP_ENTER) return false;
        setOn(!on);
        return true;
    }

    // -----------------------------------------------------------------
    //  Render
    // -----------------------------------------------------------------

    @Override
    public void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        boolean hovered = m_198029_();
        updateHover(hovered);
        // With no animation entry the knob sits at its final position.
        double slideP = AnimationRunner.valueOr(slideAnimId, on ? 1.0 : 0.0);

        int x = m_252754_();
        int y = m_252907_();

        // Track color blended between border color (off) and accent (on).
        int trackColor = blend(style.borderColor(), style.accentColor(), slideP);

        // Thumb color: accent when on, semi-transparent text color when off.
        int thumbColor = on ? style.accentColor() : withAlpha(style.textColor(), 0x99);

        // Track.
        Rounded.draw(gfx.m_280168_(), x, y, pillW, pillH, pillH / 2, trackColor);

        // Knob — pinned to slideP track positions.
        int pad = 2;
        // With pillW 20, thumbD 8 and pad 2, travel is 8 px, so slideP 0.5 puts the knob 6 px from
        // the left edge.
        int travel = Math.max(0, pillW - thumbD - pad * 2);
        int kx = x + pad + (int) Math.round(travel * slideP);
        int ky = y + (pillH - thumbD) / 2;

        // Optional border around the knob when style.borderWidth > 0.
        if (style.borderWidth() > 0) {
            // Drawn before the knob, so the knob covers its centre and only a borderWidth-wide rim
            // shows.
            Rounded.draw(gfx.m_280168_(),
                    kx - style.borderWidth(), ky - style.borderWidth(),
                    thumbD + style.borderWidth() * 2,
                    thumbD + style.borderWidth() * 2,
                    (thumbD + style.borderWidth() * 2) / 2,
                    withAlpha(style.borderColor(), 0x88));
        }
        Rounded.draw(gfx.m_280168_(), kx, ky, thumbD, thumbD, thumbD / 2, thumbColor);

        // Hover ring.
        if (hovered) {
            int inset = 2;
            Rounded.drawOutline(gfx.m_280168_(),
                    x - inset, y - inset, pillW + inset * 2, pillH + inset * 2,
                    (pillH + inset * 2) / 2, 1,
                    withAlpha(style.accentColor(), 0x55));
        }
    }

    /**
     * Re-registers only when the value is off target and no animation is already heading there, so
     * a steady hover does not restart every frame.
     */
    private double updateHover(boolean hovered) {
        double target = hovered ? 1.0 : 0.0;
        double from = AnimationRunner.valueOr(hoverAnimId, 0.0);
        if (Math.abs(target - from) > 0.001) {
            Animation cur = AnimationRunner.get(hoverAnimId);
            if (cur == null || cur.isFinished() || Math.abs(cur.to() - target) > 0.001) {
                AnimationRunner.register(hoverAnimId,
                        Animation.of(from, target, style.animationMs(), style.easing()));
            }
        }
        return AnimationRunner.valueOr(hoverAnimId, target);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        // No-op.
    }

    private static int withAlpha(int argb, int alpha) {
        // Replaces only the top byte: 0xFF112233 with 0x99 gives 0x99112233.
        return (argb & 0x00FF_FFFF) | ((alpha & 0xFF) << 24);
    }

    /**
     * Each channel is interpolated separately. With t = 0.5, a channel going from 0 to 255 rounds
     * 127.5 up to 128.
     */
    private static int blend(int from, int to, double t) {
        int fa = (from >>> 24) & 0xFF, fr = (from >>> 16) & 0xFF, fg = (from >>> 8) & 0xFF, fb = from & 0xFF;
        int ta = (to   >>> 24) & 0xFF, tr = (to   >>> 16) & 0xFF, tg = (to   >>> 8) & 0xFF, tb = to   & 0xFF;
        int ra = (int) Math.round(fa + (ta - fa) * t);
        int rr = (int) Math.round(fr + (tr - fr) * t);
        int rg = (int) Math.round(fg + (tg - fg) * t);
        int rb = (int) Math.round(fb + (tb - fb) * t);
        return (ra << 24) | (rr << 16) | (rg << 8) | rb;
    }
}
