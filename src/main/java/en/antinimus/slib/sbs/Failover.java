package en.antinimus.slib.sbs;

import en.antinimus.slib.Entry;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Core SBS coordinator. Side-aware entry point that hands every other SBS class its
 * shared state (registry, executor, pending-warning slot). {@link #get()} bootstraps
 * the singleton on demand.
 *
 * <p>The same singleton instance is used on both physical sides. Only client JVMs
 * queue a pending warning for the warning UI; servers never produce one.
 */
public final class Failover {

    /** Discord invite rendered on the warning UI. */
    public static final String DISCORD_URL = "https://invite.example/community";

    /**
     * Holds the one shared instance; publication through compareAndSet in bootstrap makes
     * concurrent first callers agree on a single winner.
     */
    private static final AtomicReference<Failover> INSTANCE = new AtomicReference<>();

    private final IsolationRegistry registry;
    private final SafeExecutor executor;
    private final AtomicReference<CrashReport> pending = new AtomicReference<CrashReport>();
    /**
     * Stays 0 until the first tick hook runs, so crashes before then are stamped with game time 0.
     */
    private volatile long lastTickGameTime = 0L;
    /** Time (in-game ticks) of the most recently observed warning, used to enforce
     *  the "one warning per crash epoch" contract — a second flag on the same tick
     *  does not re-open the screen. {@code -1} = never observed. */
    private volatile long lastHandledGameTime = -1L;

    private Failover() {
        this.registry = new IsolationRegistry();
        this.executor = new SafeExecutor(this);
    }

    /** Singleton accessor. Idempotent and side-effect free after the first call. */
    public static Failover bootstrap() {
        Failover existing = INSTANCE.get();
        if (existing != null) {
            return existing;
        }
        // Two threads can both construct an instance here. Only the compareAndSet winner is
        // published and logged; the other object is dropped unused.
        Failover created = new Failover();
        if (INSTANCE.compareAndSet(null, created)) {
            Entry.logger().info(
                    "SBS Failover bootstrapped on {}: cooldown={}t, threshold={}, sliding={}t, buffer={}",
                    FMLEnvironment.dist,
                    IsolationRegistry.DEFAULT_COOLDOWN_TICKS,
                    IsolationRegistry.DEFAULT_ISOLATION_THRESHOLD,
                    IsolationRegistry.DEFAULT_SLIDING_WINDOW_TICKS,
                    IsolationRegistry.DEFAULT_REPORT_BUFFER_SIZE);
            return created;
        }
        // Lost the race: return the published winner so every caller shares one registry and
        // executor.
        return INSTANCE.get();
    }

    /** Returns the active instance, bootstrapping it on demand if needed. */
    public static Failover get() {
        Failover f = INSTANCE.get();
        if (f == null) {
            return bootstrap();
        }
        return f;
    }

    /** True once {@link #bootstrap()} has run. */
    public static boolean isBootstrapped() {
        return INSTANCE.get() != null;
    }

    public static boolean isClient() {
        return FMLEnvironment.dist == Dist.CLIENT;
    }

    public static boolean isDedicatedServer() {
        return FMLEnvironment.dist == Dist.DEDICATED_SERVER;
    }

    public IsolationRegistry registry() {
        return this.registry;
    }

    public SafeExecutor executor() {
        return this.executor;
    }

    public CrashReport pending() {
        return this.pending.get();
    }

    public boolean hasPending() {
        if (!isClient()) {
            return false;
        }
        return this.pending.get() != null;
    }

    /**
     * Atomically returns and clears the pending warning, but only if the caller is
     * on a client JVM. Returns {@code null} on servers. Honours the one-warning-per-
     * crash-epoch contract by refusing to surface a warning whose tick already
     * triggered an open before.
     */
    public CrashReport popPending() {
        if (!isClient()) {
            return null;
        }
        // Retries when another thread changed the slot between get and compareAndSet, so a given
        // report is handed to at most one caller.
        for (;;) {
            CrashReport current = this.pending.get();
            if (current == null) {
                return null;
            }
            if (!this.pending.compareAndSet(current, null)) {
                continue;
            }
            // The slot is already cleared at this point, so a report from an already handled tick
            // is discarded, not re-queued.
            if (current.gameTime() == this.lastHandledGameTime) {
                return null;
            }
            this.lastHandledGameTime = current.gameTime();
            return current;
        }
    }

    /** Updated once per tick from {@code SbsClient} / {@code SbsServer}. */
    public void updateGameTime(long gameTime) {
        this.lastTickGameTime = gameTime;
        this.registry.clearExpired(gameTime);
    }

    /** Convenience pass-through so SBS internals can ask without a registry handle. */
    public boolean shouldSkip(String module) {
        return this.registry.shouldSkip(module, this.lastTickGameTime);
    }

    /** Internal hook used by {@link SafeExecutor} to clear cooldown after success. */
    public void clearModuleOnSuccess(String module) {
        ModuleState s = this.registry.stateOf(module);
        // Only COOLDOWN is touched; clearFailureState still requires the deadline to have passed,
        // so a success only ends a cooldown that the per-tick sweep has not yet cleared.
        if (s == ModuleState.COOLDOWN && this.lastTickGameTime >= 0L) {
            this.registry.clearFailureState(module, this.lastTickGameTime);
        }
    }

    /**
     * Records a failure. Registry update, log line, and warning queue all happen here.
     * A pending warning is never overwritten: while one is queued, later crashes are
     * only registered and logged.
     */
    public void handleCrash(String module, Throwable throwable) {
        // Malformed input is ignored: nothing is registered, logged or queued.
        if (module == null || module.isEmpty() || throwable == null) {
            return;
        }
        // The client reads its current level; every other side asks SbsServer. Either returns an
        // empty id rather than throwing.
        String levelId = isClient() ? currentClientLevelId() : SbsServer.resolveLevelId();
        // Game time is clamped to at least 0 before it stamps the report and drives the cooldown
        // deadline.
        CrashReport report = new CrashReport(
                module,
                throwable,
                Math.max(0L, this.lastTickGameTime),
                System.currentTimeMillis(),
                levelId,
                Thread.currentThread().getName());

        // Registered before queueing, so shouldSkip sees the new cooldown on every side, including
        // servers that never queue a warning.
        this.registry.registerFailure(module, report);

        Entry.logger().error(
                "SBS caught {} on {}: {}",
                module, FMLEnvironment.dist, report.shortDescription(), throwable);

        if (isClient()) {
            // compareAndSet against null keeps the first queued report; later crashes reach only
            // the registry's report buffer.
            this.pending.compareAndSet(null, report);
        }
    }

    /**
     * Returns an empty id when either lookup yields null or anything throws, so a crash report can
     * always be built.
     */
    private String currentClientLevelId() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) {
                return "";
            }
            // Kept as ClientLevel: widening it to Level makes the verifier load ClientLevel, which a
            // dedicated server lacks.
            ClientLevel level = mc.f_91073_;
            if (level == null) {
                return "";
            }
            return level.m_46472_().m_135782_().toString();
        } catch (Throwable t) {
            return "";
        }
    }
}
