// Stand-in for the host's net.minecraft.world.level.block.state.BlockState, not the real class: only what slib calls.
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** A block's one state (the stand-in's blocks have no properties). */
public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    /** getBlock */
    public Block m_60734_() {
        return block;
    }

    /** is(Block) */
    public boolean m_60713_(Block b) {
        return block == b;
    }

    /** is(TagKey) */
    public boolean m_204336_(TagKey<Block> tag) {
        return block.hasTag(tag);
    }

    /** isAir */
    public boolean m_60795_() {
        return block == Blocks.f_50016_;
    }

    public boolean blocksMotion() {
        return block.blocksMotion();
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
