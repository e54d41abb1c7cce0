// Stand-in for the host's net.minecraftforge.forgespi.language.IModInfo, not the real class: only what slib calls.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    /** The version text (the host's own type answers it from toString()). */
    String getVersion();
}
