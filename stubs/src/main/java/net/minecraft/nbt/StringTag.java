// Stand-in for the host's net.minecraft.nbt.StringTag, not the real class: only what slib calls.
package net.minecraft.nbt;

import java.util.Objects;

/**
 * Without toString it prints Object's default; the game's StringTag prints the quoted string.
 */
public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    /** valueOf. */
    public static StringTag m_129297_(String data) {
        return new StringTag(Objects.requireNonNull(data));
    }

    /** getAsString. */
    public String m_7916_() {
        return data;
    }

    @Override
    public byte m_7060_() {
        return 8;
    }

    @Override
    public StringTag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag s && s.data.equals(data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }
}
