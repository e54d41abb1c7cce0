// Stand-in for the host's net.minecraft.client.gui.Font, not the real class: only what slib calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Every character is 6 px wide; a line is 9 px high. */
public class Font {
    public static final int CHAR_WIDTH = 6;

    /** lineHeight */
    public final int f_92710_ = 9;

    /** width(String) */
    public int m_92895_(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** width(FormattedText): the component's whole text, siblings included. */
    public int m_92852_(Component text) {
        return text == null ? 0 : m_92895_(text.getString());
    }
}
