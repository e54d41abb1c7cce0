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
        // The 28 px insets on each side are why measureAndLayout subtracts 56 from the panel
        // width.
        SafeArea content = panel.inset(28, 28, 28, 28);

        // 38 must equal the button height passed below, or the button will not sit on the bottom
        // anchor.
        int buttonY = content.anchorBottom(38, 24);
        int buttonX = content.anchorX(240);

        RoundedButton dismiss = RoundedButton.primaryWithHoverOutline(
                buttonX, buttonY, 240, 38,
                WarningCopy.DISMISS, btn -> this.close());
        this.m_142416_(dismiss);
    }

    private int measureAndLayout(int panelW) {
        // Panel width minus the two 28 px side insets.
        int contentW = panelW - 56;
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
        int bodyH = this.cachedBodyLines.length * 14;
        int moduleH = this.cachedModuleLines.length * 13;
        int descH = this.cachedDescLines.length * 12;
        int discordH = this.cachedDiscordLines.length * 12;

        // Example: 3 body, 1 module, 2 description and 2 note lines give 30 + 42 + 10 + 13 + 24 +
        // 18 + 24 = 161.
        int intrinsicContent = 30 + bodyH + 10 + moduleH + descH + 18 + discordH;

        int topReserve = 28;
        int bottomReserve = 108;
        int panelH = Theme.adaptivePanelHeight(intrinsicContent, topReserve, bottomReserve);

        this.cachedPanelWidth = panelW;
        this.cachedPanelHeight = panelH;

        Layout.Section[] sections = new Layout.Section[SECTION_COUNT];
        sections[SECTION_TITLE] = new Layout.Section(22);
        sections[SECTION_BODY] = new Layout.Section(bodyH);
        sections[SECTION_MODULE] = new Layout.Section(moduleH + descH);
        sections[SECTION_DISCORD] = new Layout.Section(discordH);
        // Always 18 / 2 = 9.
        int nominalGap = Math.max(10, 18) / 2;
        // Offsets are relative to the panel top, with the same 28 px top reserve used for the
        // height.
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
        SafeArea content = panel.inset(28, 28, 28, 28);
        Metrics.Rect snapped = Metrics.snapRect(panel.x, panel.y, panel.width, panel.height);
        int px = Math.round(snapped.x());
        int py = Math.round(snapped.y());
        int pw = Math.round(snapped.w());
        int ph = Math.round(snapped.h());

        // Soft shadow, clipped to its own bounds.
        ScissorClip.push(gfx, px - 6 - 2,
                py - 6 - 2,
                pw + 16,
                ph + 16);
        try {
            Rounded.draw(gfx.m_280168_(),
                    px - 6, py - 6,
                    pw + 12,
                    ph + 12,
                    20,
                    -1427850917);
        } finally {
            // Popped in finally so the scissor stack stays balanced even if drawing throws.
            ScissorClip.pop(gfx);
        }
        // 3) Panel.
        Rounded.draw(gfx.m_280168_(), px, py, pw, ph, 14, -266725355);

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
        Fonts.draw(gfx, WarningCopy.TITLE, contentX, y, -1787557, Fonts.Role.TITLE, true);

        // 2. Body — primary text, BODY.
        y = bodyY;
        for (String line : this.cachedBodyLines) {
            Fonts.draw(gfx, line, contentX, y, -1513760, Fonts.Role.BODY);
            y += 14;
        }

        // 3. Module id + short crash description — secondary text.
        y = moduleY;
        for (String line : this.cachedModuleLines) {
            Fonts.draw(gfx, line, contentX, y, -6251890, Fonts.Role.LABEL);
            y += 13;
        }
        for (String line : this.cachedDescLines) {
            Fonts.draw(gfx, line, contentX, y, -6251890, Fonts.Role.MUTED);
            y += 12;
        }

        // 4. Discord — secondary text, BODY.
        y = discordY;
        for (String line : this.cachedDiscordLines) {
            Fonts.draw(gfx, line, contentX, y, -6251890, Fonts.Role.BODY);
            y += 12;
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
                int burst = 0;
                int n = remaining.length();
                // Finds the longest prefix that fits by measuring each prefix in turn and stopping
                // at the first overflow.
                for (int i = 1; i <= n; i++) {
                    String part = remaining.substring(0, i);
                    if (Fonts.width(part, Fonts.Role.BODY) <= maxWidthPx) {
                        burst = i;
                    } else {
                        break;
                    }
                }
                // A character wider than the limit is still emitted alone, so the loop always
                // advances.
                if (burst <= 0) {
                    burst = Math.min(1, n);
                }
                if (burst < remaining.length()) {
                    // Breaks at the last space at or before the limit: "hello world" with "hello
                    // wo" fitting gives "hello" then "world". A space at index 0 is ignored so the
                    // line is never empty.
                    int space = remaining.lastIndexOf(' ', burst);
                    if (space > 0) {
                        burst = space;
                    }
                }
                // Trimming drops the space left at the break.
                String line = remaining.substring(0, burst).trim();
                if (!line.isEmpty()) {
                    lines.add(line);
                }
                remaining = remaining.substring(burst).trim();
            }
        }
        return lines.toArray(new String[0]);
    }
}
