// Stand-in for the host's net.minecraftforge.event.server.ServerStoppingEvent, not the real class: only what slib calls.
package net.minecraftforge.event.server;

public class ServerStoppingEvent extends net.minecraftforge.eventbus.api.Event {
}
