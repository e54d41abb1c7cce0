// Stand-in for the host's net.minecraft.world.level.block.TallGrassBlock, not the real class: only what slib calls.
package net.minecraft.world.level.block;

import net.minecraft.tags.TagKey;

public class TallGrassBlock extends BushBlock {
    @SafeVarargs
    public TallGrassBlock(String id, TagKey<Block>... tags) {
        super(id, tags);
    }
}
