package en.antinimus.slib.api.bootstrap;

import en.antinimus.slib.Entry;
import en.antinimus.slib.api.security.PacketGuard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraftforge.fml.ModList;

/**
 * Single bootstrap entry for Slib consumers.
 *
 * <p>This registry holds the cross-cutting pieces:
 * <ul>
 *   <li><b>Consumer probe</b>, "is {mod} loaded?" answers backed by
 *       the Forge {@code ModList}, plus the set of registered consumers
 *       and their declared versions.</li>
 *   <li><b>Packet guards</b> ({@link PacketGuard}), per-player
 *       state that is cleared when a player disconnects.</li>
 *   <li><b>Per-player disconnect cleanup</b>, invoked when a player
 *       leaves the server, calls {@link #clearPlayerState(UUID)} to
 *       drop every guard's per-player tracking + every
 *       {@link #registerDisconnectCleanup(UUID, Runnable)} hook.</li>
 * </ul>
 */
public final class Registry {

    /**
     * Registration order is kept. Any iteration must hold this set's lock, which consumers() does
     * when copying.
     */
    private static final Set<String> CONSUMERS = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Optional declared version per registered consumer
     * ({@link #registerConsumer(String, String)}). Concurrent so
     * {@link #consumerVersion(String)} can read it while another thread
     * registers. Only ids present in {@link #CONSUMERS} get an entry.
     */
    private static final Map<String, String> CONSUMER_VERSIONS = new ConcurrentHashMap<>();
    /**
     * A concurrent key set lets clearPlayerState iterate while guards are registered or
     * unregistered on other threads.
     */
    private static final Set<PacketGuard> PACKET_GUARDS = ConcurrentHashMap.newKeySet();
    /**
     * Copy-on-write lists let hooks run from a snapshot while other threads add or remove hooks
     * for the same player.
     */
    private static final Map<UUID, CopyOnWriteArrayList<Runnable>> DISCONNECT_CLEANUPS = new ConcurrentHashMap<>();
    private static volatile boolean bootstrapped = false;

    private Registry() {
    }

    /**
     * Only the first call flips the flag and logs. Later calls return at once.
     */
    public static void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        Entry.logger().info("Slib registry ready");
    }

    public static boolean isBootstrapped() {
        return bootstrapped;
    }

    /**
     * Mods that use this registry register themselves once at boot.
     * Idempotent. The id {@code "slib"} itself is ignored.
     *
     * @param modId the registering mod's id, blank / null is ignored.
     */
    public static void registerConsumer(String modId) {
        if (modId == null || modId.isEmpty()) {
            return;
        }
        if ("slib".equals(modId)) {
            return;
        }
        CONSUMERS.add(modId);
    }

    /** Register a consumer together with its declared version. The version
     *  is informational only: it is recorded and returned by
     *  {@link #consumerVersion(String)} and {@link #consumerVersions()},
     *  never compared.
     *
     *  @param modId the registering mod's id, blank / null is ignored.
     *  @param version the mod's declared version string; null records
     *                 no version. */
    public static void registerConsumer(String modId, String version) {
        if (modId == null || modId.isEmpty()) {
            return;
        }
        if ("slib".equals(modId)) {
            return;
        }
        // Reuses the one-argument checks. The version is stored only after the id is in CONSUMERS,
        // which keeps the rule that every version belongs to a registered id.
        registerConsumer(modId);
        if (version != null && CONSUMERS.contains(modId)) {
            // A repeat registration overwrites the earlier declared version. A null version leaves
            // any earlier one in place.
            CONSUMER_VERSIONS.put(modId, version);
        }
    }

    /** Version for a mod id: the version declared via
     *  {@link #registerConsumer(String, String)} if any, otherwise the
     *  version from {@code ModList}, or {@code "absent"} if the mod is not
     *  loaded. Returns {@code "unknown"} for a null id. */
    public static String consumerVersion(String modId) {
        if (modId == null) {
            return "unknown";
        }
        // A declared version wins over the ModList version, even when the loaded mod reports a
        // different one.
        String declared = CONSUMER_VERSIONS.get(modId);
        if (declared != null) {
            return declared;
        }
        return ModList.get().getModContainerById(modId)
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("absent");
    }

    /**
     * "Is mod X visible to the current {@code ModList}?" No classpath
     * probe, we ask the Forge mod catalogue that already knows every
     * loaded {@code @Mod}.
     *
     * @param modId target mod id.
     * @return {@code true} when the catalogue contains the id.
     */
    public static boolean isConsumerLoaded(String modId) {
        // A null id answers false without reaching ModList.
        return modId != null && ModList.get().isLoaded(modId);
    }

    /** Snapshot of registered consumer ids (immutable copy). */
    public static Set<String> consumers() {
        synchronized (CONSUMERS) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(CONSUMERS));
        }
    }

    /** Map of registered consumer id to the version declared at
     *  {@link #registerConsumer(String, String)} time. Immutable copy.
     *  Consumers without a declared version are left out. */
    public static Map<String, String> consumerVersions() {
        Map<String, String> snap = new LinkedHashMap<>();
        // Walks the ordered consumer snapshot rather than the hash map, so the result follows
        // registration order.
        for (String id : consumers()) {
            String v = CONSUMER_VERSIONS.get(id);
            if (v != null) {
                snap.put(id, v);
            }
        }
        return Collections.unmodifiableMap(snap);
    }

    /**
     * Mandatory dependency wiring: runs the supplier only when the
     * dependency is loaded, otherwise throws.
     *
     * <p>Optional dependencies should use {@link #softRequireLoaded} or a
     * plain {@link #isConsumerLoaded} probe instead.
     *
     * @param modId the mod id that must be loaded.
     * @param supplier callback to build your service graph, runs
     *                 only after the dep is confirmed loaded.
     * @return the supplier's return value when the gate passes.
     * @throws IllegalStateException when the dep is missing, with the
     *                               requested id in the message.
     */
    public static <T> T requireLoaded(String modId, Supplier<T> supplier) {
        // A null supplier is rejected before the gate, so misuse shows up even when the dependency
        // is missing.
        Objects.requireNonNull(supplier, "supplier");
        // A null id fails the gate, and the message then reads "...not loaded: null".
        if (!isConsumerLoaded(modId)) {
            throw new IllegalStateException("Required consumer mod not loaded: " + modId);
        }
        return supplier.get();
    }

    /** Probe for an <b>optional</b> dependency: returns the
     *  {@code present} supplier's value when the id is in {@code ModList},
     *  otherwise the {@code fallback} supplier's value.
     *
     *  @param modId target id.
     *  @param present supplier used when the dep is loaded.
     *  @param fallback supplier used when the dep is absent.
     *  @return the value of whichever supplier ran.
     */
    public static <T> T softRequireLoaded(String modId, Supplier<T> present, Supplier<T> fallback) {
        Objects.requireNonNull(present, "present");
        Objects.requireNonNull(fallback, "fallback");
        if (isConsumerLoaded(modId)) {
            return present.get();
        }
        return fallback.get();
    }

    /** Register a {@link PacketGuard} whose per-player state is cleared
     *  on disconnect. Idempotent on the same instance; null guards are
     *  silently ignored.
     *
     *  @param guard the guard to register. */
    public static void registerPacketGuard(PacketGuard guard) {
        if (guard == null) {
            return;
        }
        // add returns false for a guard already present, so only the first registration logs.
        if (PACKET_GUARDS.add(guard)) {
            Entry.logger().debug("Slib registered PacketGuard '{}'", guard.ownerTag());
        }
    }

    /** Drop a previously-registered {@link PacketGuard}.
     *  No-op when the guard was never registered. */
    public static void unregisterPacketGuard(PacketGuard guard) {
        if (guard == null) {
            return;
        }
        if (PACKET_GUARDS.remove(guard)) {
            Entry.logger().debug("Slib unregistered PacketGuard '{}'", guard.ownerTag());
        }
    }

    /** Snapshot of currently-registered guards (immutable copy). */
    public static List<PacketGuard> packetGuards() {
        // The copy follows the concurrent set's iteration order, which is not registration order.
        return Collections.unmodifiableList(new ArrayList<>(PACKET_GUARDS));
    }

    /** Per-player disconnect cleanup. Clears every registered
     *  guard's per-player state and runs every
     *  {@link #registerDisconnectCleanup(UUID, Runnable)} hook for the
     *  player. Hook list is removed before the run; a failing hook is
     *  logged and the rest still run. Unmatched ids are no-ops.
     *
     *  @param playerId disconnecting player's uuid. */
    public static void clearPlayerState(UUID playerId) {
        if (playerId == null) {
            return;
        }
        // Guards are cleared first, before any player hook runs.
        for (PacketGuard guard : PACKET_GUARDS) {
            guard.clearPlayer(playerId);
        }
        // The list is removed before any hook runs. Hooks registered during the run go into a
        // fresh list and are not run now, and a second call for the same player finds nothing, so
        // each hook runs at most once.
        CopyOnWriteArrayList<Runnable> cleanups = DISCONNECT_CLEANUPS.remove(playerId);
        if (cleanups == null || cleanups.isEmpty()) {
            return;
        }
        for (Runnable cleanup : cleanups) {
            // Throwable is caught per hook, so one failing hook never stops the rest.
            try {
                cleanup.run();
            } catch (Throwable t) {
                Entry.logger().warn("Slib disconnect cleanup failed for {}", playerId, t);
            }
        }
    }

    /** Register a per-player disconnect cleanup hook. Runs in
     *  {@link #clearPlayerState(UUID)}. Registering the same hook twice
     *  adds it twice.
     *
     *  @param playerId target player.
     *  @param cleanup  hook to run on disconnect.
     */
    public static void registerDisconnectCleanup(UUID playerId, Runnable cleanup) {
        if (playerId == null || cleanup == null) {
            return;
        }
        // compute is atomic on the concurrent map, so two first registrations for a player share
        // one list, and the hook is in it before an unregister or a clear can drop the list.
        DISCONNECT_CLEANUPS.compute(playerId, (k, list) -> {
            CopyOnWriteArrayList<Runnable> hooks = list == null ? new CopyOnWriteArrayList<>() : list;
            hooks.add(cleanup);
            return hooks;
        });
    }

    /** Unregister a previously-added disconnect cleanup
     *  hook. No-op when not registered. */
    public static void unregisterDisconnectCleanup(UUID playerId, Runnable cleanup) {
        if (playerId == null || cleanup == null) {
            return;
        }
        CopyOnWriteArrayList<Runnable> list = DISCONNECT_CLEANUPS.get(playerId);
        if (list == null) {
            return;
        }
        // Removes only the first occurrence, so a hook added twice needs two unregister calls.
        list.remove(cleanup);
        if (list.isEmpty()) {
            // The mapping is dropped only while the list it points to is still empty, so a hook
            // registered meanwhile, or a list created after clearPlayerState, is left alone.
            DISCONNECT_CLEANUPS.computeIfPresent(playerId, (k, hooks) -> hooks.isEmpty() ? null : hooks);
        }
    }

    /** Drop every disconnect hook for the player without
     *  running them. */
    public static void unregisterDisconnectCleanup(UUID playerId) {
        if (playerId == null) {
            return;
        }
        DISCONNECT_CLEANUPS.remove(playerId);
    }
}
