package en.antinimus.slib.api.physics;

/** Per-frame caps on foliage work. Call {@link #resetFrame()} once at frame start. */
public final class FoliageBudget {

    public static final long DEFAULT_FRAME_BUDGET_NS = 1_200_000L;
    public static final int DEFAULT_MAX_CLUMP_UPDATES = 48;
    public static final int DEFAULT_MAX_CANOPY_UPDATES = 24;
    public static final int DEFAULT_MAX_BLADE_TICKS = 256;
    public static final int DEFAULT_MAX_LEAF_TICKS = 384;

    private long frameBudgetNs = DEFAULT_FRAME_BUDGET_NS;
    private int maxClumpUpdates = DEFAULT_MAX_CLUMP_UPDATES;
    private int maxCanopyUpdates = DEFAULT_MAX_CANOPY_UPDATES;
    private int maxBladeTicks = DEFAULT_MAX_BLADE_TICKS;
    private int maxLeafTicks = DEFAULT_MAX_LEAF_TICKS;

    private long frameStartNs;
    private int clumpUpdates;
    private int canopyUpdates;
    private int bladeTicks;
    private int leafTicks;
    /** Latched by a grass cap (clumps, blades) or the time limit: refuses the grass's work. */
    private boolean exhausted;
    /** Latched by a canopy cap (canopies, leaves) or the time limit: refuses the canopies' work. */
    private boolean canopyExhausted;

    /**
     * Must run at frame start. The exhausted flags and all counters stay in effect until the next
     * reset.
     */
    public FoliageBudget resetFrame() {
        this.frameStartNs = System.nanoTime();
        this.clumpUpdates = 0;
        this.canopyUpdates = 0;
        this.bladeTicks = 0;
        this.leafTicks = 0;
        this.exhausted = false;
        this.canopyExhausted = false;
        return this;
    }

    public FoliageBudget frameBudgetNs(long ns) {
        // Time budget floor is 100 microseconds.
        this.frameBudgetNs = Math.max(100_000L, ns);
        return this;
    }

    public FoliageBudget maxClumpUpdates(int n) {
        this.maxClumpUpdates = Math.max(1, n);
        return this;
    }

    public FoliageBudget maxCanopyUpdates(int n) {
        this.maxCanopyUpdates = Math.max(1, n);
        return this;
    }

    public FoliageBudget maxBladeTicks(int n) {
        this.maxBladeTicks = Math.max(8, n);
        return this;
    }

    public FoliageBudget maxLeafTicks(int n) {
        this.maxLeafTicks = Math.max(8, n);
        return this;
    }

    public void scaleForQuality(float quality) {
        // Quality is clamped to 0.25..1. At 0.5 the caps are 24 clumps, 12 canopies, 128 blades,
        // 192 leaves and 1.2 ms × 0.775 = 930 microseconds.
        float q = Math.max(0.25f, Math.min(1f, quality));
        this.maxClumpUpdates = Math.max(8, Math.round(DEFAULT_MAX_CLUMP_UPDATES * q));
        this.maxCanopyUpdates = Math.max(4, Math.round(DEFAULT_MAX_CANOPY_UPDATES * q));
        this.maxBladeTicks = Math.max(32, Math.round(DEFAULT_MAX_BLADE_TICKS * q));
        this.maxLeafTicks = Math.max(48, Math.round(DEFAULT_MAX_LEAF_TICKS * q));
        this.frameBudgetNs = Math.max(400_000L, Math.round(DEFAULT_FRAME_BUDGET_NS * (0.55f + q * 0.45f)));
    }

    public boolean allowClump() {
        // Once a grass cap or the time limit is hit, exhausted latches, and the grass's allow
        // methods then refuse until resetFrame; the canopies' caps latch canopyExhausted the same
        // way. The grass running out leaves the canopies their own caps; the time limit stops all.
        if (exhausted || clumpUpdates >= maxClumpUpdates || overTime()) {
            exhausted = true;
            return false;
        }
        // Counters only grow on granted requests, so they report work actually done.
        clumpUpdates++;
        return true;
    }

    public boolean allowCanopy() {
        if (canopyExhausted || canopyUpdates >= maxCanopyUpdates || overTime()) {
            canopyExhausted = true;
            return false;
        }
        canopyUpdates++;
        return true;
    }

    public boolean allowBlade() {
        if (exhausted || bladeTicks >= maxBladeTicks || overTime()) {
            exhausted = true;
            return false;
        }
        bladeTicks++;
        return true;
    }

    public boolean allowLeaf() {
        if (canopyExhausted || leafTicks >= maxLeafTicks || overTime()) {
            canopyExhausted = true;
            return false;
        }
        leafTicks++;
        return true;
    }

    public boolean overTime() {
        return System.nanoTime() - frameStartNs >= frameBudgetNs;
    }

    public boolean exhausted() {
        // Also true once time has run out, even before any allow call has latched the flag.
        return exhausted || overTime();
    }

    public boolean canopyExhausted() {
        return canopyExhausted || overTime();
    }

    public int clumpUpdates() { return clumpUpdates; }
    public int canopyUpdates() { return canopyUpdates; }
    public int bladeTicks() { return bladeTicks; }
    public int leafTicks() { return leafTicks; }

    public long usedNs() { return System.nanoTime() - frameStartNs; }
}
