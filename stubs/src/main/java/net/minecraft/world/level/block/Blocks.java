// Stand-in for the host's net.minecraft.world.level.block.Blocks, not the real class: only what slib calls.
package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;

public class Blocks {
    /** AIR */
    public static final Block f_50016_ = new Block("minecraft:air", false, BlockTags.f_278394_);
    /** GRASS_BLOCK */
    public static final Block f_50440_ = new Block("minecraft:grass_block", true, BlockTags.f_144274_);
    /** DIRT */
    public static final Block f_50493_ = new Block("minecraft:dirt", true, BlockTags.f_144274_);
    /** PODZOL */
    public static final Block f_50599_ = new Block("minecraft:podzol", true, BlockTags.f_144274_);
    /** MOSS_BLOCK */
    public static final Block f_152544_ = new Block("minecraft:moss_block", true, BlockTags.f_144274_);
    /** OAK_LOG */
    public static final Block f_49999_ = new Block("minecraft:oak_log", true);
    /** OAK_LEAVES: leaves block motion. */
    public static final Block f_50050_ = new Block("minecraft:oak_leaves", true, BlockTags.f_13035_);
    /** GRASS (the short one) */
    public static final Block f_50034_ = new TallGrassBlock("minecraft:grass", BlockTags.f_278394_);
    /** FERN */
    public static final Block f_50035_ = new TallGrassBlock("minecraft:fern", BlockTags.f_278394_);
    /** TALL_GRASS (two blocks high) */
    public static final Block f_50359_ = new DoublePlantBlock("minecraft:tall_grass", BlockTags.f_278394_);
    /** LARGE_FERN (two blocks high) */
    public static final Block f_50360_ = new DoublePlantBlock("minecraft:large_fern", BlockTags.f_278394_);
}
