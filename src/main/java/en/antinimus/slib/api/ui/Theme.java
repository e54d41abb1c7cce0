/*
 * Holds the shared colour and size constants of the UI kit, plus three helpers. The panel width
 * and height helpers pass their inputs to Layout together with the panel bounds defined here, and
 * progressFillColor picks a bar colour from a fill ratio. Many constants alias others, so changing
 * a base colour such as GOLD also changes the buttons, tabs, section titles and progress mid
 * colour that reuse it. Every field is a compile-time constant, which Java copies into the classes
 * that read it, so those classes need recompiling after a change.
 */
package en.antinimus.slib.api.ui;

public final class Theme {

    public static final int GOLD       = 0xFFE4B95B;

    public static final int GOLD_DARK  = 0xFF5C4A1E;

    public static final int GOLD_DIM   = 0xFF8E6F2B;

    public static final int GOLD_SOFT  = 0x40E4B95B;

    public static final int TEXT        = 0xFFE8E6E0;

    public static final int TEXT_MUTED  = 0xFFA09A8E;

    public static final int TEXT_DARK_ON_GOLD = 0xFF1A1815;

    public static final int PANEL_BG       = 0xF01A1815;

    public static final int PANEL_OUTLINE  = 0xAAE4B95B;

    public static final int BUTTON_BASE           = GOLD_DIM;
    public static final int BUTTON_HOVER          = GOLD;
    public static final int BUTTON_PRESSED        = GOLD_DARK;
    public static final int BUTTON_OUTLINE        = GOLD;
    public static final int BUTTON_OUTLINE_HOVER  = 0xFFFFF1C8;
    public static final int BUTTON_TEXT           = 0xFFFFFFFF;

    public static final int BUTTON_SECONDARY_BASE    = 0xFF302A1F;
    public static final int BUTTON_SECONDARY_HOVER   = 0xFF4A3C28;
    public static final int BUTTON_SECONDARY_OUTLINE = GOLD;
    public static final int BUTTON_SECONDARY_TEXT    = GOLD;

    /**
     * TabBar.drawSingle reads the tab fill, text and outline colours, and setting TAB_OUTLINE to 0
     * makes it skip the outline pass.
     */
    public static final int TAB_BASE            = BUTTON_SECONDARY_BASE;

    public static final int TAB_HOVER           = BUTTON_SECONDARY_HOVER;

    public static final int TAB_ACTIVE_BG       = GOLD;

    public static final int TAB_ACTIVE_TEXT     = TEXT_DARK_ON_GOLD;

    public static final int TAB_INACTIVE_TEXT   = GOLD;

    public static final int TAB_OUTLINE         = 0xCCE4B95B;

    /**
     * TabBar grows this by 2 for the outline, capped at half the tab's shorter side.
     */
    public static final int TAB_RADIUS          = 10;

    /**
     * TabBar uses this for both the drawn height and the hit-test band in indexAt, so the two stay
     * in step.
     */
    public static final int TAB_HEIGHT          = 30;

    /**
     * TabBar clamps a negative gap to 0; three tabs spend 2 * 8 = 16 px on gaps.
     */
    public static final int TAB_GAP             = 8;

    public static final int PROGRESS_TRACK          = 0x55302A1F;

    public static final int PROGRESS_TRACK_OUTLINE  = 0xCCE4B95B;

    public static final int PROGRESS_FILL_HIGH      = 0xFF8FCB7B;

    public static final int PROGRESS_FILL_MID       = GOLD;

    public static final int PROGRESS_FILL_LOW       = 0xFFD46A4A;

    public static final int PROGRESS_FILL_CRITICAL  = 0xFFB8443A;

    public static final int PROGRESS_VALUE_COLOR    = TEXT;

    public static final int PROGRESS_VALUE_MUTED    = TEXT_MUTED;

    public static final int PROGRESS_RADIUS         = 6;

    public static final int PROGRESS_HEIGHT         = 12;

    /**
     * progressFillColor checks the critical threshold first, so CRITICAL has to stay below LOW for
     * the low colour to be reachable.
     */
    public static final double PROGRESS_LOW_THRESHOLD      = 0.30;

    public static final double PROGRESS_CRITICAL_THRESHOLD = 0.10;

