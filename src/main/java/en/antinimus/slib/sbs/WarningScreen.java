package en.antinimus.slib.sbs;

import com.mojang.blaze3d.vertex.PoseStack;

import en.antinimus.slib.api.ui.BlurBackground;
import en.antinimus.slib.api.ui.Fonts;
import en.antinimus.slib.api.ui.Layout;
import en.antinimus.slib.api.ui.Metrics;
import en.antinimus.slib.api.ui.Rounded;
import en.antinimus.slib.api.ui.RoundedButton;
import en.antinimus.slib.api.ui.SafeArea;
import en.antinimus.slib.api.ui.ScissorClip;
import en.antinimus.slib.api.ui.Theme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/**
 * Modal warning screen shown when SBS caught an in-game failure.
 *
 * <p>Draws a blurred background, a rounded panel with title, body text, the
 * failing module with a short crash description and the Discord note, plus a
 * single {@link RoundedButton} that dismisses the screen. Sections are laid out
 * via {@link Layout}, the panel is positioned with {@link SafeArea} and snapped
 * with {@link Metrics#snapRect}.
 */
public final class WarningScreen extends Screen {

    /**
     * Indices into both the section array and cachedSectionY; SECTION_COUNT must stay one past the
     * last index.
     */
    private static final int SECTION_TITLE = 0;
    private static final int SECTION_BODY = 1;
    private static final int SECTION_MODULE = 2;
    private static final int SECTION_DISCORD = 3;
    private static final int SECTION_COUNT = 4;

    private final Screen parent;
    private final CrashReport report;

    private int cachedPanelWidth;
    private int cachedPanelHeight;
    private int[] cachedSectionY;
    private String[] cachedBodyLines;
    private String[] cachedDiscordLines;
    private String[] cachedDescLines;
    private String[] cachedModuleLines;

    /** Set once the blur resources have been released, so that happens only once. */
    private boolean disposed;

    public WarningScreen(Screen parent, CrashReport report) {
        super(WarningCopy.TITLE);
        this.parent = parent;
        this.report = report;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Reset blur state each time the screen is (re)initialised.
        BlurBackground.resetState();

        // All measurement follows the current screen width and reruns with this method, so the
        // cached lines and offsets match the latest size.
        int panelW = Theme.goldenPanelWidth(this.f_96543_);
        int panelH = measureAndLayout(panelW);

        SafeArea panel = SafeArea.centered(this.f_96543_, this.f_96544_, panelW, panelH);
        // The padding on each side is why measureAndLayout subtracts twice PANEL_PADDING from
        // the panel width.
        SafeArea content = panel.inset(Theme.PANEL_PADDING);

        // The anchor height must equal the button height passed below, or the button will not sit
        // on the bottom anchor.
        int buttonY = content.anchorBottom(Theme.BUTTON_HEIGHT, Theme.BUTTON_BOTTOM_MARGIN);
        int buttonX = content.anchorX(Theme.BUTTON_WIDTH);

        RoundedButton dismiss = RoundedButton.primaryWithHoverOutline(
                buttonX, buttonY, Theme.BUTTON_WIDTH, Theme.BUTTON_HEIGHT,
                WarningCopy.DISMISS, btn -> this.close());
        this.m_142416_(dismiss);
    }

