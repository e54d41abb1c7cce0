/*
 * Runs one shared Forge SimpleChannel for add-on mods and hands each mod an allocator through
 * which it registers packet classes along with an encoder, a decoder and a handler. A registration
 * goes from namespace to registerPacket and then to reserveId, which checks the freeze flag, the
 * mod's slot quota and id uniqueness under ALLOCATOR_LOCK. registerSafe then builds the channel
 * message, after which commitId logs it, or rollbackId undoes the reservation if anything throws.
 * Static maps shared by every allocator keep id-to-mod, id-to-name and key-to-id in step. New
 * registrations must finish before onLoadComplete freezes them, while the send helpers only need
 * the channel, which getInstance creates lazily.
 */
package en.antinimus.slib.api.net;

import en.antinimus.slib.Entry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Shared network channel for Slib add-ons.
 *
 * Add-on mods request an {@link Allocator} via {@link #namespace(String)}
 * identified by their resource namespace. Each allocator may register up to
 * {@link #SLOTS_PER_MOD} packets.
 *
 * Packet ids are derived from
 * {@code FNV-1a(modId + "\0" + packetName)} mod {@link #PACKET_ID_SPACE}
 * (id 0 is reserved), so they do not depend on registration order.
 *
 * A reservation whose id is already used by another packet is rejected;
 * handler dispatch is wrapped with a direction check and a sender null
 * check (per-packet warnings are throttled to once per 5s to stay visible
 * but not spammy).
 */
@Mod.EventBusSubscriber(modid = "slib", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Network {

    /**
     * Both sides report this version, and the acceptance predicates below accept only an exact
     * string match, so any other string, including null, fails equals and is rejected.
     */
    public static final String PROTOCOL_VERSION = "1.1";
    public static final ResourceLocation CHANNEL_ID =
            ResourceLocation.fromNamespaceAndPath("slib", "main");

    /**
     * {@code ALLOCATOR_SLOTS} is the number of distinct allocator bases,
     * {@code SLOTS_PER_MOD} the number of packets each mod may register and
     * {@code PACKET_ID_SPACE} the size of the packet id pool.
     */
    public static final int ALLOCATOR_SLOTS = 256;
    /**
     * With 256 allocator slots, a base ranges over 0, 4, 8 … 1020; the base is stored on the
     * allocator, but packet ids are hashed separately in stablePacketId.
     */
    public static final int SLOTS_PER_MOD = 4;
    /**
     * Packet ids fall in 1..32767: floorMod yields 0..32767, and 0 is remapped to 1.
     */
    public static final int PACKET_ID_SPACE = 32768;

    private static final Object INSTANCE_LOCK = new Object();
    /**
     * Volatile so the unsynchronized fast path in getInstance and ensureBootstrapped sees a fully
     * published channel.
     */
    private static volatile SimpleChannel INSTANCE;
    private static volatile boolean bootstrapped;

    /**
     * Keyed by mod id; an entry is added once and never removed, so namespace returns the same
     * allocator on every later call.
     */
    private static final Map<String, ModAllocator> ALLOCATORS = new ConcurrentHashMap<>();
    /**
     * This map, ID_TO_PACKET and PACKET_KEY_TO_ID are written together in reserveId and removed
     * together in rollbackId, both under ALLOCATOR_LOCK, so they describe the same set of ids.
     */
    private static final Map<Integer, String> ID_TO_MOD = new ConcurrentHashMap<>();
    private static final Map<Integer, String> ID_TO_PACKET = new ConcurrentHashMap<>();
    private static final Map<String, Integer> PACKET_KEY_TO_ID = new ConcurrentHashMap<>();
    /**
     * Holds only committed registrations; a rolled-back reservation is never added here.
     */
    private static final List<String> REGISTRATION_LOG = Collections.synchronizedList(new ArrayList<>());

    private static final Object ALLOCATOR_LOCK = new Object();
    /**
     * Written only under ALLOCATOR_LOCK, and volatile so isRegistrationFrozen can read it without
     * the lock.
     */
    private static volatile boolean registrationFrozen;

    private Network() {}

    public static void bootstrap() {
        ensureBootstrapped();
    }

    /**
     * Runs on the mod event bus at load completion, so any reserveId or new namespace call after
     * this point throws IllegalStateException.
     */
    @SubscribeEvent
    public static void onLoadComplete(final FMLLoadCompleteEvent event) {
        freezeRegistration();
        Entry.logger().info("Slib network registration frozen ({} packets, fingerprint={})",
                registeredCount(), registrationFingerprint());
    }

    /**
     * Fast path returns the already created channel without locking; only the first calls fall
     * through to ensureBootstrapped.
     */
    public static SimpleChannel getInstance() {
        SimpleChannel ch = INSTANCE;
        if (ch != null) {
            return ch;
        }
        return ensureBootstrapped();
    }

    /**
     * Double-checked creation: the check outside the lock skips synchronization once both fields
     * are set, and the second check inside INSTANCE_LOCK guarantees newSimpleChannel runs at most
     * once, even when several threads race here.
     */
    private static SimpleChannel ensureBootstrapped() {
        if (INSTANCE != null && bootstrapped) {
            return INSTANCE;
        }
        synchronized (INSTANCE_LOCK) {
            if (INSTANCE == null) {
                // The channel id, version supplier and both acceptance predicates are fixed here,
                // so every mod shares the same channel and protocol string.
                INSTANCE = NetworkRegistry.newSimpleChannel(
                        CHANNEL_ID,
                        () -> PROTOCOL_VERSION,
                        clientVersion -> PROTOCOL_VERSION.equals(clientVersion),
                        serverVersion -> PROTOCOL_VERSION.equals(serverVersion)
                );
                Entry.logger().info("Slib network channel '{}' created at protocol {}", CHANNEL_ID, PROTOCOL_VERSION);
            }
            bootstrapped = true;
            return INSTANCE;
        }
    }

    /**
     * Request a packet allocator for the given resource namespace.
     *
     * @param modId resource namespace of the caller.
     */
    public static Allocator namespace(String modId) {
        // Creates the channel before any allocator exists, so later registrations can assume
        // getInstance is non-null.
        ensureBootstrapped();
        if (modId == null || modId.isEmpty()) {
            throw new IllegalArgumentException("modId must not be empty");
        }
        if ("slib".equals(modId)) {
            throw new IllegalArgumentException("modId '" + modId + "' is reserved for Slib itself");
        }
        if (!isValidModId(modId)) {
            throw new IllegalArgumentException("modId '" + modId + "' is not a valid resource namespace");
        }
        // Lock-free lookup first, so a namespace that already exists is returned even after
        // registration is frozen; only creating a new namespace is refused while frozen.
        ModAllocator existing = ALLOCATORS.get(modId);
        if (existing != null) {
            return existing;
        }
        synchronized (ALLOCATOR_LOCK) {
            if (registrationFrozen) {
                throw new IllegalStateException("Network registration is frozen; cannot namespace '" + modId + "'");
            }
            // Re-checked under the lock so two threads asking for the same new namespace end up
            // sharing one allocator.
            existing = ALLOCATORS.get(modId);
            if (existing != null) {
                return existing;
            }
            int base = stableBase(modId);
            ModAllocator allocator = new ModAllocator(modId, base);
            ALLOCATORS.put(modId, allocator);
            return allocator;
        }
    }

    /**
     * The allocator base is
     * {@code floorMod(FNV1a(modId), ALLOCATOR_SLOTS) * SLOTS_PER_MOD}.
     */
    static int stableBase(String modId) {
        // The 64-bit hash may be negative; floorMod still maps it into 0..255, then multiplies by
        // 4, so a slot of 37 gives base 148.
        long h = fnv1a64(modId);
        int slot = Math.floorMod(h, ALLOCATOR_SLOTS);
        return slot * SLOTS_PER_MOD;
    }

    /**
     * Accepts 1 to 64 characters drawn only from lowercase a–z, digits, '_', '-' and '.'; for
     * example "my_mod-2.x" passes, while "MyMod" fails on the uppercase M.
     */
    private static boolean isValidModId(String modId) {
        if (modId == null || modId.isEmpty() || modId.length() > 64) {
            return false;
        }
        for (int i = 0; i < modId.length(); i++) {
            char c = modId.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    public static boolean isRegistered(int packetId) {
        return ID_TO_PACKET.containsKey(packetId);
    }

    /**
     * Falls back to "unknown" for ids that were never reserved or were rolled back.
     */
    public static String ownerOf(int packetId) {
        return ID_TO_MOD.getOrDefault(packetId, "unknown");
    }

    public static String nameOf(int packetId) {
        return ID_TO_PACKET.getOrDefault(packetId, "unknown");
    }

    public static List<String> registrationLog() {
        // Copies under the synchronized list's own locking, so callers get a snapshot that later
        // registrations do not change.
        return Collections.unmodifiableList(new ArrayList<>(REGISTRATION_LOG));
    }

    public static int registeredCount() {
        return ID_TO_PACKET.size();
    }

    // region Registration freeze

    /**
     * True once {@link #freezeRegistration()} has been called.
     */
    public static boolean isRegistrationFrozen() {
        return registrationFrozen;
    }

    /**
     * Stable fingerprint of the registration set.
     */
    public static String registrationFingerprint() {
        // Sorting the keys makes the hash independent of registration order and map iteration
        // order, so two instances with the same packets give the same fingerprint.
        List<String> keys = new ArrayList<>(PACKET_KEY_TO_ID.keySet());
        Collections.sort(keys);
        // Starts from the FNV-1a 64-bit offset basis, the same seed fnv1a64 uses.
        long h = 0xCBF29CE484222325L;
        for (String k : keys) {
            Integer id = PACKET_KEY_TO_ID.get(k);
            h = fnv1a64Mix(h, k);
            // An id of null means the key vanished between the keySet snapshot and this get, as
            // can happen during a rollback; it is hashed as "-1" so the loop still completes.
            h = fnv1a64Mix(h, String.valueOf(id == null ? -1 : id));
        }
        return Long.toHexString(h);
    }

    /**
     * Lock the registration set. Further {@link Allocator} registrations will throw.
     */
    public static void freezeRegistration() {
        synchronized (ALLOCATOR_LOCK) {
            registrationFrozen = true;
        }
    }

    /**
     * Debug escape hatch; only allowed with -Dslib.network.allowUnfreeze=true.
     */
    public static void unfreezeRegistration() {
        // Boolean.getBoolean reads a JVM system property, so this throws unless the process was
        // started with that flag set to true.
        if (!Boolean.getBoolean("slib.network.allowUnfreeze")) {
            throw new IllegalStateException("Network.unfreezeRegistration is disabled; set -Dslib.network.allowUnfreeze=true for debug only");
        }
        synchronized (ALLOCATOR_LOCK) {
            registrationFrozen = false;
        }
    }

    // endregion

    // region Reservation, commit, rollback

    /**
     * Reserve an id slot for {@code (modId, packetName)} under the shared
     * allocator lock. Fails loudly if the slot is already taken or the
     * registration is frozen.
     */
    static int reserveId(String modId, String packetName) {
        ensureBootstrapped();
        // Every check runs before any state changes, so a throw at any point leaves the maps and
        // the slot count untouched.
        synchronized (ALLOCATOR_LOCK) {
            if (registrationFrozen) {
                throw new IllegalStateException("Network registration is frozen for mod '" + modId + "'");
            }
            ModAllocator allocator = ALLOCATORS.get(modId);
            if (allocator == null) {
                throw new IllegalStateException("No allocator for mod '" + modId + "'; call Network.namespace(modId) first");
            }
            // After 4 successful reservations remaining() is 0, and a fifth throws; a rollback
            // gives the slot back.
            if (allocator.remaining() <= 0) {
                throw new IllegalStateException("mod '" + modId + "' exhausted its " + SLOTS_PER_MOD + " packet id slots");
            }
            String key = packetKey(modId, packetName);
            Integer existing = PACKET_KEY_TO_ID.get(key);
            if (existing != null) {
                throw new IllegalStateException("Packet already reserved: " + key + " (id=" + existing + ")");
            }
            // The id depends only on the mod id and the packet name, so the same pair always maps
            // to the same id no matter when it is registered.
            int id = stablePacketId(modId, packetName);
            String takenBy = ID_TO_PACKET.get(id);
            // Distinct pairs can hash to the same id; the first pair to register keeps it, and the
            // second fails here and is never given a different id.
            if (takenBy != null) {
                throw new IllegalStateException("Packet id collision for " + key + " -> id=" + id
                        + " already used by " + takenBy);
            }
            // Slot consumption and the three map writes happen together inside one lock, so other
            // reservations never see a half-recorded id.
            allocator.consumeSlot();
            ID_TO_MOD.put(id, modId);
            ID_TO_PACKET.put(id, packetName);
            PACKET_KEY_TO_ID.put(key, id);
            return id;
        }
    }

    /**
     * Record a successful registration in the registration log.
     */
    static void commitId(String modId, String packetName, int id) {
        synchronized (ALLOCATOR_LOCK) {
            String line = modId + " -> " + packetName + " (id=" + id + ")";
            REGISTRATION_LOG.add(line);
            Entry.logger().info("Slib network registered: {} -> {} (id={})", modId, packetName, id);
        }
    }

    /**
     * Undo a failed reservation under the shared allocator lock.
     */
    static void rollbackId(String modId, String packetName, int id) {
        synchronized (ALLOCATOR_LOCK) {
            String key = packetKey(modId, packetName);
            // Two-argument remove deletes only when the mapping still holds these exact values, so
            // an entry that now belongs to another pair is left alone.
            PACKET_KEY_TO_ID.remove(key, id);
            ID_TO_PACKET.remove(id, packetName);
            ID_TO_MOD.remove(id, modId);
            ModAllocator allocator = ALLOCATORS.get(modId);
            if (allocator != null) {
                // releaseSlot clamps at zero, so an extra rollback cannot drive the slot count
                // negative.
                allocator.releaseSlot();
            }
            Entry.logger().error("Slib network registration rolled back: {} -> {} (id={})", modId, packetName, id);
        }
    }

    /**
     * Deterministic packet id derivation. The id is a function of both
     * {@code modId} and {@code packetName} via FNV-1a over
     * {@code modId + "\0" + packetName}; id {@code 0} is reserved so it
     * can never resolve to a real packet.
     */
    static int stablePacketId(String modId, String packetName) {
        // Joining with "\0" keeps pairs apart that plain concatenation would merge, such as
        // "ab"+"c" and "a"+"bc".
        long h = fnv1a64(modId + "\0" + packetName);
        int id = Math.floorMod(h, PACKET_ID_SPACE);
        // Because 0 is moved to 1, hashes that land on 0 or on 1 both end up with id 1, and the
        // collision check in reserveId rejects whichever registers second.
        if (id == 0) {
            // Reserve id 0 as a sentinel; shift up by 1 (deterministic).
            id = 1;
        }
        return id;
    }

    private static String packetKey(String modId, String packetName) {
        return modId + "\0" + packetName;
    }

    private static long fnv1a64(String s) {
        return fnv1a64Mix(0xCBF29CE484222325L, s);
    }

    private static long fnv1a64Mix(long h, String s) {
        // Hashes the UTF-8 bytes rather than chars, so non-ASCII names contribute their multi-byte
        // encodings.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        for (byte b : bytes) {
            // Masking with 0xFF stops bytes at or above 0x80 from sign-extending into the upper 63
            // bits before the XOR.
            h ^= (b & 0xFFL);
            // Multiplies by the FNV 64-bit prime; overflow wraps, which gives the modulo 2^64
            // arithmetic that FNV-1a uses.
            h *= 0x100000001B3L;
        }
        return h;
    }

    // endregion

    // region Send helpers

    public static <T> void sendToServer(final T message) {
        // A null message is silently ignored rather than passed to the channel; the other send
        // helpers also skip null arguments, except for the filter and anchor of the filtered
        // sendToAll.
        if (message == null) {
            return;
        }
        getInstance().sendToServer(message);
    }

    public static <T> void sendToPlayer(final ServerPlayer player, final T message) {
        if (player == null || message == null) {
            return;
        }
        getInstance().send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static <T> void sendToAll(final T message) {
        if (message == null) {
            return;
        }
        getInstance().send(PacketDistributor.ALL.noArg(), message);
    }

    public static <T> void sendToAll(final T message, final Predicate<ServerPlayer> filter, final ServerPlayer anchor) {
        if (message == null) {
            return;
        }
        if (filter == null) {
            throw new IllegalArgumentException("filter must not be null for filtered sendToAll; use sendToAll(message) to broadcast to all players");
        }
        if (anchor == null) {
            throw new IllegalArgumentException("anchor must not be null for filtered sendToAll; pass any ServerPlayer from the same server to locate the player list");
        }
        // The candidate players come from anchor.m_20194_().m_6846_().m_11314_(), so any player
        // from the same server will do as the anchor; a null first step is reported as an error
        // instead of surfacing as an NPE.
        if (anchor.m_20194_() == null) {
            throw new IllegalStateException("anchor ServerPlayer has no server reference; cannot resolve player list");
        }
        SimpleChannel ch = getInstance();
        // Sends one separate PLAYER-targeted packet to each player that passes the filter, so the
        // cost grows with the number of matches rather than being a single broadcast.
        for (ServerPlayer player : anchor.m_20194_().m_6846_().m_11314_()) {
            if (filter.test(player)) {
                ch.send(PacketDistributor.PLAYER.with(() -> player), message);
            }
        }
    }

    /**
     * Broadcast to all players tracking an entity.
     * The {@code trackerSource} is resolved on each call.
     */
    public static <T> void sendToAllTracking(final Supplier<Entity> trackerSource, final T message) {
        if (trackerSource == null || message == null) {
            return;
        }
        // The supplier is called once, and the resolved entity is captured in the distributor
        // lambda, so the target is fixed at send time; a null result sends nothing.
        Entity entity = trackerSource.get();
        if (entity == null) {
            return;
        }
        getInstance().send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), message);
    }

    /**
     * Broadcast to all players tracking an entity (including self if player).
     */
    public static <T> void sendToAllTrackingAndSelf(final Supplier<Entity> trackerSource, final T message) {
        if (trackerSource == null || message == null) {
            return;
        }
        Entity entity = trackerSource.get();
        if (entity == null) {
            return;
        }
        getInstance().send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message);
    }

    /**
     * Broadcast to all players tracking a chunk.
     */
    public static <T> void sendToChunk(final ServerLevel level, final ChunkPos chunk, final T message) {
        if (level == null || chunk == null || message == null) {
            return;
        }
        // Looks the chunk up through level.m_7726_().m_7131_ using chunk.f_45578_ and
        // chunk.f_45579_; if it yields null, no packet is sent.
        LevelChunk lc = level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_);
        if (lc == null) {
            return;
        }
        getInstance().send(PacketDistributor.TRACKING_CHUNK.with(() -> lc), message);
    }

    // endregion

    /**
     * A per-mod view of the shared network channel.
     *
     * A mod registers packets by class, and Slib decides the id, which is
     * returned from each registration. All network traffic goes through a
     * single channel.
     */
    public interface Allocator {
        <T extends ClientToServerPacket> int registerClientToServer(
                final Class<T> type,
                final BiConsumer<T, FriendlyByteBuf> encoder,
                final Function<FriendlyByteBuf, T> decoder,
                final Consumer<T> handler
        );

        <T extends ClientToServerPacket> int registerClientToServer(
                final Class<T> type,
                final BiConsumer<T, FriendlyByteBuf> encoder,
                final Function<FriendlyByteBuf, T> decoder,
                final ServerPlayerHandler<T> handler
        );

        <T extends ServerToClientPacket> int registerServerToClient(
                final Class<T> type,
                final BiConsumer<T, FriendlyByteBuf> encoder,
                final Function<FriendlyByteBuf, T> decoder,
                final Consumer<T> handler
        );

        <T extends ClientToServerPacket> int registerClientToServer(
                final Class<T> type,
                final BiConsumer<T, FriendlyByteBuf> encoder,
                final Function<FriendlyByteBuf, T> decoder,
                final BiConsumer<T, Supplier<NetworkEvent.Context>> unsafeHandler
        );

        <T extends ServerToClientPacket> int registerServerToClient(
                final Class<T> type,
                final BiConsumer<T, FriendlyByteBuf> encoder,
                final Function<FriendlyByteBuf, T> decoder,
                final BiConsumer<T, Supplier<NetworkEvent.Context>> unsafeHandler
        );
    }

    /**
     * Shared by all registrations of one mod; the packet name passed to reserveId is the class's
     * simple name plus "[C2S]" or "[S2C]", so two classes of one mod with the same simple name and
     * direction count as the same packet and the second is rejected.
     */
    public static final class ModAllocator implements Allocator {
        private final String modId;
        private final int base;
        /**
         * Counts reserved slots; reserveId increments it and rollbackId decrements it, both under
         * ALLOCATOR_LOCK.
         */
        private final AtomicInteger used = new AtomicInteger(0);
        /**
         * Maps a throttle key of the form "kind:id" to the nanoTime of the last log, so each
         * failure kind for each packet is throttled on its own.
         */
        private final ConcurrentHashMap<String, Long> lastWarnNanos = new ConcurrentHashMap<>();
        /**
         * Five seconds expressed in nanoseconds.
         */
        private static final long WARN_THROTTLE_NANOS = 5_000_000_000L;

        ModAllocator(String modId, int base) {
            this.modId = modId;
            this.base = base;
        }

        public String modId()     { return modId; }
        public int    base()      { return base; }
        /**
         * For example, after 3 reservations used is 3 and remaining() returns 1.
         */
        public int    remaining() { return SLOTS_PER_MOD - used.get(); }

        void consumeSlot() { used.incrementAndGet(); }

        void releaseSlot() {
            // Only called via rollbackId which is under ALLOCATOR_LOCK.
            used.updateAndGet(v -> Math.max(0, v - 1));
        }

        /**
         * Returns true and records the time when a key has not logged within the last 5 s; the
         * subtraction of nanoTime values stays correct across wraparound, as System.nanoTime
         * requires.
         */
        boolean shouldLog(String key) {
            long now = System.nanoTime();
            Long last = lastWarnNanos.get(key);
            if (last != null && (now - last) < WARN_THROTTLE_NANOS) {
                return false;
            }
            lastWarnNanos.put(key, now);
            return true;
        }

        @Override
        public <T extends ClientToServerPacket> int registerClientToServer(
                final Class<T> type,
                final BiConsumer<T, FriendlyByteBuf> encoder,
                final Function<FriendlyByteBuf, T> decoder,
                final Consumer<T> handler
        ) {
            // Passing handler as safeHandler with a null unsafeHandler selects the enqueued,
            // guarded dispatch branch in registerSafe.
            return registerPacket(type, type.getSimpleName() + "[C2S]", encoder, decoder,
                    NetworkDirection.PLAY_TO_SERVER, handler, null);
        }

        @Override
        public <T extends ClientToServerPacket> int registerClientToServer(
                final Class<T> type,
                final BiConsumer<T, FriendlyByteBuf> encoder,
                final Function<FriendlyByteBuf, T> decoder,
                final ServerPlayerHandler<T> handler
        ) {
            // The ServerPlayerHandler arrives as a Consumer; registerSafe detects it with
            // instanceof and calls its two-argument accept with the sender.
            return registerPacket(type, type.getSimpleName() + "[C2S]", encoder, decoder,
                    NetworkDirection.PLAY_TO_SERVER, handler, null);
        }

        @Override
        public <T extends ServerToClientPacket> int registerServerToClient(
                final Class<T> type,
                final BiConsumer<T, FriendlyByteBuf> encoder,
                final Function<FriendlyByteBuf, T> decoder,
                final Consumer<T> handler
        ) {
            return registerPacket(type, type.getSimpleName() + "[S2C]", encoder, decoder,
                    NetworkDirection.PLAY_TO_CLIENT, handler, null);
        }

        @Override
        public <T extends ClientToServerPacket> int registerClientToServer(
                final Class<T> type,
                final BiConsumer<T, FriendlyByteBuf> encoder,
                final Function<FriendlyByteBuf, T> decoder,
                final BiConsumer<T, Supplier<NetworkEvent.Context>> unsafeHandler
        ) {
            // The null safeHandler makes registerSafe take the unsafeHandler branch, which runs on
            // the network thread without enqueueing.
            return registerPacket(type, type.getSimpleName() + "[C2S]", encoder, decoder,
                    NetworkDirection.PLAY_TO_SERVER, null, unsafeHandler);
        }

        @Override
        public <T extends ServerToClientPacket> int registerServerToClient(
                final Class<T> type,
                final BiConsumer<T, FriendlyByteBuf> encoder,
                final Function<FriendlyByteBuf, T> decoder,
                final BiConsumer<T, Supplier<NetworkEvent.Context>> unsafeHandler
        ) {
            return registerPacket(type, type.getSimpleName() + "[S2C]", encoder, decoder,
                    NetworkDirection.PLAY_TO_CLIENT, null, unsafeHandler);
        }

        private <T> int registerPacket(
                final Class<T> type,
                final String packetName,
                final BiConsumer<T, FriendlyByteBuf> encoder,
                final Function<FriendlyByteBuf, T> decoder,
                final NetworkDirection expectedDirection,
                final Consumer<T> safeHandler,
                final BiConsumer<T, Supplier<NetworkEvent.Context>> unsafeHandler
        ) {
            if (encoder == null || decoder == null) {
                throw new IllegalArgumentException("encoder and decoder must not be null");
            }
            if (type == null) {
                throw new IllegalArgumentException("type must not be null");
            }
            // Packet id reservation is globally locked and guards both
            // the per-mod slot and global uniqueness in one synchronized
            // block. If registration throws after the id is taken, the
            // allocator slot is rolled back so we can retry without
            // leaking a slot.
            int id = reserveId(modId, packetName);
            // Anything thrown between reservation and commit, including an Error, rolls the id
            // back, so a later retry can reserve the same id and slot again.
            try {
                registerSafe(id, type, encoder, decoder, expectedDirection, safeHandler, unsafeHandler);
                commitId(modId, packetName, id);
                return id;
            } catch (RuntimeException | Error e) {
                rollbackId(modId, packetName, id);
                // Rethrows the original throwable after the rollback, so the caller sees why
                // registration failed.
                throw e;
            }
        }

        private <T> void registerSafe(
                final int id,
                final Class<T> type,
                final BiConsumer<T, FriendlyByteBuf> encoder,
                final Function<FriendlyByteBuf, T> decoder,
                final NetworkDirection expectedDirection,
                final Consumer<T> safeHandler,
                final BiConsumer<T, Supplier<NetworkEvent.Context>> unsafeHandler
        ) {
            // Fetched again here, even though reserveId already bootstrapped the channel, so the
            // builder always uses the live instance.
            SimpleChannel channel = getInstance();
            if (channel == null) {
                throw new IllegalStateException("Slib Network channel is null; call Network.bootstrap() before registering packets");
            }

            // Guarded handler dispatch:
            //   - direction must match the packet flow the registration expects
            //   - C2S packets must carry a non-null sender
            //   - the safe handler is enqueued as work, and for C2S packets
            //     it is skipped if the sender is no longer alive
            //   - any handler throw is caught and logged (throttled)
            channel.messageBuilder(type, id, expectedDirection)
                    .encoder(encoder)
                    .decoder(decoder)
                    .consumerNetworkThread((msg, ctxSupplier) -> {
                        NetworkEvent.Context ctx = ctxSupplier.get();
                        // Marked handled before any check, so packets dropped by the guards below
                        // still count as handled.
                        ctx.setPacketHandled(true);
                        try {
                            // Guards against a packet arriving in the opposite direction from its
                            // registration; such a packet is dropped after a throttled warning.
                            if (ctx.getDirection() != expectedDirection) {
                                if (shouldLog("dir:" + id)) {
                                    Entry.logger().warn("Slib network direction mismatch for id={} ({}): expected={}, got={}",
                                            id, modId, expectedDirection, ctx.getDirection());
                                }
                                return;
                            }
                            if (expectedDirection == NetworkDirection.PLAY_TO_SERVER && ctx.getSender() == null) {
                                if (shouldLog("sender:" + id)) {
                                    Entry.logger().warn("Slib C2S packet id={} ({}) received without sender, dropping", id, modId);
                                }
                                return;
                            }
                            if (safeHandler != null) {
                                // The sender is read on the network thread and captured for the
                                // enqueued task, so the task checks the same player the packet
                                // arrived from.
                                ServerPlayer sender = ctx.getSender();
                                ctx.enqueueWork(() -> {
                                    try {
                                        if (expectedDirection == NetworkDirection.PLAY_TO_SERVER) {
                                            // m_6084_() is checked at the time the task runs, not
                                            // when the packet arrives, so a sender whose m_6084_()
                                            // returns false by then is skipped without error.
                                            if (sender == null || !sender.m_6084_()) {
                                                return;
                                            }
                                            // A plain Consumer gets only the message; a
                                            // ServerPlayerHandler must be called through
                                            // accept(msg, sender), because its one-argument accept
                                            // throws.
                                            if (safeHandler instanceof ServerPlayerHandler<?> sph) {
                                                @SuppressWarnings("unchecked")
                                                ServerPlayerHandler<T> cast = (ServerPlayerHandler<T>) sph;
                                                cast.accept(msg, sender);
                                            } else {
                                                safeHandler.accept(msg);
                                            }
                                        } else {
                                            // S2C packets have no sender, so the handler gets only
                                            // the message.
                                            safeHandler.accept(msg);
                                        }
                                    } catch (Throwable t) {
                                        if (shouldLog("handler:" + id)) {
                                            Entry.logger().error("Slib packet handler crashed for id={} ({}): {}",
                                                    id, modId, t.getMessage(), t);
                                        }
                                    }
                                });
                            } else if (unsafeHandler != null) {
                                // unsafeHandler owns work enqueueing entirely.
                                try {
                                    // The raw context supplier is passed on, so this handler runs
                                    // on the network thread and must call enqueueWork itself if it
                                    // needs the main thread.
                                    unsafeHandler.accept(msg, ctxSupplier);
                                } catch (Throwable t) {
                                    if (shouldLog("unsafe:" + id)) {
                                        Entry.logger().error("Slib unsafe packet handler crashed for id={} ({}): {}",
                                                id, modId, t.getMessage(), t);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            if (shouldLog("dispatch:" + id)) {
                                Entry.logger().error("Slib packet dispatch failed for id={} ({}): {}",
                                        id, modId, t.getMessage(), t);
                            }
                        }
                    })
                    .add();
        }
    }

    /**
     * Handler for C2S messages. Receives the message and the sender player;
     * the single-argument form is unsupported.
     */
    @FunctionalInterface
    public interface ServerPlayerHandler<T> extends Consumer<T> {
        /**
         * The one-argument form is overridden to throw, so calling it by mistake fails loudly
         * instead of running without the sender; registerSafe never calls it for this type.
         */
        @Override
        default void accept(T msg) {
            throw new UnsupportedOperationException("use accept(msg, player)");
        }

        /**
         * The single abstract method, so a lambda of the form (msg, player) -> … implements this
         * interface.
         */
        void accept(T msg, ServerPlayer sender);
    }
}
