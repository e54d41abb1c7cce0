// Stand-in for the host's net.minecraft.tags.TagKey, not the real class: only what slib calls.
package net.minecraft.tags;

public final class TagKey<T> {
    private final String name;

    TagKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "TagKey[" + name + "]";
    }
}
