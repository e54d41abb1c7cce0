// Stand-in for the host's net.minecraft.client.renderer.block.BlockRenderDispatcher, not the real class: only what slib calls.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper = new BlockModelShaper();

    /** getBlockModelShaper */
    public BlockModelShaper m_110907_() {
        return blockModelShaper;
    }
}
