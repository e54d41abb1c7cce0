package en.antinimus.slib.sbs;

/** Where a module stands in {@link IsolationRegistry}. */
public enum ModuleState {
    /** Runs normally. */
    ENABLED,
    /** Failed recently; skipped until its cooldown ends. */
    COOLDOWN,
    /** Failed too often inside the sliding window; skipped until reset. */
    ISOLATED
}