    public static final int SECTION_HEADER_HEIGHT      = 22;

    public static final int SECTION_HEADER_BAR_WIDTH   = 4;

    public static final int SECTION_HEADER_BAR_GAP     = 10;

    public static final int SECTION_HEADER_GAP_BELOW   = 8;

    public static final int SECTION_TITLE_COLOR    = GOLD;

    public static final int SECTION_SUBTITLE_COLOR = TEXT_MUTED;

    public static final int STAT_ROW_HEIGHT        = 18;

    public static final int STAT_ROW_LABEL_COLOR   = TEXT;

    public static final int STAT_ROW_VALUE_COLOR   = GOLD;

    public static final int STAT_ROW_LABEL_MUTED   = TEXT_MUTED;

    public static final int STAT_ROW_GAP           = 4;

    public static final int DIVIDER_COLOR          = 0x33E4B95B;

    public static final int DIVIDER_THICKNESS      = 1;

    public static final int DIVIDER_GAP_TOP        = 6;

    public static final int DIVIDER_GAP_BOTTOM     = 6;

    public static final int RADIUS_PANEL           = 14;

    /**
     * 14 + 6 = 20: the panel radius grown by PANEL_OUTSET.
     */
    public static final int RADIUS_PANEL_OUTSET    = RADIUS_PANEL + Theme.PANEL_OUTSET;

    public static final int RADIUS_BUTTON          = 10;

    public static final int PANEL_MIN_WIDTH  = 420;

    public static final int PANEL_MAX_WIDTH  = 720;

    public static final int PANEL_MIN_HEIGHT = 220;

    public static final int PANEL_MAX_HEIGHT = 480;

    public static final int PANEL_PADDING = 28;

    /**
     * RADIUS_PANEL_OUTSET, declared above, reaches this field through the Theme qualifier, and
     * because this is a constant its value 6 is used there rather than a default 0.
     */
    public static final int PANEL_OUTSET = 6;

    public static final int TITLE_HEIGHT = 22;

    public static final int TITLE_GAP = 8;

    public static final int BODY_LINE_HEIGHT = 14;

    public static final int BODY_GAP = 10;

    public static final int MODULE_LINE_HEIGHT = 13;

    public static final int DESC_LINE_HEIGHT   = 12;

    public static final int SECTION_GAP        = 18;

    public static final int DISCORD_LINE_HEIGHT  = 12;

    public static final int DISCORD_BUTTON_GAP   = 18;

    public static final int BUTTON_WIDTH  = 240;

    public static final int BUTTON_HEIGHT = 38;

    public static final int BUTTON_BOTTOM_MARGIN = 24;

    private Theme() {}

    /**
     * Passes the viewport width to Layout.goldenWidth with the bounds 420 and 720.
     */
    public static int goldenPanelWidth(int viewportWidth) {
        return Layout.goldenWidth(viewportWidth, PANEL_MIN_WIDTH, PANEL_MAX_WIDTH);
    }

    /**
     * Passes the content height and the reserves to Layout.adaptivePanelHeight with the bounds 220
     * and 480.
     */
    public static int adaptivePanelHeight(int intrinsicContentHeight,
                                          int topReserve,
                                          int bottomReserve) {
        return Layout.adaptivePanelHeight(intrinsicContentHeight, topReserve, bottomReserve,
                PANEL_MIN_HEIGHT, PANEL_MAX_HEIGHT);
    }

    /**
     * NaN and infinite ratios get the critical colour. Otherwise a ratio below 0.10 is critical,
     * below 0.30 low, below 0.70 mid, and 0.70 or more high, including ratios above 1. For
     * example, 0.05, 0.2, 0.5 and 0.85 give critical, low, mid and high.
     */
    public static int progressFillColor(double ratio) {
        if (!Double.isFinite(ratio)) return PROGRESS_FILL_CRITICAL;
        if (ratio < PROGRESS_CRITICAL_THRESHOLD) return PROGRESS_FILL_CRITICAL;
        if (ratio < PROGRESS_LOW_THRESHOLD)      return PROGRESS_FILL_LOW;
        if (ratio < 0.70)                        return PROGRESS_FILL_MID;
        return PROGRESS_FILL_HIGH;
    }

}
