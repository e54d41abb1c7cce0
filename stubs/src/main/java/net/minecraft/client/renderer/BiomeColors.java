// Stand-in for the host's net.minecraft.client.renderer.BiomeColors, not the real class: only what slib calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** The stand-in's levels have one biome colour setting each (Level.setBiomeColors). */
public class BiomeColors {
    /** getAverageGrassColor (RGB) */
    public static int m_108793_(Level level, BlockPos pos) {
        return level.grassColor();
    }

    /** getAverageFoliageColor (RGB) */
    public static int m_108804_(Level level, BlockPos pos) {
        return level.foliageColor();
    }
}
