// Stand-in for the host's net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent, not the real class: only what slib calls.
package net.minecraftforge.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends net.minecraftforge.eventbus.api.Event {
}
