// Stand-in for the host's net.minecraft.client.gui.Font, not the real class: only what slib calls.
package net.minecraft.client.gui;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Every character is 6 px wide unless the host gives its font another width; a line is 9 px high. */
public class Font {
    private static final int CHAR_WIDTH = 6;

    private final Map<ResourceLocation, Integer> charWidths = new HashMap<>();

    /** Host-side: the characters of this font id are {@code width} px wide. */
    public void setCharWidth(ResourceLocation font, int width) {
        charWidths.put(font, width);
    }

    /** lineHeight */
    public final int f_92710_ = 9;

    /** width(FormattedText): each node's own text in its font (else its parent's), siblings included. */
    public int m_92852_(Component text) {
        return text == null ? 0 : width(text, null);
    }

    private int width(Component node, ResourceLocation inherited) {
        ResourceLocation font = node.m_7383_().m_131192_() != null ? node.m_7383_().m_131192_() : inherited;
        String own = node.m_6879_().getString();
        int w = own.codePointCount(0, own.length()) * charWidths.getOrDefault(font, CHAR_WIDTH);
        for (Component sibling : node.m_7360_()) {
            w += width(sibling, font);
        }
        return w;
    }
}
