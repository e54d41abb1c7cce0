// Stand-in for the host's net.minecraft.world.level.block.DoublePlantBlock, not the real class: only what slib calls.
package net.minecraft.world.level.block;

import net.minecraft.tags.TagKey;

public class DoublePlantBlock extends BushBlock {
    @SafeVarargs
    public DoublePlantBlock(String id, TagKey<Block>... tags) {
        super(id, tags);
    }
}
