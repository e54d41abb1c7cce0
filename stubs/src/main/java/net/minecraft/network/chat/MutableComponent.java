// Stand-in for the host's net.minecraft.network.chat.MutableComponent, not the real class: only what slib calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Equality is identity here; the game's compares text, style and siblings.
 */
public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String text) {
        this.text = Objects.requireNonNull(text);
    }

    /** setStyle. */
    public MutableComponent m_130948_(Style style) {
        this.style = style;
        return this;
    }

    /** append. */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public List<Component> m_7360_() {
        return siblings;
    }

    @Override
    public MutableComponent m_6879_() {
        return new MutableComponent(text);
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) {
            sb.append(c.getString());
        }
        return sb.toString();
    }

    /**
     * Only the text; the game's shows structure and style.
     */
    @Override
    public String toString() {
        return getString();
    }
}
