// Stand-in for the host's net.minecraft.tags.BlockTags, not the real class: only what slib calls.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

/** Which blocks carry a tag is fixed per block in Blocks. */
public class BlockTags {
    /** LEAVES */
    public static final TagKey<Block> f_13035_ = new TagKey<>("minecraft:leaves");
    /** FLOWERS */
    public static final TagKey<Block> f_13041_ = new TagKey<>("minecraft:flowers");
    /** DIRT: grass block, dirt, podzol, moss block ... */
    public static final TagKey<Block> f_144274_ = new TagKey<>("minecraft:dirt");
    /** REPLACEABLE: air and the plants a placed block may replace (grass, ferns). */
    public static final TagKey<Block> f_278394_ = new TagKey<>("minecraft:replaceable");
}
