// Stand-in for the host's net.minecraftforge.eventbus.api.IEventBus, not the real class: only what slib calls.
package net.minecraftforge.eventbus.api;

import java.util.List;

public interface IEventBus {
    /** A Class registers its static {@link SubscribeEvent} methods, any other object its instance ones. */
    void register(Object target);

    /** Calls every handler whose parameter type is assignable from the event's class; false (nothing cancels). */
    boolean post(Event event);

    /** Host side: what was registered, in order. */
    List<Object> registeredTargets();
}
