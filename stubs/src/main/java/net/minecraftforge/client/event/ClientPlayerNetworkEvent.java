// Stand-in for the host's net.minecraftforge.client.event.ClientPlayerNetworkEvent, not the real class: only what slib calls.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
