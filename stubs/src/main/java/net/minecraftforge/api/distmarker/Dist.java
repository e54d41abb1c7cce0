// Stand-in for the host's net.minecraftforge.api.distmarker.Dist, not the real class: only what slib calls.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
