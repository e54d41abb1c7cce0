// Stand-in for the host's net.minecraft.network.chat.Component, not the real class: only what slib calls.
package net.minecraft.network.chat;

import java.util.List;

/** A text tree: a node's own text and style, then its siblings in order. */
public interface Component {
    /** literal. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** empty. */
    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }

    /** getStyle. */
    Style m_7383_();

    /** getSiblings. */
    List<Component> m_7360_();

    /** plainCopy: this node's own text only, with the empty style and no siblings. */
    MutableComponent m_6879_();

    /** The whole tree's text: own text, then each sibling's. */
    String getString();
}
