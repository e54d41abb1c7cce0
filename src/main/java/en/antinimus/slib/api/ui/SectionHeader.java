package en.antinimus.slib.api.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Section header: a chunky accent bar on the left, a title, and an optional
 * muted subtitle line below. Use between groups of related control panels.
 *
 * <pre>{@code
 * SectionHeader.draw(gfx, x, y, width, Component.literal("Rendering"),
 *     Component.literal("Visual quality and performance tuning"));
 * }</pre>
 */
public final class SectionHeader {
    private SectionHeader() {}

    /** Returns the rendered height (title + subtitle + spacing). */
    public static int measureHeight(boolean hasSubtitle) {
        // With a subtitle the total is 22 + 14 + 8 = 44; without one it is 30.
        int h = Theme.SECTION_HEADER_HEIGHT; // title row
        if (hasSubtitle) h += 14; // subtitle row
        return h + Theme.SECTION_HEADER_GAP_BELOW; // bottom padding
    }

    public static void draw(GuiGraphics gfx, int x, int y, int width,
                            Component title, Component subtitle) {
        int barX = x;
        int barY = y;
        int barW = Theme.SECTION_HEADER_BAR_WIDTH;
        int barH = Theme.SECTION_HEADER_HEIGHT;

        // Chunky accent bar.
        Rounded.draw(gfx.m_280168_(), barX, barY, barW, barH, 2, Theme.GOLD);

        // Title, vertically centred on the bar, in the TITLE font.
        if (title != null) {
            int titleX = barX + barW + Theme.SECTION_HEADER_BAR_GAP;
            int titleY = barY + (Theme.SECTION_HEADER_HEIGHT - Fonts.lineHeight()) / 2;
            Fonts.draw(gfx, title, titleX, titleY, Theme.SECTION_TITLE_COLOR, Fonts.Role.TITLE);
        }

        // An empty subtitle is not drawn, so it should be measured with hasSubtitle false.
        if (subtitle != null && !subtitle.getString().isEmpty()) {
            // The subtitle sits 2px below the 22px bar.
            int subY = barY + Theme.SECTION_HEADER_HEIGHT + 2;
            int subX = barX + barW + Theme.SECTION_HEADER_BAR_GAP;
            Fonts.draw(gfx, subtitle, subX, subY, Theme.SECTION_SUBTITLE_COLOR, Fonts.Role.MUTED);
        }
    }
}
