// Stand-in for the host's net.minecraft.world.level.block.Block, not the real class: only what slib calls.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String id;
    private final boolean blocksMotion;
    private final Set<TagKey<Block>> tags;
    private final BlockState defaultState;

    /** Host side: a block with its id, whether it blocks motion (solid) and its tags. */
    @SafeVarargs
    public Block(String id, boolean blocksMotion, TagKey<Block>... tags) {
        this.id = id;
        this.blocksMotion = blocksMotion;
        this.tags = Set.of(tags);
        this.defaultState = new BlockState(this);
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    public boolean blocksMotion() {
        return blocksMotion;
    }

    public boolean hasTag(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
