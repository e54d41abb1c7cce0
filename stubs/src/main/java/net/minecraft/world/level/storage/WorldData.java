// Stand-in for the host's net.minecraft.world.level.storage.WorldData, not the real class: only what slib calls.
package net.minecraft.world.level.storage;

public interface WorldData {
    /** getLevelName */
    String m_5462_();
}
