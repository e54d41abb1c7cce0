// Stand-in for the host's net.minecraft.nbt.ListTag, not the real class: only what slib calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags of one type (the first element's). */
public class ListTag extends AbstractList<Tag> implements Tag {
    /**
     * Equality comes from AbstractList, so any equal List matches; the game's ListTag equals only
     * another ListTag.
     */
    private final List<Tag> list = new ArrayList<>();

    @Override
    public byte m_7060_() {
        return 9;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : list) {
            copy.list.add(t.m_6426_());
        }
        return copy;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        checkType(tag);
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        checkType(tag);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    private void checkType(Tag tag) {
        if (!list.isEmpty() && list.get(0).m_7060_() != tag.m_7060_()) {
            throw new UnsupportedOperationException("tag of type " + tag.m_7060_() + " in a list of type " + list.get(0).m_7060_());
        }
    }
}
