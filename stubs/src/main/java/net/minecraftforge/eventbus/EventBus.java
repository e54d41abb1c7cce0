// Stand-in for the host's net.minecraftforge.eventbus.EventBus, not the real class: only what slib calls.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Handler(Object target, Method method) {
    }

    private final List<Object> targets = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    @Override
    public synchronized void register(Object target) {
        if (targets.contains(target)) {
            return;
        }
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        List<Handler> found = new ArrayList<>();
        for (Method m : type.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(m.getModifiers()) != isClass) {
                continue;
            }
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take one Event");
            }
            m.setAccessible(true);
            found.add(new Handler(isClass ? null : target, m));
        }
        targets.add(target);
        handlers.addAll(found);
    }

    @Override
    public boolean post(Event event) {
        List<Handler> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(handlers);
        }
        // Handlers run in registration order here, with no priority sort as in Forge.
        for (Handler h : snapshot) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                h.method().invoke(h.target(), event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                if (e.getCause() instanceof Error err) throw err;
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // Always false here, since nothing is cancelled; Forge returns whether a cancelable event
        // was cancelled.
        return false;
    }

    @Override
    public synchronized List<Object> registeredTargets() {
        return List.copyOf(targets);
    }
}
