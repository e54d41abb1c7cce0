// Stand-in for the host's net.minecraftforge.fml.ModContainer, not the real class: only what slib calls.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;

    public ModContainer(String version) {
        this.info = () -> version;
    }

    public IModInfo getModInfo() {
        return info;
    }
}
