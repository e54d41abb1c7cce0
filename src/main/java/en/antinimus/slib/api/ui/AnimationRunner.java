package en.antinimus.slib.api.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds active {@link Animation} instances and advances them by wall-clock
 * delta per {@link #tick()}. Components register animations and read
 * {@link #valueOr(String, double)} — no thread-local state, no component-level tick
 * calls.
 *
 * <p>Each animation's latest value is kept in a separate cache. Once an
 * animation completes, {@link #tick()} drops it from the active set but keeps
 * its final value, so callers can keep reading {@link #valueOr(String, double)}
 * until {@link #forget(String)} or {@link #clear()} is called.</p>
 *
 * <p>Thread-safe via {@link ConcurrentHashMap}; the tick itself iterates and
 * removes completed animations, so a tick on one thread is safe against
 * register/cancel on another.</p>
 *
 * <p>Clock policy: the first {@link #tick()} after startup (or after {@link #clear()})
 * uses a delta of zero so the first interpolation frame is well-defined.
 * Delta is capped to 100 ms to avoid runaway jumps after a pause.</p>
 */
public final class AnimationRunner {

    private AnimationRunner() {}

    private static final Map<String, Animation> ACTIVE = new ConcurrentHashMap<>();

    private static final Map<String, Double> LAST = new ConcurrentHashMap<>();
    /**
     * Clock baseline and last computed delta. Volatile so UI render code can read
     * lastDeltaMs() without acquiring a lock.
     */
    private static volatile long lastTickNanos = 0L;
    private static volatile long lastDeltaMs = 0L;

    /** last delta passed to animations on the most recent {@link #tick()}. */
    public static long lastDeltaMs() { return lastDeltaMs; }

    /**
     * Register an animation under {@code id}. If an animation with the same
     * id was already registered, it is replaced (the old one is discarded).
     * Most callers will: {@code AnimationRunner.register(id, Animation.of(from, to, ms, easing))}.
     */
    public static void register(String id, Animation anim) {
        if (id == null || anim == null) return;
        ACTIVE.put(id, anim);
        // Seeds the cache at registration, so valueOr has a value even if the animation is
        // cancelled before any tick.
        LAST.put(id, anim.value());
    }

    /** Look up the current animation for an id, or null if none registered. */
    public static Animation get(String id) {
        return id == null ? null : ACTIVE.get(id);
    }

    /**
     * Cancel the animation for {@code id}. After cancellation, reads from
     * {@link #valueOr(String,double)} return the last value that was set
     * (or the configured fallback if never set).
     */
    public static void cancel(String id) {
        if (id == null) return;
        Animation a = ACTIVE.remove(id);
        if (a != null) {
            // Records the value at the moment of cancellation. Later ticks never touch this id
            // again.
            LAST.put(id, a.value());
        }
    }

    /**
     * Forget an id entirely — removes both the active animation and its last
     * value.
     */
    public static void forget(String id) {
        if (id == null) return;
        ACTIVE.remove(id);
        LAST.remove(id);
    }

    /** True if an animation is registered for this id and not yet finished. */
    public static boolean isActive(String id) {
        Animation a = id == null ? null : ACTIVE.get(id);
        return a != null && !a.isFinished();
    }

    /**
     * Returns the animation's current value if registered; otherwise returns
     * the last recorded value for the id (or {@code fallback} if never set).
     */
    public static double valueOr(String id, double fallback) {
        if (id == null) return fallback;
        Animation a = ACTIVE.get(id);
        // A live animation wins over the cached value.
        if (a != null) return a.value();
        Double last = LAST.get(id);
        if (last != null) return last;
        return fallback;
    }

    /** True if either an active animation or a previously-set value exists. */
    public static boolean has(String id) {
        return id != null && (ACTIVE.containsKey(id) || LAST.containsKey(id));
    }

    /** Number of animations currently in the active set. Diagnostic. */
    public static int activeCount() { return ACTIVE.size(); }

    /** Drop all active animations and cached values, and reset the clock baseline. */
    public static void clear() {
        ACTIVE.clear();
        LAST.clear();
        // Resets only the baseline; lastDeltaMs keeps the last value until the next tick.
        lastTickNanos = 0L;
    }

    /**
     * Advance all active animations by the wall-clock time since the last
     * call. The first call only records the clock baseline and advances
     * animations by zero.
     */
    public static void tick() {
        long now = System.nanoTime();
        long deltaMs;
        // Zero means no baseline yet. This is the state at startup and after clear(), and it
        // yields a zero delta for that tick.
        if (lastTickNanos == 0L) {
            deltaMs = 0L;
        } else {
            // Whole milliseconds only: 16_700_000 ns gives 16 ms. The 0.7 ms remainder stays behind
            // the baseline, so it counts toward the next tick.
            deltaMs = (now - lastTickNanos) / 1_000_000L;
        }
        lastTickNanos = lastTickNanos == 0L ? now : now - (now - lastTickNanos) % 1_000_000L;
        // Keeps every delta in 0..100 ms. After a 250 ms stall, animations advance only 100 ms.
        if (deltaMs < 0L) deltaMs = 0L;
        if (deltaMs > 100L) deltaMs = 100L;
        lastDeltaMs = deltaMs;

        // Returns only after the baseline and lastDeltaMs are updated, so idle frames still move
        // the clock forward.
        if (ACTIVE.isEmpty()) return;
        for (Map.Entry<String, Animation> e : ACTIVE.entrySet()) {
            Animation anim = e.getValue();
            try {
                boolean done = anim.tick(deltaMs);
                // Cached on every tick so the value remains readable after the animation leaves
                // ACTIVE. replace() never brings back an id that forget() or clear() dropped.
                LAST.replace(e.getKey(), anim.value());
                if (done) {
                    // Leave the final value in LAST; drop the object so the
                    // per-frame overhead disappears for finished animations.
                    ACTIVE.remove(e.getKey(), anim);
                }
            } catch (Throwable t) {
                // A failing animation must not break the tick loop.
                LAST.replace(e.getKey(), anim.value());
                // The two-argument remove drops the entry only if the id still maps to this same
                // object. An animation re-registered under the id from another thread during the
                // loop is kept.
                ACTIVE.remove(e.getKey(), anim);
            }
        }
    }
}
