package en.antinimus.slib.api.ux;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Two-way value binding. Cross-binds two bindings so each propagates to the other.
 */
public final class Binding<T> {

    private T value;
    private final List<Consumer<T>> listeners = new ArrayList<>();
    /** One-shot listeners (e.g. from {@link #observeOnce}). Snapshotted & cleared before dispatch. */
    private final List<Consumer<T>> oneShotListeners = new ArrayList<>();
    /** Bridged peers, tracked so {@link #unbind} and {@link #clearListeners} can detach them. */
    private final List<Bridge<T>> bridges = new ArrayList<>();

    /** Re-entrancy guard — listeners that {@code set()} their own binding during dispatch are deferred,
     *  not lost, and re-fired once on the next pass (see {@link #set}). */
    private boolean firing;
    private boolean dirty;
    private T pending;
    private boolean hasPending;

    public Binding(T initial) {
        this.value = initial;
    }

    public static <T> Binding<T> of(T initial) { return new Binding<>(initial); }

    public T get() { return value; }

    /** Updates the value and notifies listeners. No-op when the value is unchanged ({@link Objects#equals}).
     *  Safe to call re-entrantly from within a listener — the change is deferred and re-fired once the
     *  current dispatch finishes, so it is neither dropped nor recursed. */
    public void set(T newValue) {
        if (firing) {
            // An equal value with nothing pending is dropped here. This is where the echo from a
            // bound peer ends, because the peer calls back with the value this binding is already
            // dispatching.
            if (Objects.equals(value, newValue) && !hasPending) return;
            // Collapse repeated re-entrant sets to a single latest pending value.
            if (hasPending && Objects.equals(pending, newValue)) return;
            // Only the latest deferred value is kept; earlier re-entrant sets from the same
            // dispatch are overwritten.
            pending = newValue;
            hasPending = true;
            return;
        }
        if (Objects.equals(value, newValue)) return;
        // The value is committed before dispatch, so get() inside a listener already returns the
        // new value.
        value = newValue;
        // Each pass fires the committed value, then adopts at most one deferred value. The loop
        // repeats only when that value differs, so sets to Y and then back to X during dispatch
        // end on X with no second pass.
        do {
            dirty = false;
            fire(value);
            if (hasPending) {
                T next = pending;
                hasPending = false;
                pending = null;
                if (!Objects.equals(value, next)) {
                    value = next;
                    dirty = true;
                }
            }
        } while (dirty);
    }

    /** Updates the value WITHOUT firing listeners. While a dispatch is in progress the value is
     *  deferred like a re-entrant {@link #set}. */
    public void setSilent(T newValue) {
        if (firing) {
            // Mid-dispatch silent set still wins over any in-progress re-entrant set.
            pending = newValue;
            hasPending = true;
            return;
        }
        // Not currently dispatching → commit directly without bouncing through fire().
        // Any prior pending re-entrant set is superseded by an explicit silent set.
        this.value = newValue;
        this.hasPending = false;
        this.pending = null;
        this.dirty = false;
    }

    /** Adds a listener; immediately fires once with the current value. */
    public Binding<T> observe(Consumer<T> listener) {
        if (listener != null) {
            try {
                // The listener runs once with the current value before it is registered. If that
                // call throws, the error is logged and the listener is still added, as fire() keeps
                // a listener that throws.
                listener.accept(value);
            } catch (Throwable t) {
                System.err.println("[Slib Binding] observe init threw: " + t);
            }
            listeners.add(listener);
        }
        return this;
    }

    /**
     * Adds a one-shot listener: it fires once on the next change and is then removed.
     * Useful for "fire on next change" without manual bookkeeping.
     */
    public Binding<T> observeOnce(Consumer<T> listener) {
        if (listener != null) {
            oneShotListeners.add(listener);
        }
        return this;
    }

    /** Adds a listener without invoking it immediately; returns this binding for chaining. */
    public Binding<T> observeSilent(Consumer<T> listener) {
        if (listener != null) listeners.add(listener);
        return this;
    }

