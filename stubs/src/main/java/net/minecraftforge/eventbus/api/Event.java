// Stand-in for the host's net.minecraftforge.eventbus.api.Event, not the real class: only what slib calls.
package net.minecraftforge.eventbus.api;

public class Event {
}
