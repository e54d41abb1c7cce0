// Stand-in for the host's net.minecraft.nbt.Tag, not the real class: only what slib calls.
package net.minecraft.nbt;

public interface Tag {
    /** The type id as in the game's format: 4 long, 7 byte array, 8 string, 9 list, 10 compound, 11 int array, 12 long array. */
    byte m_7060_();

    /** A deep copy. */
    Tag m_6426_();
}
