package en.antinimus.slib.api.ux;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Opt-in event bus. Arbitrary Java classes can be posted and listened to via this bus.
 *
 * <pre>
 *   bus.on(ClickedOutside.class, event -&gt; { ... });
 *   bus.emit(new ClickedOutside(10, -1));
 * </pre>
 *
 * Dispatch is by exact event class, then walks up the super-class chain and any implemented
 * interfaces so handlers can subscribe on a parent or a marker contract.
 *
 * <h2>Subscriptions</h2>
 * {@link #on} returns a {@link Subscription} handle. Call {@link Subscription#cancel()} to
 * remove the handler exactly once. {@link #off} removes a handler without a handle — pick
 * whichever matches the call site.
 */
public final class EventBus {

    private final Map<Class<?>, CopyOnWriteArrayList<Consumer<?>>> handlers = new HashMap<>();

    /**
     * Subscribes {@code handler} to events of the given type. Through type-walking at post time, it
     * also receives events whose class is a subclass or implementation of that type. Returns a
     * {@link Subscription} the caller can {@link Subscription#cancel() cancel} later.
     */
    public <T> Subscription on(Class<T> eventType, Consumer<T> handler) {
        // Nothing is registered; the caller gets NONE.
        if (eventType == null || handler == null) return Subscription.NONE;
        // Registering the same handler twice makes it fire twice per event; off and cancel each
        // remove one registration.
        var list = handlers.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>());
        list.add(handler);
        return new Subscription(this, eventType, handler);
    }

    /**
     * Posts {@code event} to every matching handler. Exception-safe per listener. Dispatch order is
     * deterministic: the concrete event class first, then every superclass walking up to {@link Object},
     * then interfaces breadth-first in declaration order, de-duplicated.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public <T> void emit(T event) {
        if (event == null) return;
        // Walk the concrete class and each superclass up to Object, queueing their interfaces.
        // De-duplicate via a HashSet so a diamond can't double-fire.
        HashSet<Class<?>> visited = new HashSet<>();
        ArrayDeque<Class<?>> queue = new ArrayDeque<>();
        for (Class<?> t = event.getClass(); t != null; t = t.getSuperclass()) {
            if (visited.add(t)) {
                dispatch(t, event);
                for (Class<?> i : t.getInterfaces()) queue.add(i);
            }
        }
        // Drain the interface queue. Adding a child interface's own super-interfaces keeps the queue growing.
        while (!queue.isEmpty()) {
            Class<?> t = queue.poll();
            // visited holds both classes and interfaces, so an interface reachable through several
            // paths is dispatched only once.
            if (!visited.add(t)) continue;
            dispatch(t, event);
            for (Class<?> i : t.getInterfaces()) queue.add(i);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private <T> void dispatch(Class<?> type, T event) {
        var list = handlers.get(type);
        if (list == null) return;
        // CopyOnWriteArrayList iterates a snapshot, so handlers added or removed during dispatch
        // do not affect the current event.
        for (Consumer<?> c : list) {
            try {
                ((Consumer) c).accept(event);
            } catch (Throwable t) {
                System.err.println("[Slib EventBus] handler threw: " + t);
            }
        }
    }

    /**
     * Removes one registration of {@code handler} for {@code eventType}. Drops the type's entry
     * once its handler list becomes empty.
     */
    public <T> void off(Class<T> eventType, Consumer<T> handler) {
        if (eventType == null || handler == null) return;
        offRaw(eventType, handler);
    }

    @SuppressWarnings("unchecked")
    void offRaw(Class eventType, Consumer handler) {
        var list = handlers.get(eventType);
        if (list == null) return;
        list.remove(handler);
        // The two-argument remove drops the entry only while it still maps to this list.
        if (list.isEmpty()) handlers.remove(eventType, list);
    }

    /** Drops every registered handler for every event type. */
    public void clear() {
        handlers.clear();
    }

    /** Drops every registered handler for {@code eventType}. */
    public <T> void clear(Class<T> eventType) {
        if (eventType == null) return;
        handlers.remove(eventType);
    }

    /**
     * Removable handle returned by {@link #on}. Cancelling unsubscribes the exact handler that
     * created the subscription — no need to round-trip through {@link EventBus#off}.
     */
    public static final class Subscription {

        /** No-op subscription returned when the bus refuses to register (null type or null handler). */
        public static final Subscription NONE = new Subscription(null, null, null);

        private final EventBus bus;
        private final Class<?> type;
        private final Consumer<?> handler;
        private boolean cancelled;

        Subscription(EventBus bus, Class<?> type, Consumer<?> handler) {
            this.bus = bus;
            this.type = type;
            this.handler = handler;
        }

        /**
         * Unsubscribes the handler this Subscription tracks. Returns {@code true} on the first call
         * and {@code false} on every subsequent call (idempotent).
         */
        public boolean cancel() {
            // NONE has no bus, so cancelling it always returns false.
            if (bus == null || cancelled) return false;
            bus.offRaw(type, handler);
            cancelled = true;
            return true;
        }

        /** Returns {@code true} once {@link #cancel()} has been called successfully. */
        public boolean isCancelled() { return cancelled; }
    }
}