    private int measureAndLayout(int panelW) {
        // Panel width minus the two side insets.
        int contentW = panelW - 2 * Theme.PANEL_PADDING;
        // Wrapping measures with the BODY font width (see wrapText).
        this.cachedBodyLines = this.wrapText(WarningCopy.BODY.getString(), contentW);
        this.cachedDiscordLines = this.wrapText(WarningCopy.DISCORD.getString(), contentW);
        if (this.report != null) {
            this.cachedModuleLines = new String[] { WarningCopy.module(this.report.module()).getString() };
            this.cachedDescLines = this.wrapText(this.report.shortDescription(), contentW);
        } else {
            this.cachedModuleLines = new String[0];
            this.cachedDescLines = new String[0];
        }

        // These line heights must match the y increments in the draw loops, or text overflows its
        // section.
        int bodyH = this.cachedBodyLines.length * Theme.BODY_LINE_HEIGHT;
        int moduleH = this.cachedModuleLines.length * Theme.MODULE_LINE_HEIGHT;
        int descH = this.cachedDescLines.length * Theme.DESC_LINE_HEIGHT;
        int discordH = this.cachedDiscordLines.length * Theme.DISCORD_LINE_HEIGHT;

        // Example: 3 body, 1 module, 2 description and 2 note lines give 30 + 42 + 10 + 13 + 24 +
        // 18 + 24 = 161.
        int intrinsicContent = Theme.TITLE_HEIGHT + Theme.TITLE_GAP + bodyH + Theme.BODY_GAP
                + moduleH + descH + Theme.SECTION_GAP + discordH;

        int topReserve = Theme.PANEL_PADDING;
        int bottomReserve = Theme.BUTTON_HEIGHT + Theme.BUTTON_BOTTOM_MARGIN + Theme.DISCORD_BUTTON_GAP
                + Theme.PANEL_PADDING;
        int panelH = Theme.adaptivePanelHeight(intrinsicContent, topReserve, bottomReserve);

        this.cachedPanelWidth = panelW;
        this.cachedPanelHeight = panelH;

        Layout.Section[] sections = new Layout.Section[SECTION_COUNT];
        sections[SECTION_TITLE] = new Layout.Section(Theme.TITLE_HEIGHT);
        sections[SECTION_BODY] = new Layout.Section(bodyH);
        sections[SECTION_MODULE] = new Layout.Section(moduleH + descH);
        sections[SECTION_DISCORD] = new Layout.Section(discordH);
        // Always 18 / 2 = 9.
        int nominalGap = Math.max(Theme.BODY_GAP, Theme.SECTION_GAP) / 2;
        // Offsets are relative to the panel top, with the same top reserve used for the height.
        Layout.StackResult stack = Layout.stack(sections, nominalGap, panelH, topReserve);
        this.cachedSectionY = stack.yOffsets;
        return panelH;
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // 1) Blurred background.
        PoseStack stack = gfx.m_280168_();
        // Push and pop keep any transform set by the blur from leaking into the panel drawing.
        stack.m_85836_();
        BlurBackground.renderBlurFake(gfx, this.f_96543_, this.f_96544_, 6, 120);
        stack.m_85849_();

        // 2) Snap panel geometry once; every later x/y derives from this snapped base.
        SafeArea panel = SafeArea.centered(this.f_96543_, this.f_96544_,
                this.cachedPanelWidth, this.cachedPanelHeight);
        SafeArea content = panel.inset(Theme.PANEL_PADDING);
        Metrics.Rect snapped = Metrics.snapRect(panel.x, panel.y, panel.width, panel.height);
        int px = Math.round(snapped.x());
        int py = Math.round(snapped.y());
        int pw = Math.round(snapped.w());
        int ph = Math.round(snapped.h());

        // Soft shadow, clipped to its own bounds.
        ScissorClip.push(gfx, px - Theme.PANEL_OUTSET - 2,
                py - Theme.PANEL_OUTSET - 2,
                pw + 2 * (Theme.PANEL_OUTSET + 2),
                ph + 2 * (Theme.PANEL_OUTSET + 2));
        try {
            Rounded.draw(gfx.m_280168_(),
                    px - Theme.PANEL_OUTSET, py - Theme.PANEL_OUTSET,
                    pw + 2 * Theme.PANEL_OUTSET,
                    ph + 2 * Theme.PANEL_OUTSET,
                    Theme.RADIUS_PANEL_OUTSET,
                    Theme.PANEL_OUTLINE);
        } finally {
            // Popped in finally so the scissor stack stays balanced even if drawing throws.
            ScissorClip.pop(gfx);
        }
        // 3) Panel.
        Rounded.draw(gfx.m_280168_(), px, py, pw, ph, Theme.RADIUS_PANEL, Theme.PANEL_BG);

        // Section anchors: panel top plus the section offsets from the layout.
        // py is already pixel-aligned, so the section anchors derived from it
        // stay aligned without further rounding.
        int absolutePanelY = py;
        // Relies on the offsets cached by the init method; drawing before it has run has no
        // offsets.
        int titleY = absolutePanelY + this.cachedSectionY[SECTION_TITLE];
        int bodyY = absolutePanelY + this.cachedSectionY[SECTION_BODY];
        int moduleY = absolutePanelY + this.cachedSectionY[SECTION_MODULE];
        int discordY = absolutePanelY + this.cachedSectionY[SECTION_DISCORD];

        // 1. Title — TITLE font.
        int contentX = content.x;
        int y = titleY;
        Fonts.draw(gfx, WarningCopy.TITLE, contentX, y, Theme.GOLD, Fonts.Role.TITLE, true);

        // 2. Body — primary text, BODY.
        y = bodyY;
        for (String line : this.cachedBodyLines) {
            Fonts.draw(gfx, line, contentX, y, Theme.TEXT, Fonts.Role.BODY);
            y += Theme.BODY_LINE_HEIGHT;
        }

        // 3. Module id + short crash description — secondary text.
        y = moduleY;
        for (String line : this.cachedModuleLines) {
            Fonts.draw(gfx, line, contentX, y, Theme.TEXT_MUTED, Fonts.Role.LABEL);
            y += Theme.MODULE_LINE_HEIGHT;
        }
        for (String line : this.cachedDescLines) {
            Fonts.draw(gfx, line, contentX, y, Theme.TEXT_MUTED, Fonts.Role.MUTED);
            y += Theme.DESC_LINE_HEIGHT;
        }

        // 4. Discord — secondary text, BODY.
        y = discordY;
        for (String line : this.cachedDiscordLines) {
            Fonts.draw(gfx, line, contentX, y, Theme.TEXT_MUTED, Fonts.Role.BODY);
            y += Theme.DISCORD_LINE_HEIGHT;
        }

        // 5. Widgets (dismiss button).
        super.m_88315_(gfx, mouseX, mouseY, partialTick);
    }

