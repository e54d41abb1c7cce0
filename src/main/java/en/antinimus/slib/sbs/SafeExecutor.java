package en.antinimus.slib.sbs;

import java.util.function.Supplier;

/**
 * Public executor surface of SBS: runs a side effect or evaluates a value while
 * catching anything it throws and reporting it to {@link Failover}.
 *
 * <p>The label argument is the module identifier — a stable string of your
 * choice that the registry keys on. Enough crashes from the same label inside the
 * sliding window trigger isolation. Isolation state is not persisted and lasts one JVM.
 */
public final class SafeExecutor {

    private final Failover failover;

    public SafeExecutor(Failover failover) {
        this.failover = failover;
    }

    /** Runs {@code action} on the calling thread, swallowing any Throwable. */
    public void runSafely(String module, Runnable action) {
        // A bad label throws to the caller; only exceptions from the action itself are caught.
        if (module == null || module.isEmpty()) {
            throw new IllegalArgumentException("module label must not be empty");
        }
        if (action == null) {
            return;
        }
        // A skipped module is neither run nor reported, so skipping cannot extend its cooldown.
        if (this.failover.shouldSkip(module)) {
            return;
        }
        try {
            // A clean run here never calls clearModuleOnSuccess, so these modules leave cooldown
            // only through the per-tick sweep.
            action.run();
        } catch (Throwable t) {
            this.failover.handleCrash(module, t);
        }
    }

    /**
     * Evaluates {@code supplier} on the calling thread and returns {@code fallback}
     * if anything throws. A {@code null} supplier or a label currently skipped
     * returns the fallback without invoking the body.
     */
    public <T> T getSafely(String module, Supplier<T> supplier, T fallback) {
        if (module == null || module.isEmpty()) {
            throw new IllegalArgumentException("module label must not be empty");
        }
        if (supplier == null) {
            return fallback;
        }
        if (this.failover.shouldSkip(module)) {
            return fallback;
        }
        try {
            T value = supplier.get();
            // Inside the try: if clearing state throws, that is reported as a crash of this module
            // and the fallback is returned.
            this.failover.clearModuleOnSuccess(module);
            return value;
        } catch (Throwable t) {
            this.failover.handleCrash(module, t);
            return fallback;
        }
    }

    /** Convenience variant with {@code null} as fallback. */
    public <T> T callSafely(String module, Supplier<T> supplier) {
        // A null result cannot be told apart from the fallback here.
        return this.getSafely(module, supplier, null);
    }
}
