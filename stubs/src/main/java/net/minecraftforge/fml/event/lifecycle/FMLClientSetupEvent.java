// Stand-in for the host's net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent, not the real class: only what slib calls.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends net.minecraftforge.eventbus.api.Event {
    /** The host posts this on its main thread, so the work runs now. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