    /** Releases the blur resources; safe to call multiple times. */
    private void disposeOnce() {
        // Both close() and the removal hook below arrive here; the flag makes the second call a
        // no-op.
        if (this.disposed) {
            return;
        }
        this.disposed = true;
        BlurBackground.releaseAllocated();
    }

    private void close() {
        this.disposeOnce();
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        } else {
            // Defensive fallback: never let the screen get stuck on its own.
            Minecraft.m_91087_().m_91152_(this.parent);
        }
    }

    @Override
    public boolean m_6913_() {
        return true;
    }

    @Override
    public void m_7379_() {
        // ESC dismisses the screen.
        this.close();
    }

    @Override
    public void m_7861_() {
        this.disposeOnce();
        super.m_7861_();
    }

    /**
     * Word-wraps {@code text} to {@code maxWidthPx}, measuring with the BODY font
     * via {@link Fonts#width}. Explicit newlines start new paragraphs.
     */
    private String[] wrapText(String text, int maxWidthPx) {
        if (text == null || text.isEmpty()) {
            return new String[0];
        }
        List<String> lines = new ArrayList<String>();
        // Each newline starts a paragraph; empty paragraphs produce no lines, so blank lines
        // vanish.
        for (String paragraph : text.split("\\n")) {
            String remaining = paragraph;
            while (!remaining.isEmpty()) {
                int breakAt = 0;
                int n = remaining.length();
                // Finds the longest prefix that fits by measuring each prefix in turn and stopping
                // at the first overflow.
                for (int i = 1; i <= n; i++) {
                    String part = remaining.substring(0, i);
                    if (Fonts.width(part, Fonts.Role.BODY) <= maxWidthPx) {
                        breakAt = i;
                    } else {
                        break;
                    }
                }
                // A character wider than the limit is still emitted alone, so the loop always
                // advances.
                if (breakAt <= 0) {
                    breakAt = Math.min(1, n);
                }
                if (breakAt < remaining.length()) {
                    // Breaks at the last space at or before the limit: "hello world" with "hello
                    // wo" fitting gives "hello" then "world". A space at index 0 is ignored so the
                    // line is never empty.
                    int space = remaining.lastIndexOf(' ', breakAt);
                    if (space > 0) {
                        breakAt = space;
                    }
                }
                // Trimming drops the space left at the break.
                String line = remaining.substring(0, breakAt).trim();
                if (!line.isEmpty()) {
                    lines.add(line);
                }
                remaining = remaining.substring(breakAt).trim();
            }
        }
        return lines.toArray(new String[0]);
    }
}
