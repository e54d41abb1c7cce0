/*
 * Exercises PacketGuard on a plain server level with two players standing at (0.5, 65, 0.5),
 * moving game time forward by ticking the level. With the arguments used here, a second acquire
 * within 2 ticks is rate limited, one within 5 ticks of the last success hits the cooldown, and
 * targets farther than 8 are refused. tryAcquire checks null inputs, then range, rate and
 * cooldown, and reports the game time on success; a cooldown refusal removes the rate stamp it
 * set. markRefreshed and allowsRateTick stamp the same windows directly. The last test covers the
 * periodic sweep of stale entries and dispose.
 */
package en.antinimus.slib.api.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import en.antinimus.slib.api.bootstrap.Registry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** A mod guarding its block action packets, in a plain server world. */
class PacketGuardTest {

    private final ServerLevel level = new ServerLevel(new MinecraftServer("world"), Level.f_46428_, 1L);
    private final ServerPlayer steve = player("Steve");
    private final ServerPlayer alex = player("Alex");

    private ServerPlayer player(String name) {
        ServerPlayer p = new ServerPlayer(level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        p.m_6034_(0.5, 65, 0.5);
        return p;
    }

    /**
     * Does nothing when m_46467_ is already at or past time.
     */
    private void tickTo(long time) {
        while (level.m_46467_() < time) {
            level.tick();
        }
    }

    /**
     * Folds a decision into one string: "ok@" plus the game time when allowed, otherwise the
     * refusal reason.
     */
    private String reason(PacketGuard guard, ServerPlayer player, ServerLevel lvl, BlockPos pos) {
        PacketGuard.Decision d = guard.tryAcquire(player, lvl, pos);
        return d.allowed() ? "ok@" + d.gameTime() : d.reason();
    }

    @Test
    void tryAcquireChecksInputsRangeRateAndCooldownAndACooldownRefusalUndoesItsRateStamp() {
        PacketGuard guard = new PacketGuard("blocks", 2, 5, 8.0);
        BlockPos near = new BlockPos(3, 65, 0);
        tickTo(100);
        assertEquals("player is null", reason(guard, null, level, near));
        assertEquals("level is null", reason(guard, steve, null, near));
        // Block (9, 65, 0) is more than 8 away from a player at x 0.5, while (3, 65, 0) is well
        // within range.
        assertEquals("too far from target", reason(guard, steve, level, new BlockPos(9, 65, 0)));
        // A range refusal records nothing, so there is still no rate tick (-1).
        assertEquals(-1L, guard.lastRateTick(steve.m_20148_()));
        assertEquals("ok@100", reason(guard, steve, level, near));
        tickTo(101);
        // Tick 101 is only 1 after the success at 100, which is inside the 2-tick rate window.
        assertEquals("rate limited", reason(guard, steve, level, near));
        // Alex has his own entries, and a null target position passes without a range check.
        assertEquals("ok@101", reason(guard, alex, level, null));
        tickTo(102);
        // At 102 the rate window has passed, but the cooldown of 5 from 100 has not; the refusal
        // clears the rate stamp, leaving -1, while the cooldown stamp stays at 100.
        assertEquals("cooldown active", reason(guard, steve, level, near));
        assertEquals(-1L, guard.lastRateTick(steve.m_20148_()));
        assertEquals(100L, guard.lastCooldownGameTime(steve.m_20148_()));
        tickTo(105);
        // 105 = 100 + 5 is the first tick after the cooldown.
        assertEquals("ok@105", reason(guard, steve, level, near));
    }

    @Test
    void markRefreshedStampsBothWindowsWhichAllowsRateTickShares() {
        PacketGuard guard = new PacketGuard("refresh", 2, 5, 64);
        tickTo(200);
        // Returns the game time it stamped, or -1 when the level is null.
        assertEquals(200L, guard.markRefreshed(steve, level));
        assertEquals(-1L, guard.markRefreshed(steve, null));
        // 201 is within 2 ticks of the stamp at 200; 202 is allowed and becomes the new rate
        // stamp.
        assertFalse(guard.allowsRateTick(steve, 201));
        assertTrue(guard.allowsRateTick(steve, 202));
        assertEquals(202L, guard.lastRateTick(steve.m_20148_()));
        tickTo(203);
        // 203 is 1 after the rate stamp at 202; at 204 the rate window is clear, but the cooldown
        // from 200 lasts until 205.
        assertEquals("rate limited", reason(guard, steve, level, null));
        tickTo(204);
        assertEquals("cooldown active", reason(guard, steve, level, null));
    }

    @Test
    void staleEntriesAreSweptOncePerIntervalAndDisposeClearsAndUnregisters() {
        // The results fit a sweep at most every 10 ticks that drops entries older than 20: at 30,
        // Steve's stamp from 0 is 30 old and dropped, while Alex's from 12 is 18 old and kept.
        PacketGuard guard = new PacketGuard("stale", 2, 5, 64, 10, 20);
        guard.allowsRateTick(steve, 0);
        guard.allowsRateTick(alex, 12);
        guard.maybeCleanup(0);
        assertEquals(2, guard.trackedPlayers());
        guard.maybeCleanup(30);
        assertEquals(List.of(-1L, 12L), List.of(guard.lastRateTick(steve.m_20148_()), guard.lastRateTick(alex.m_20148_())));
        guard.allowsRateTick(steve, 0);
        // Only 5 ticks after the sweep at 30, so no sweep runs and Steve's old stamp survives.
        guard.maybeCleanup(35);
        assertEquals(2, guard.trackedPlayers());

        assertTrue(Registry.packetGuards().contains(guard));
        // The guard was in the registry from construction; dispose empties its tracking and takes
        // it out.
        guard.dispose();
        assertEquals(0, guard.trackedPlayers());
        assertFalse(Registry.packetGuards().contains(guard));
    }
}