    /**
     * Cross-binds two bindings: each {@code set} on either propagates to the other (and the other's
     * listeners fire too). Stores the bridge so {@link #unbind} can detach without dangling refs.
     * No-op when {@code other} is {@code null} or {@code this}.
     */
    @SuppressWarnings("unchecked")
    public Binding<T> bind(Binding<T> other) {
        if (other == null || other == this) return this;
        // Already bridged? skip — re-binding the same pair would just double-fan-out.
        for (Bridge<T> b : bridges) if (b.other == other) return this;

        // Bridge listeners are added without an initial call; the values are reconciled once below
        // instead.
        Consumer<T> toThis  = v -> set(v);
        Consumer<T> toOther = v -> other.set(v);

        other.observeSilent(toThis);
        this.observeSilent(toOther);
        bridges.add(new Bridge<>(other, toThis, toOther));
        other.bridges.add(new Bridge<>(this, toOther, toThis));

        // Reconcile so the two values converge on construction.
        if (!Objects.equals(value, other.value)) set(other.value);
        return this;
    }

    /**
     * Detaches the bridge in both directions. The next {@code set} on either side will not propagate.
     *
     * @return {@code true} when a bridge actually existed.
     */
    public boolean unbind(Binding<T> other) {
        if (other == null) return false;
        boolean removed = false;
        // Walks backwards so that removing by index does not skip the next entry.
        for (int i = bridges.size() - 1; i >= 0; i--) {
            Bridge<T> b = bridges.get(i);
            if (b.other == other) {
                removeListener(b.toOther);
                other.removeListener(b.toThis);
                bridges.remove(i);
                removed = true;
            }
        }
        // Clean up the mirror side so the other binding does no useless work either.
        for (int i = other.bridges.size() - 1; i >= 0; i--) {
            Bridge<T> b = other.bridges.get(i);
            if (b.other == this) other.bridges.remove(i);
        }
        return removed;
    }

    /** Removes a previously added listener. Returns {@code true} when found. */
    public boolean removeListener(Consumer<T> listener) {
        // Removes a single occurrence, checking regular listeners first. The one-shot list is
        // searched only when the listener was not found there.
        return listeners.remove(listener) || oneShotListeners.remove(listener);
    }

    /** Detaches every bridge and clears all listeners. Safe to call when nothing is attached. */
    public void clearListeners() {
        // Iterates a copy because unbind removes entries from bridges.
        for (Bridge<T> b : new ArrayList<>(bridges)) {
            unbind(b.other);
        }
        listeners.clear();
        oneShotListeners.clear();
        bridges.clear();
    }

    private void fire(T emit) {
        firing = true;
        try {
            // Listeners added or removed during dispatch take effect from the next pass.
            List<Consumer<T>> snapshot = new ArrayList<>(listeners);
            // One-shot listeners are snapshotted and cleared up front so that any listener registered
            // DURING dispatch is not also fired (and removed) in the same pass.
            List<Consumer<T>> once = new ArrayList<>(oneShotListeners);
            oneShotListeners.clear();
            for (int i = 0; i < snapshot.size(); i++) {
                Consumer<T> l = snapshot.get(i);
                if (l != null) {
                    try {
                        l.accept(emit);
                    } catch (Throwable t) {
                        System.err.println("[Slib Binding] listener threw: " + t);
                    }
                }
            }
            for (int i = 0; i < once.size(); i++) {
                Consumer<T> l = once.get(i);
                if (l != null) {
                    try {
                        l.accept(emit);
                    } catch (Throwable t) {
                        System.err.println("[Slib Binding] one-shot listener threw: " + t);
                    }
                }
            }
        } finally {
            firing = false;
        }
    }

    /** {@code true} while listeners are being dispatched. */
    public boolean isFiring() { return firing; }

    /** Internal record of a two-way bridge between two {@link Binding}s. */
    private static final class Bridge<T> {
        final Binding<T> other;
        final Consumer<T> toThis;
        final Consumer<T> toOther;

        Bridge(Binding<T> other, Consumer<T> toThis, Consumer<T> toOther) {
            this.other = other; this.toThis = toThis; this.toOther = toOther;
        }
    }
}
