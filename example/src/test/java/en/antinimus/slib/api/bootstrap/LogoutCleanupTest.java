/*
 * After a dedicated-server world is built and the host stops, the player's hooks must run once,
 * even though a second logout follows and one hook throws. The failure must be logged with the
 * player's id, and both guards must drop that player's entries, while another player's hook and
 * guard entry stay untouched.
 */
package en.antinimus.slib.api.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import en.antinimus.slib.api.security.PacketGuard;
import en.antinimus.slib.example.Host;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

class LogoutCleanupTest {

    @Test
    void logoutClearsEveryGuardForThePlayerAndRunsItsHooksOnceDespiteAFailingOne() {
        Host host = Host.load(Dist.DEDICATED_SERVER).world("clear");
        ServerPlayer player = host.player;
        UUID id = player.m_20148_();
        UUID other = UUID.randomUUID();
        PacketGuard a = new PacketGuard("a", 2, 5, 64);
        PacketGuard b = new PacketGuard("b", 2, 5, 64);
        a.markRefreshed(player, host.level);
        b.markRefreshed(player, host.level);
        // The other player's entry, recorded at 0, must still read 0 after the logout, which shows
        // cleanup is per player.
        a.allowsRateTick(new ServerPlayer(host.level, new GameProfile(other, "Alex")), 0);
        List<String> ran = new ArrayList<>();
        // Registered first, so the hook after it shows that one failure does not stop the rest.
        Registry.registerDisconnectCleanup(id, () -> { throw new IllegalStateException("hook failed"); });
        Registry.registerDisconnectCleanup(id, () -> ran.add("player"));
        Registry.registerDisconnectCleanup(other, () -> ran.add("other"));

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            host.stop();
            // A second logout for the same player; ran holding a single "player" shows the hooks
            // did not run again.
            host.forgeBus.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        } finally {
            System.setErr(err);
        }
        assertEquals(List.of("player"), ran);
        assertTrue(log.toString().contains("disconnect cleanup failed for " + id), log.toString());
        assertEquals(List.of(-1L, -1L, -1L, -1L),
                List.of(a.lastRateTick(id), a.lastCooldownGameTime(id), b.lastRateTick(id), b.lastCooldownGameTime(id)));
        assertEquals(0L, a.lastRateTick(other));
    }
}
