// Stand-in for the host's net.minecraft.client.renderer.block.BlockModelShaper, not the real class: only what slib calls.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.state.BlockState;

/** Gives each block state its own cell of a 16x16 block atlas, in the order they are first asked for. */
public class BlockModelShaper {
    private final Map<BlockState, TextureAtlasSprite> sprites = new HashMap<>();

    /** getParticleIcon */
    public synchronized TextureAtlasSprite m_110882_(BlockState state) {
        return sprites.computeIfAbsent(state, s -> {
            int cell = sprites.size() % 256;
            float u = (cell % 16) / 16f;
            float v = (cell / 16) / 16f;
            return new TextureAtlasSprite(u, u + 1 / 16f, v, v + 1 / 16f);
        });
    }
}
