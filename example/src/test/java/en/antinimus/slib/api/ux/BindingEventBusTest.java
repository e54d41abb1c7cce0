/*
 * Checks Binding's change notification, two-way peers and re-entrant sets, then EventBus dispatch
 * over an event's class hierarchy.
 */
package en.antinimus.slib.api.ux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Binding and EventBus as another mod's code calls them. */
class BindingEventBusTest {

    @Test
    void bindingNotifiesOnChangeAndKeepsTwoWayPeersInStep() {
        List<String> seen = new ArrayList<>();
        Binding<Integer> volume = Binding.of(5);
        // observe fires at once with the current value, giving "a5"; observeOnce waits for the
        // next change and then drops off.
        volume.observe(v -> seen.add("a" + v));
        volume.observeOnce(v -> seen.add("once" + v));
        volume.set(5); // unchanged: nothing fires
        volume.set(6);
        volume.set(7);
        assertEquals(List.of("a5", "a6", "once6", "a7"), seen);

        Binding<Integer> slider = Binding.of(1);
        slider.observe(v -> seen.add("b" + v));
        seen.clear();
        // Only volume changes, to 1, so only its listener fires.
        volume.bind(slider); // volume takes the slider's value
        assertEquals(1, volume.get());
        slider.set(3);
        volume.set(4);
        // A set notifies the changed binding's own listeners first, then the peer it pushes to.
        assertEquals(List.of("a1", "b3", "a3", "a4", "b4"), seen);
        assertTrue(volume.unbind(slider));
        slider.set(9);
        assertEquals(4, volume.get());
        // unbind removed the pair from both sides, so the reverse call finds nothing.
        assertFalse(slider.unbind(volume));
    }

    @Test
    void reentrantSetIsDeferredToOneLaterPass() {
        List<Integer> seen = new ArrayList<>();
        Binding<Integer> b = Binding.of(0);
        b.observe(v -> {
            if (v > 10) {
                // Set inside a dispatch: the later listener still sees 15, and 10 follows in one
                // more pass.
                b.set(10); // clamp from inside a listener
            }
        });
        b.observe(seen::add);
        b.set(15);
        assertEquals(10, b.get());
        assertEquals(List.of(0, 15, 10), seen);

        Binding<String> s = Binding.of("x");
        List<String> passes = new ArrayList<>();
        // observeSilent skips the immediate call, so only the set to "y" is recorded.
        s.observeSilent(v -> {
            passes.add(v);
            if (v.equals("y")) {
                s.set("z");
                s.set("y"); // back to the dispatched value: no second pass
            }
        });
        s.set("y");
        assertEquals(List.of("y"), passes);
        assertEquals("y", s.get());
    }

    interface Marker {
    }

    static class Base implements Marker {
    }

    static class Click extends Base {
    }

    @Test
    void eventsReachHandlersOfTheirClassSuperclassesAndInterfaces() {
        EventBus bus = new EventBus();
        List<String> order = new ArrayList<>();
        bus.on(Click.class, e -> {
            throw new IllegalStateException("a broken handler");
        });
        bus.on(Marker.class, e -> order.add("marker"));
        EventBus.Subscription base = bus.on(Base.class, e -> order.add("base"));
        bus.on(Click.class, e -> order.add("click"));
        bus.on(Object.class, e -> order.add("object"));
        bus.on(String.class, e -> order.add("string"));
        bus.emit(new Click());
        // The broken handler does not stop the rest. Order follows the hierarchy, not
        // registration: the class itself, then superclasses up to Object, then interfaces; the
        // String handler is never reached.
        assertEquals(List.of("click", "base", "object", "marker"), order);

        order.clear();
        assertTrue(base.cancel());
        assertFalse(base.cancel());
        bus.emit(new Base());
        assertEquals(List.of("object", "marker"), order);
        // A null type gets the shared NONE subscription instead of a registration.
        assertSame(EventBus.Subscription.NONE, bus.on(null, e -> { }));
    }
}
