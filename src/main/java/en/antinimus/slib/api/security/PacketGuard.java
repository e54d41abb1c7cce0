/*
 * Gates player actions on the server with a distance check, a per-player rate limit and a
 * per-player cooldown, the last two counted in game ticks. Each instance keeps two
 * ConcurrentHashMaps from player UUID to the tick of that player's last accepted action, and
 * updates them through per-key compute calls. tryAcquire checks distance, then rate, then
 * cooldown, and returns a Decision; markRefreshed stamps both maps directly. Entries older than
 * the stale window are pruned at most once per cleanup interval. Each instance registers itself
 * with Registry on construction and unregisters in dispose.
 */
package en.antinimus.slib.api.security;

import en.antinimus.slib.api.bootstrap.Registry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class PacketGuard {

    public static final int DEFAULT_RATE_LIMIT_TICKS = 2;

    public static final int DEFAULT_GAME_TIME_COOLDOWN_TICKS = 5;

    public static final double DEFAULT_MAX_DISTANCE = 64.0D;

    @Deprecated
    public static final double DEFAULT_MAX_DISTANCE_SQ = 64.0D;

    /**
     * Ten minutes at 20 ticks per second, which is 12000 ticks; the stale default below is 24000
     * ticks.
     */
    public static final int DEFAULT_CLEANUP_INTERVAL_TICKS = 20 * 60 * 10;

    public static final int DEFAULT_STALE_TICKS = 20 * 60 * 20;

    private final int rateLimitTicks;
    private final int gameTimeCooldownTicks;
    /**
     * Kept squared so checks compare squared distances; a limit of 64 blocks becomes 4096.
     */
    private final double maxDistanceSq;
    private final int cleanupIntervalTicks;
    private final int staleTicks;

    private final Map<UUID, Long> lastActionTick = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastCooldownGameTime = new ConcurrentHashMap<>();
    /**
     * -1 means no cleanup has run yet, so the first maybeCleanup call with a positive interval can
     * prune at once.
     */
    private final AtomicLong lastCleanupGameTime = new AtomicLong(-1L);

    private final String ownerTag;

    public PacketGuard() {
        this("default",
                DEFAULT_RATE_LIMIT_TICKS,
                DEFAULT_GAME_TIME_COOLDOWN_TICKS,
                DEFAULT_MAX_DISTANCE,
                DEFAULT_CLEANUP_INTERVAL_TICKS,
                DEFAULT_STALE_TICKS);
    }

    public PacketGuard(int rateLimitTicks, int gameTimeCooldownTicks, double maxDistance) {
        this("default",
                rateLimitTicks,
                gameTimeCooldownTicks,
                maxDistance,
                DEFAULT_CLEANUP_INTERVAL_TICKS,
                DEFAULT_STALE_TICKS);
    }

    public PacketGuard(String ownerTag, int rateLimitTicks, int gameTimeCooldownTicks, double maxDistance) {
        this(ownerTag,
                rateLimitTicks,
                gameTimeCooldownTicks,
                maxDistance,
                DEFAULT_CLEANUP_INTERVAL_TICKS,
                DEFAULT_STALE_TICKS);
    }

    public PacketGuard(String ownerTag,
                       int rateLimitTicks,
                       int gameTimeCooldownTicks,
                       double maxDistance,
                       int cleanupIntervalTicks,
                       int staleTicks) {
        // Negative tick counts become 0, which turns that check off. A distance the
        // NumberSanitizer check rejects falls back to DEFAULT_MAX_DISTANCE, and a negative one
        // becomes 0.
        this.ownerTag = ownerTag == null ? "default" : ownerTag;
        this.rateLimitTicks = Math.max(0, rateLimitTicks);
        this.gameTimeCooldownTicks = Math.max(0, gameTimeCooldownTicks);
        double clampedDistance = NumberSanitizer.isFinite(maxDistance) ? Math.max(0D, maxDistance) : DEFAULT_MAX_DISTANCE;
        this.maxDistanceSq = clampedDistance * clampedDistance;
        this.cleanupIntervalTicks = Math.max(0, cleanupIntervalTicks);
        // The stale window is at least the interval given, so an entry is never pruned less than
        // that long after its last stamp.
        this.staleTicks = Math.max(cleanupIntervalTicks, staleTicks);
        // Each constructor ends up here, so every guard is registered and needs dispose to be
        // unregistered.
        Registry.registerPacketGuard(this);
    }

    public String ownerTag() {
        return ownerTag;
    }

    public int rateLimitTicks() {
        return rateLimitTicks;
    }

    public int gameTimeCooldownTicks() {
        return gameTimeCooldownTicks;
    }

    public double maxDistanceSq() {
        return maxDistanceSq;
    }

    /**
     * Checks only the rate limit, at the tick the caller supplies. With a limit of 2 and a stored
     * tick of 100, now=101 is refused and 100 is kept, while now=102 is accepted and stored. The
     * one-element array carries the verdict out of the compute lambda, which runs atomically for
     * its key.
     */
    public boolean allowsRateTick(ServerPlayer player, long now) {
        if (player == null) return false;
        if (rateLimitTicks <= 0) return true;
        UUID id = player.m_20148_();
        final Boolean[] allow = {null};
        lastActionTick.compute(id, (k, previous) -> {
            if (previous != null && (now - previous) < rateLimitTicks) {
                allow[0] = Boolean.FALSE;
                return previous;
            }
            allow[0] = Boolean.TRUE;
            return now;
        });
        return Boolean.TRUE.equals(allow[0]);
    }

    /**
     * Measures to the centre of the block, hence the 0.5 offsets, and compares against the squared
     * limit.
     */
    public boolean isWithinDistance(ServerPlayer player, BlockPos target) {
        if (player == null || target == null) return false;
        return player.m_20275_(
                target.m_123341_() + 0.5D,
                target.m_123342_() + 0.5D,
                target.m_123343_() + 0.5D) <= maxDistanceSq;
    }

    public boolean isWithinDistance(ServerPlayer player, double x, double y, double z) {
        if (player == null) return false;
        if (!NumberSanitizer.isFiniteTriple(x, y, z)) return false;
        return player.m_20275_(x, y, z) <= maxDistanceSq;
    }

    /**
     * A null player or level is refused before any state changes. A null targetPos skips the
     * distance check.
     */
    public Decision tryAcquire(ServerPlayer player, ServerLevel level, BlockPos targetPos) {
        if (player == null) return Decision.reject("player is null");
        if (level == null) return Decision.reject("level is null");
        if (targetPos != null && !isWithinDistance(player, targetPos)) {
            return Decision.reject("too far from target");
        }

        long gt = level.m_46467_();
        UUID id = player.m_20148_();

        // A refused rate check returns before the cooldown map is touched.
        if (rateLimitTicks > 0) {
            final Boolean[] rateOk = {null};
            lastActionTick.compute(id, (k, previous) -> {
                if (previous != null && (gt - previous) < rateLimitTicks) {
                    rateOk[0] = Boolean.FALSE;
                    return previous;
                }
                rateOk[0] = Boolean.TRUE;
                return gt;
            });
            if (!Boolean.TRUE.equals(rateOk[0])) {
                return Decision.reject("rate limited");
            }
        }

        if (gameTimeCooldownTicks > 0) {
            final Boolean[] cdOk = {null};
            lastCooldownGameTime.compute(id, (k, previous) -> {
                if (previous != null && (gt - previous) < gameTimeCooldownTicks) {
                    cdOk[0] = Boolean.FALSE;
                    return previous;
                }
                cdOk[0] = Boolean.TRUE;
                return gt;
            });
            if (!Boolean.TRUE.equals(cdOk[0])) {
                // A cooldown refusal removes the rate stamp made just above, but only if the stamp
                // still holds this tick. This way a rejected request does not use up the player's
                // rate slot.
                if (rateLimitTicks > 0) {
                    lastActionTick.compute(id, (k, previous) ->
                            (previous != null && previous == gt) ? null : previous);
                }
                return Decision.reject("cooldown active");
            }
        }

        // Cleanup runs on accepted actions and refreshes rather than on a separate timer.
        maybeCleanup(gt);
        return Decision.allow(gt);
    }

    /**
     * Stamps both maps with the current tick whatever they held, so both windows restart now.
     * Returns -1 on a null player or level.
     */
    public long markRefreshed(ServerPlayer player, ServerLevel level) {
        if (player == null || level == null) return -1L;
        long gt = level.m_46467_();
        UUID id = player.m_20148_();
        lastCooldownGameTime.put(id, gt);
        lastActionTick.put(id, gt);
        maybeCleanup(gt);
        return gt;
    }

    /**
     * Returns -1 both for a null id and for a player with no recorded stamp.
     */
    public long lastCooldownGameTime(UUID playerId) {
        if (playerId == null) return -1L;
        Long value = lastCooldownGameTime.get(playerId);
        return value == null ? -1L : value;
    }

    public long lastRateTick(UUID playerId) {
        if (playerId == null) return -1L;
        Long value = lastActionTick.get(playerId);
        return value == null ? -1L : value;
    }

    public void clearPlayer(UUID id) {
        if (id == null) return;
        lastActionTick.remove(id);
        lastCooldownGameTime.remove(id);
    }

    public void clearAll() {
        lastActionTick.clear();
        lastCooldownGameTime.clear();
    }

    /**
     * Counts only the rate map. The cooldown map can hold other players, for example when
     * rateLimitTicks is 0 and tryAcquire records only cooldowns.
     */
    public int trackedPlayers() {
        return lastActionTick.size();
    }

    /**
     * Returns early when the interval is 0. With an interval of 12000 and the last run at 1000,
     * calls before tick 13000 return early. compareAndSet lets only one caller prune when several
     * pass the check together. At tick 30000 with 24000 stale ticks, entries stamped before 6000
     * are dropped.
     */
    public void maybeCleanup(long currentGameTime) {
        if (cleanupIntervalTicks <= 0) return;
        long last = lastCleanupGameTime.get();
        if (last >= 0L && currentGameTime - last < cleanupIntervalTicks) return;
        if (!lastCleanupGameTime.compareAndSet(last, currentGameTime)) return;

        long cutoff = currentGameTime - staleTicks;
        lastActionTick.entrySet().removeIf(e -> e.getValue() < cutoff);
        lastCooldownGameTime.entrySet().removeIf(e -> e.getValue() < cutoff);
    }

    /**
     * Empties both maps before removing the guard from the registry.
     */
    public void dispose() {
        clearAll();
        Registry.unregisterPacketGuard(this);
    }

    /**
     * Result of tryAcquire. An allowed result carries the stamped game tick and the reason "ok". A
     * rejected result carries -1 and its reason, with a null reason replaced by "unspecified".
     */
    public static final class Decision {
        private final boolean allowed;
        private final String reason;
        private final long gameTime;
        private Decision(boolean allowed, String reason, long gameTime) {
            this.allowed = allowed;
            this.reason = reason;
            this.gameTime = gameTime;
        }
        public static Decision allow(long gameTime) {
            return new Decision(true, "ok", gameTime);
        }
        public static Decision reject(String reason) {
            return new Decision(false, reason == null ? "unspecified" : reason, -1L);
        }
        public boolean allowed() {
            return allowed;
        }
        public String reason() {
            return reason;
        }
        public long gameTime() {
            return gameTime;
        }
    }
}
