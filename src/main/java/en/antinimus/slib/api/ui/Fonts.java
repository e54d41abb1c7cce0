/*
 * Maps text roles to one of two font packs, EN or RU, and measures and draws text in the matching
 * font. The pack is chosen again on every call from whether the string at mc.f_91066_.f_92075_
 * starts with "ru". id(role) is the single source of font ids. chatStyle, literal and force build
 * styled components on it, and width and draw both go through force, so text is measured and drawn
 * with the same font. Fonts outside the slib namespace, other than minecraft:default, count as
 * protected and are never replaced. noteOnce logs the active setup from the draw paths.
 */
package en.antinimus.slib.api.ui;

import en.antinimus.slib.Entry;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;

public final class Fonts {
    public static final ResourceLocation EN_TITLE = ResourceLocation.fromNamespaceAndPath("slib", "en_title");

    public static final ResourceLocation EN_BODY = ResourceLocation.fromNamespaceAndPath("slib", "en_body");

    public static final ResourceLocation EN_BOLD = ResourceLocation.fromNamespaceAndPath("slib", "en_bold");

    public static final ResourceLocation RU_TITLE = ResourceLocation.fromNamespaceAndPath("slib", "ru_title");

    public static final ResourceLocation RU_BODY = ResourceLocation.fromNamespaceAndPath("slib", "ru_body");

    public static final ResourceLocation RU_BOLD = ResourceLocation.fromNamespaceAndPath("slib", "ru_bold");

    /**
     * These three aliases always point at the EN ids, whatever the active language; use id(role)
     * to get the language-aware font.
     */
    public static final ResourceLocation TITLE = EN_TITLE;

    public static final ResourceLocation REGULAR = EN_BODY;

    public static final ResourceLocation BOLD = EN_BOLD;

    public static final String ASSET_FONTS_PATH = "assets/slib/fonts";
    public static final String ASSET_FONTS_EN_PATH = "assets/slib/fonts/en";
    public static final String ASSET_FONTS_RU_PATH = "assets/slib/fonts/ru";
    public static final String ASSET_FONT_PATH = "assets/slib/font";

    /**
     * Flags noteOnce sets to true after logging its message; nothing resets them.
     */
    private static volatile boolean loggedModernUi;
    private static volatile boolean loggedPack;

    /**
     * The seven roles map onto three fonts in id and three heights in lineHeight; BUTTON shares
     * TITLE's font and height.
     */
    public enum Role {
        REGULAR,
        BOLD,
        TITLE,
        BODY,
        LABEL,
        BUTTON,
        MUTED
    }

    public enum Pack {
        EN,
        RU
    }

    private Fonts() {
    }

    /**
     * Re-evaluated on each call, so it follows a language change without any caching.
     */
    public static Pack activePack() {
        return isRussian() ? Pack.RU : Pack.EN;
    }

