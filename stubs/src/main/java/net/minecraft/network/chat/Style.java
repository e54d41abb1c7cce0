// Stand-in for the host's net.minecraft.network.chat.Style, not the real class: only what slib calls.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** Immutable; only the font id is kept. */
public class Style {
    /** EMPTY: no font set. */
    public static final Style f_131099_ = new Style(null);

    private final ResourceLocation font;

    private Style(ResourceLocation font) {
        this.font = font;
    }

    /** withFont. */
    public Style m_131150_(ResourceLocation font) {
        return new Style(font);
    }

    /** getFont: null when none is set (the game's default font). */
    public ResourceLocation m_131192_() {
        return font;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.font, font);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(font);
    }
}
