/*
 * Holds a widget's look as one immutable record and lets callers derive variants: toBuilder copies
 * a style into a Builder, its setters change colours, border width and corner radius, and build
 * makes a new Style. Fields with no setter (muted text colour, panel radius, animation time and
 * easing, and the size fields) keep the base values, so any variant of GOLD keeps its 200 ms
 * ease-out-cubic animation.
 */
package en.antinimus.slib.api.ui;

/**
 * Immutable widget style. Colours are ARGB; sizes are GUI pixels; {@link #GOLD} is the default.
 */
public record Style(int surfaceColor, int accentColor, int accentTextColor, int textColor,
                    int mutedTextColor, int borderColor, int hoverBorderColor, int borderWidth,
                    int cornerRadius, int surfaceRadius, long animationMs, Easing easing,
                    int hoverLift, int trackHeight, int thumbDiameter, int togglePillRatio) {

    /**
     * The last four ints are, in component order, hover lift 4, track height 4, thumb diameter 10
     * and toggle pill ratio 12.
     */
    public static final Style GOLD = new Style(
            Theme.PANEL_BG, Theme.GOLD, Theme.TEXT_DARK_ON_GOLD, Theme.TEXT,
            Theme.TEXT_MUTED, Theme.PANEL_OUTLINE, Theme.BUTTON_OUTLINE_HOVER, 1,
            Theme.RADIUS_BUTTON, Theme.RADIUS_PANEL, 200L, Easing.EASE_OUT_CUBIC,
            4, 4, 10, 12);

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private final Style base;
        private int surfaceColor;
        private int accentColor;
        private int accentTextColor;
        private int textColor;
        private int borderColor;
        private int hoverBorderColor;
        private int borderWidth;
        private int cornerRadius;

        /**
         * Every settable field starts equal to the base, so build with no setter calls gives a
         * style equal to the base.
         */
        private Builder(Style base) {
            this.base = base;
            this.surfaceColor = base.surfaceColor;
            this.accentColor = base.accentColor;
            this.accentTextColor = base.accentTextColor;
            this.textColor = base.textColor;
            this.borderColor = base.borderColor;
            this.hoverBorderColor = base.hoverBorderColor;
            this.borderWidth = base.borderWidth;
            this.cornerRadius = base.cornerRadius;
        }

        /**
         * Each setter returns this so calls chain; values are stored as given with no range check,
         * so a negative border width passes through.
         */
        public Builder surfaceColor(int v) { surfaceColor = v; return this; }
        public Builder accentColor(int v) { accentColor = v; return this; }
        public Builder accentTextColor(int v) { accentTextColor = v; return this; }
        public Builder textColor(int v) { textColor = v; return this; }
        public Builder borderColor(int v) { borderColor = v; return this; }
        public Builder hoverBorderColor(int v) { hoverBorderColor = v; return this; }
        public Builder borderWidth(int v) { borderWidth = v; return this; }
        public Builder cornerRadius(int v) { cornerRadius = v; return this; }

        /** Fields without a setter are copied from the style this builder started from. */
        public Style build() {
            // Arguments must follow the record's component order; mutedTextColor sits between
            // textColor and borderColor, so it is taken from base in that slot.
            return new Style(surfaceColor, accentColor, accentTextColor, textColor,
                    base.mutedTextColor, borderColor, hoverBorderColor, borderWidth,
                    cornerRadius, base.surfaceRadius, base.animationMs, base.easing,
                    base.hoverLift, base.trackHeight, base.thumbDiameter, base.togglePillRatio);
        }
    }
}