    /**
     * Returns false when the client, its options or the code string is missing or empty, so EN is
     * the fallback. The check lowercases with Locale.ROOT and tests only the prefix, so both
     * "ru_ru" and "RU_RU" select RU.
     */
    public static boolean isRussian() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91066_ == null) {
            return false;
        }
        String code = mc.f_91066_.f_92075_;
        if (code == null || code.isEmpty()) {
            return false;
        }
        return code.toLowerCase(Locale.ROOT).startsWith("ru");
    }

    /**
     * A null role is treated as body text. For example, BUTTON under a code of "ru_ru" resolves to
     * RU_TITLE.
     */
    public static ResourceLocation id(Role role) {
        boolean ru = isRussian();
        if (role == null) {
            return ru ? RU_BODY : EN_BODY;
        }
        return switch (role) {
            case TITLE, BUTTON -> ru ? RU_TITLE : EN_TITLE;
            case BOLD -> ru ? RU_BOLD : EN_BOLD;
            case REGULAR, BODY, LABEL, MUTED -> ru ? RU_BODY : EN_BODY;
        };
    }

    public static Style chatStyle(Role role) {
        return Style.f_131099_.m_131150_(id(role));
    }

    /**
     * Null text becomes an empty string, so callers always get a styled component.
     */
    public static MutableComponent literal(String text, Role role) {
        String s = text == null ? "" : text;
        return Component.m_237113_(s).m_130948_(chatStyle(role));
    }

    /**
     * Same result as force; kept as a second entry point.
     */
    public static Component apply(Component source, Role role) {
        return force(source, role);
    }

    // Rebuilds the component tree with the role's font, leaving foreign fonts untouched.
    public static Component force(Component source, Role role) {
        // A null source still yields an empty component carrying the role's style, so callers can
        // append to it.
        if (source == null) {
            return Component.m_237119_().m_130948_(chatStyle(role));
        }
        ResourceLocation fontId = id(role);
        Style style = source.m_7383_();
        ResourceLocation existing = style.m_131192_();
        MutableComponent root;
        // A protected font keeps the node's whole style. Otherwise the style is reused with
        // id(role) passed in for the font.
        if (isProtectedFont(existing)) {
            root = source.m_6879_().m_130948_(style);
        } else {
            root = source.m_6879_().m_130948_(style.m_131150_(fontId));
        }
        // Each sibling is decided on its own, so a protected child inside a slib-styled parent
        // keeps its font. Recursion depth equals the nesting depth of the tree.
        for (Component sibling : source.m_7360_()) {
            root.m_7220_(force(sibling, role));
        }
        return root;
    }

    // A font is protected unless it is one of ours or the vanilla default.
    public static boolean isProtectedFont(ResourceLocation font) {
        // An unset font is not protected, so plain unstyled text gets the role font.
        if (font == null) {
            return false;
        }
        if ("slib".equals(font.m_135827_())) {
            return false;
        }
        if ("minecraft".equals(font.m_135827_()) && "default".equals(font.m_135815_())) {
            return false;
        }
        return true;
    }

    /**
     * Walks the tree depth-first and stops at the first node whose own font is protected.
     */
    public static boolean containsProtectedFont(Component message) {
        if (message == null) {
            return false;
        }
        if (isProtectedFont(message.m_7383_().m_131192_())) {
            return true;
        }
        for (Component sibling : message.m_7360_()) {
            if (containsProtectedFont(sibling)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when there is no client instance; width and draw treat that as nothing to measure or
     * draw.
     */
    public static Font engine() {
        Minecraft mc = Minecraft.m_91087_();
        return mc == null ? null : mc.f_91062_;
    }

    public static int lineHeight() {
        return lineHeight(Role.BODY);
    }

    /**
     * These heights are fixed per role, not read from the font. A null role falls back to BODY,
     * which is 13.
     */
    public static int lineHeight(Role role) {
        Role r = role == null ? Role.BODY : role;
        return switch (r) {
            case TITLE, BUTTON -> 16;
            case BOLD, LABEL -> 14;
            case REGULAR, BODY, MUTED -> 13;
        };
    }

    /**
     * Measures the role-styled component, so the width reflects the role's font rather than the
     * default one.
     */
    public static int width(String text, Role role) {
        Font f = engine();
        if (f == null) {
            return 0;
        }
        return f.m_92852_(literal(text, role));
    }

    public static int width(Component text, Role role) {
        Font f = engine();
        if (f == null) {
            return 0;
        }
        return f.m_92852_(force(text, role));
    }

    public static void draw(GuiGraphics gfx, String text, int x, int y, int color, Role role) {
        draw(gfx, text, x, y, color, role, false);
    }

    /**
     * Does nothing when either the graphics context or the font engine is missing. The literal
     * also passes through force, so string and component text get the same font handling.
     */
    public static void draw(GuiGraphics gfx, String text, int x, int y, int color, Role role, boolean shadow) {
        if (gfx == null) {
            return;
        }
        Font f = engine();
        if (f == null) {
            return;
        }
        noteOnce();
        gfx.m_280614_(f, force(literal(text, role), role), x, y, color, shadow);
    }

    public static void draw(GuiGraphics gfx, Component text, int x, int y, int color, Role role) {
        draw(gfx, text, x, y, color, role, false);
    }

    public static void draw(GuiGraphics gfx, Component text, int x, int y, int color, Role role, boolean shadow) {
        if (gfx == null) {
            return;
        }
        Font f = engine();
        if (f == null) {
            return;
        }
        noteOnce();
        gfx.m_280614_(f, force(text, role), x, y, color, shadow);
    }

    /**
     * Halving uses integer division, so an odd width leans left. For example, centerX 100 and
     * width 51 give x = 100 - 25 = 75.
     */
    public static void drawCentered(GuiGraphics gfx, String text, int centerX, int y, int color, Role role) {
        int w = width(text, role);
        draw(gfx, text, centerX - w / 2, y, color, role, false);
    }

    public static void drawCentered(GuiGraphics gfx, Component text, int centerX, int y, int color, Role role) {
        int w = width(text, role);
        draw(gfx, text, centerX - w / 2, y, color, role, false);
    }

    /**
     * Any failure while querying the mod list, such as it not being ready yet, is reported as not
     * loaded.
     */
    public static boolean isModernUiLoaded() {
        try {
            return ModList.get().isLoaded("modernui");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Builds a fixed description string for the log; it does not inspect the loaded font files.
     */
    public static String describeActiveTypefaces() {
        if (isRussian()) {
            return "pack=RU title=Manrope-SemiBold@15 body=NotoSans-Regular@13"
                    + (isModernUiLoaded() ? " +ModernUI" : "");
        }
        return "pack=EN title=PlusJakartaSans-SemiBold@15 body=InstrumentSans-SemiBold@13"
                + (isModernUiLoaded() ? " +ModernUI" : "");
    }

    /**
     * Runs on every draw call. The pack line is logged on the first draw, and the ModernUI line on
     * the first draw where that mod is loaded.
     */
    private static void noteOnce() {
        if (!loggedPack) {
            loggedPack = true;
            Entry.logger().info("Slib fonts active: {}", describeActiveTypefaces());
        }
        if (!loggedModernUi && isModernUiLoaded()) {
            loggedModernUi = true;
            Entry.logger().info("Slib fonts: ModernUI present \u2014 UI text uses Style.withFont(slib:en_*|ru_*) FontSets");
        }
    }
}
