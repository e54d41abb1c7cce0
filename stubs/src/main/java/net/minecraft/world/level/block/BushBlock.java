// Stand-in for the host's net.minecraft.world.level.block.BushBlock, not the real class: only what slib calls.
package net.minecraft.world.level.block;

import net.minecraft.tags.TagKey;

public class BushBlock extends Block {
    /** Plants never block motion. */
    @SafeVarargs
    public BushBlock(String id, TagKey<Block>... tags) {
        super(id, false, tags);
    }
}
