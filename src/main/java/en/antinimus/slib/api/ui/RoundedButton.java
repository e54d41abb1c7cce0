/*
 * Button that paints itself with Rounded: a fill, an optional outline, a soft glow while hovered,
 * and then a centred label. All colours and the radius are read from a Style once in the
 * constructor and kept in final fields. Each factory copies the GOLD style through its builder and
 * overrides colours, radius and border width. On each render the button picks disabled, hovered or
 * idle colours and draws its layers in a fixed order.
 */
package en.antinimus.slib.api.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class RoundedButton extends Button {

    private final Style style;
    private final int baseColor;
    private final int hoverColor;
    private final int disabledColor;
    private final int textColor;
    private final int disabledTextColor;
    private final int borderColor;
    private final int hoverBorderColor;
    private final int cornerRadius;

    public RoundedButton(int x, int y, int width, int height,
            Component message, OnPress onPress, Style style) {

        super(x, y, width, height, message, onPress, Button.f_252438_);

        // A null style falls back to Style.GOLD, so the style field and every colour field are
        // always set.
        Style s = (style == null) ? Style.GOLD : style;
        this.style = s;

        this.baseColor = s.surfaceColor();
        this.hoverColor = s.accentColor();
        // Disabled fill and text keep their RGB but take alpha 128 in place of whatever alpha the
        // style had.
        this.disabledColor = withAlpha(s.surfaceColor(), 128);
        this.textColor = s.textColor();
        this.disabledTextColor = withAlpha(s.textColor(), 128);
        this.borderColor = s.borderColor();
        this.hoverBorderColor = s.hoverBorderColor();
        this.cornerRadius = Math.max(0, s.cornerRadius());
    }

    public static RoundedButton primary(int x, int y, int width, int height,
            Component message, OnPress onPress) {

        // Both border colours are exactly 0, so the outline and the hover glow are never drawn for
        // this variant.
        Style s = Style.GOLD.toBuilder()
                .cornerRadius(Theme.RADIUS_BUTTON)
                .surfaceColor(Theme.BUTTON_BASE)
                .accentColor(Theme.BUTTON_HOVER)
                .textColor(Theme.BUTTON_TEXT)
                .borderColor(0x00000000)
                .hoverBorderColor(0x00000000)
                .build();
        return new RoundedButton(x, y, width, height, message, onPress, s);
    }

    public static RoundedButton primaryWithHoverOutline(int x, int y, int width, int height,
            Component message, OnPress onPress) {

        Style s = Style.GOLD.toBuilder()
                .cornerRadius(Theme.RADIUS_BUTTON)
                .surfaceColor(Theme.BUTTON_BASE)
                .accentColor(Theme.BUTTON_HOVER)
                .textColor(Theme.BUTTON_TEXT)
                .borderColor(0xAAE4B95B)
                .hoverBorderColor(0xFFE4B95B)
                .borderWidth(1)
                .build();
        return new RoundedButton(x, y, width, height, message, onPress, s);
    }

    public static RoundedButton secondary(int x, int y, int width, int height,
            Component message, OnPress onPress) {

        // Idle and hover borders are the same colour, so hovering changes only the fill and adds
        // the glow.
        Style s = Style.GOLD.toBuilder()
                .cornerRadius(Theme.RADIUS_BUTTON)
                .surfaceColor(Theme.BUTTON_SECONDARY_BASE)
                .accentColor(Theme.BUTTON_SECONDARY_HOVER)
                .textColor(Theme.BUTTON_SECONDARY_TEXT)
                .borderColor(0xAAE4B95B)
                .hoverBorderColor(0xAAE4B95B)
                .borderWidth(1)
                .build();
        return new RoundedButton(x, y, width, height, message, onPress, s);
    }

    public static RoundedButton danger(int x, int y, int width, int height,
            Component message, OnPress onPress) {

        // Uses fixed colours and a radius of 10 rather than Theme values.
        Style s = Style.GOLD.toBuilder()
                .cornerRadius(10)
                .surfaceColor(0xFFB8443A)
                .accentColor(0xFFD46A4A)
                .accentTextColor(0xFFFFFFFF)
                .textColor(0xFFFFFFFF)
                .borderColor(0x55FFFFFF)
                .hoverBorderColor(0x88FFFFFF)
                .borderWidth(1)
                .build();
        return new RoundedButton(x, y, width, height, message, onPress, s);
    }

    public int radius() {
        return cornerRadius;
    }

    public Style style() {
        return style;
    }

    @Override
    public void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int x = this.m_252754_();
        int y = this.m_252907_();
        int w = this.m_5711_();
        int h = this.m_93694_();
        if (w <= 0 || h <= 0)
            return;

        // hot needs the same flag whose absence selects the disabled branch, so a disabled button
        // never gets hover colours or the glow.
        final boolean hot = this.f_93623_ && this.m_198029_();

        int fill;
        int label;
        int outline;

        if (!this.f_93623_) {
            fill = disabledColor;
            label = disabledTextColor;
            // The disabled outline reuses the idle border colour with alpha forced to 0x55.
            outline = withAlpha(borderColor, 0x55);
        } else if (hot) {
            fill = hoverColor;
            label = textColor;
            // A hover border of exactly 0 means the idle border colour is used while hovered.
            outline = (hoverBorderColor != 0x00000000) ? hoverBorderColor : borderColor;
        } else {
            fill = baseColor;
            label = textColor;
            outline = borderColor;
        }

        // Rounded clamps the radius as well; clamping here keeps the fill, outline and glow on the
        // same value.
        int r = Math.min(cornerRadius, Math.min(w, h) / 2);
        Rounded.draw(gfx.m_280168_(), x, y, w, h, r, fill);

        // Only an exact 0 colour is skipped; a colour whose alpha is zero but whose RGB is not
        // still goes to drawOutline.
        if (style.borderWidth() > 0 && outline != 0x00000000) {
            Rounded.drawOutline(gfx.m_280168_(), x, y, w, h, r, style.borderWidth(), outline);
        }

        // The glow needs a non-zero alpha byte in the hover border. It is drawn after the fill and
        // outline, one pixel larger on every side: a 100x20 button at (10,10) gets a glow at
        // (9,9), 102x22, radius r+1, feather 2, alpha 0x28.
        if (hot && hoverBorderColor != 0x00000000 && (hoverBorderColor & 0xFF000000) != 0) {
            int glow = withAlpha(hoverBorderColor, 0x28);
            Rounded.drawSoft(gfx.m_280168_(), x - 1, y - 1, w + 2, h + 2, r + 1, 2, glow);
        }

        Component msg = this.m_6035_();
        if (msg != null) {
            int textWidth = Fonts.width(msg, Fonts.Role.BUTTON);
            // Integer centring: w=100 and a text width of 37 put the label 31 px in, with the odd
            // pixel on the right.
            int textX = x + (w - textWidth) / 2;
            int textY = y + (h - Fonts.lineHeight(Fonts.Role.BUTTON)) / 2;
            Fonts.draw(gfx, msg, textX, textY, label, Fonts.Role.BUTTON);
        }
    }

    // Replaces the alpha byte of an ARGB color.
    private static int withAlpha(int argb, int alpha) {
        // Example: withAlpha(0xFFE4B95B, 0x28) gives 0x28E4B95B; the shift binds before the masks,
        // and the masks before the OR.
        return argb & 0xFFFFFF | (alpha & 0xFF) << 24;
    }
}
