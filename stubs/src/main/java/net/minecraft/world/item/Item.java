// Stand-in for the host's net.minecraft.world.item.Item, not the real class: only what slib calls.
package net.minecraft.world.item;

import java.util.concurrent.atomic.AtomicInteger;

public class Item {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final String name;
    private final int id = NEXT_ID.getAndIncrement();

    /** Host side: an item with its registry name; ids are handed out in creation order. */
    public Item(String name) {
        this.name = name;
    }

    /** getId: the item's numeric registry id. */
    public static int m_41393_(Item item) {
        return item == null ? 0 : item.id;
    }

    @Override
    public String toString() {
        return name;
    }
}
