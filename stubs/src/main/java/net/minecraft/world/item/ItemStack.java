// Stand-in for the host's net.minecraft.world.item.ItemStack, not the real class: only what slib calls.
package net.minecraft.world.item;

public class ItemStack {
    private final Item item;
    private final int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** getCount */
    public int m_41613_() {
        return count;
    }

    /** isEmpty */
    public boolean m_41619_() {
        return item == null || count <= 0;
    }

    /** getItem */
    public Item m_41720_() {
        return item;
    }

    /** getDamageValue: the stand-in's stacks take no damage. */
    public int m_41773_() {
        return 0;
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
