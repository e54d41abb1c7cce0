// Stand-in for the host's net.minecraftforge.network.NetworkDirection, not the real class: only what slib calls.
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT
}
