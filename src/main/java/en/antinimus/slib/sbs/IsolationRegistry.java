package en.antinimus.slib.sbs;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-module isolation state machine. Thread-safe with simple per-method
 * {@code synchronized} guards.
 *
 * <p>State transitions:
 * <ol>
 *   <li>{@link ModuleState#ENABLED} on first observation.</li>
 *   <li>{@code registerFailure} sets {@link ModuleState#COOLDOWN} and records the
 *       failure in the module's sliding window.</li>
 *   <li>Once the number of failures inside the sliding window reaches the
 *       isolation threshold the module becomes {@link ModuleState#ISOLATED} and
 *       stays so until it is reset.</li>
 *   <li>{@code clearFailureState} / {@code clearExpired} move an expired cooldown
 *       back to ENABLED (the former is called from the executor on a clean success).</li>
 * </ol>
 *
 * <p>The cooldown window is measured in Minecraft game ticks (20 Hz fixed). The
 * caller is responsible for advancing {@code currentGameTime} via the tick hooks
 * in {@code SbsClient} / {@code SbsServer}; SBS itself does not poll a clock.
 */
public final class IsolationRegistry {

    /** Default cooldown — 100 game ticks ≈ 5 seconds at 20 Hz. */
    public static final int DEFAULT_COOLDOWN_TICKS = 100;

    /** Default isolation threshold — this many crashes within the sliding window
     *  isolate the module. */
    public static final int DEFAULT_ISOLATION_THRESHOLD = 3;

    /** Default sliding window for counting crashes (1 game minute). */
    public static final int DEFAULT_SLIDING_WINDOW_TICKS = 1200;

    /** Default ring-buffer depth for {@link CrashReport}s retained for the warning UI. */
    public static final int DEFAULT_REPORT_BUFFER_SIZE = 10;

    /** Maximum concurrently tracked module labels. LRU-evicted past this bound. */
    public static final int DEFAULT_MAX_TRACKED_MODULES = 1024;

    private final long cooldownTicks;
    private final int isolationThreshold;
    private final long slidingWindowTicks;
    private final int reportBufferSize;
    private final int maxTrackedModules;

    private final LinkedHashMap<String, Entry> entries;
    private final Deque<CrashReport> reports;

    public IsolationRegistry() {
        this(DEFAULT_COOLDOWN_TICKS,
                DEFAULT_ISOLATION_THRESHOLD,
                DEFAULT_SLIDING_WINDOW_TICKS,
                DEFAULT_REPORT_BUFFER_SIZE,
                DEFAULT_MAX_TRACKED_MODULES);
    }

    public IsolationRegistry(long cooldownTicks, int isolationThreshold,
            long slidingWindowTicks, int reportBufferSize, int maxTrackedModules) {
        this.cooldownTicks = Math.max(0L, cooldownTicks);
        this.isolationThreshold = Math.max(1, isolationThreshold);
        // The window is forced to be at least one tick longer than the cooldown, e.g. cooldown 100
        // with window 50 becomes 101.
        this.slidingWindowTicks = Math.max(cooldownTicks + 1L, slidingWindowTicks);
        this.reportBufferSize = Math.max(1, reportBufferSize);
        // At least 64 labels are always tracked, whatever the argument.
        this.maxTrackedModules = Math.max(64, maxTrackedModules);
        // accessOrder=true so the eldest entry is the least recently used one; it is
        // evicted once the map grows past maxTrackedModules.
        this.entries = new LinkedHashMap<String, Entry>(Math.min(this.maxTrackedModules, 256), 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
                // Runs after each insertion. An evicted label loses all state, ISOLATED included,
                // and reads as ENABLED on its next lookup.
                return this.size() > IsolationRegistry.this.maxTrackedModules;
            }
        };
        this.reports = new ArrayDeque<CrashReport>(this.reportBufferSize + 4);
    }

    /** Current state of {@code module}. Unknown labels report {@link ModuleState#ENABLED}. */
    public synchronized ModuleState stateOf(String module) {
        // With access order, get() reorders the map, so even reads modify it; that is why every
        // method holds the lock.
        Entry e = this.entries.get(module);
        if (e == null) {
            return ModuleState.ENABLED;
        }
        return e.state;
    }

    /**
     * Returns {@code true} when the caller should bypass this module for the
     * current tick. Fast-path: a hashmap lookup plus a state compare.
     */
    public synchronized boolean shouldSkip(String module, long currentGameTime) {
        Entry e = this.entries.get(module);
        if (e == null) {
            return false;
        }
        if (e.state == ModuleState.ISOLATED) {
            return true;
        }
        if (e.state == ModuleState.COOLDOWN && currentGameTime < e.cooldownUntil) {
            return true;
        }
        return false;
    }

    /** Records a crash and updates state + rolling reports list. */
    public synchronized void registerFailure(String module, CrashReport report) {
        // A failure always restarts the cooldown: at tick 500 with the default 100 ticks the
        // module is skipped until tick 600. An isolated module stays isolated.
        Entry e = this.entries.computeIfAbsent(module, k -> new Entry());
        if (e.state != ModuleState.ISOLATED) e.state = ModuleState.COOLDOWN;
        e.cooldownUntil = report.gameTime() + this.cooldownTicks;
        e.window.addLast(report.gameTime());
        // Defaults: failures at ticks 0, 600 and 1200 give cutoff 0; tick 0 is not below it, so
        // three remain and the module is isolated.
        long cutoff = report.gameTime() - this.slidingWindowTicks;
        while (!e.window.isEmpty() && e.window.peekFirst() < cutoff) {
            e.window.removeFirst();
        }
        // ISOLATED overrides COOLDOWN and neither clear method touches it; only resetModule,
        // resetAll or LRU eviction bring the module back.
        if (e.window.size() >= this.isolationThreshold) {
            e.state = ModuleState.ISOLATED;
        }
        this.reports.addLast(report);
        // The buffer is shared by all modules and keeps only the newest reportBufferSize reports.
        while (this.reports.size() > this.reportBufferSize) {
            this.reports.removeFirst();
        }
    }

    /**
     * Drops a module out of {@link ModuleState#COOLDOWN} back to ENABLED once a
     * subsequent successful execution confirms recovery. {@link ModuleState#ISOLATED}
     * is never cleared here.
     */
    public synchronized void clearFailureState(String module, long currentGameTime) {
        Entry e = this.entries.get(module);
        if (e == null) {
            return;
        }
        // The window is cleared too, so the failure count starts from zero after recovery.
        if (e.state == ModuleState.COOLDOWN && currentGameTime >= e.cooldownUntil) {
            e.state = ModuleState.ENABLED;
            e.window.clear();
            e.cooldownUntil = 0L;
        }
    }

    /** Sweeps expired cooldowns; called once per tick. Returns the number cleared. */
    public synchronized int clearExpired(long currentGameTime) {
        int cleared = 0;
        // Iterating the entry set does not change access order, so the per-tick sweep leaves the
        // LRU ranking intact. The window is kept, so failures keep counting toward isolation.
        for (Map.Entry<String, Entry> me : this.entries.entrySet()) {
            Entry e = me.getValue();
            if (e.state == ModuleState.COOLDOWN && currentGameTime >= e.cooldownUntil) {
                e.state = ModuleState.ENABLED;
                e.cooldownUntil = 0L;
                cleared++;
            }
        }
        return cleared;
    }

    public synchronized void resetAll() {
        // resetModule, unlike this, leaves the module's reports in the buffer.
        this.entries.clear();
        this.reports.clear();
    }

    public synchronized void resetModule(String module) {
        if (module == null) {
            return;
        }
        this.entries.remove(module);
    }

    /** Snapshot array of buffered reports for the warning UI, newest last. */
    public synchronized CrashReport[] reports() {
        // Returns a new array so the caller can iterate without holding the lock.
        return this.reports.toArray(new CrashReport[0]);
    }

    /** Last captured report or {@code null} if the buffer is empty. */
    public synchronized CrashReport latestReport() {
        return this.reports.peekLast();
    }

    public synchronized int trackedModules() {
        return this.entries.size();
    }

    /** Cap on concurrently tracked module labels (LRU-evicted past this). */
    public synchronized int maxTrackedModules() {
        return this.maxTrackedModules;
    }

    /** Public snapshot of module labels currently tracked. Order follows the LRU map
     *  (least recently used first). For diagnostics; do not call from a hot path. */
    public synchronized String[] allModules() {
        return this.entries.keySet().toArray(new String[0]);
    }

    private static final class Entry {
        ModuleState state = ModuleState.ENABLED;
        long cooldownUntil = 0L;
        /**
         * Game times of recent failures, oldest first; trimmed to the sliding window on each new
         * failure.
         */
        final Deque<Long> window = new ArrayDeque<Long>();
    }
}
