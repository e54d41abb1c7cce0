/*
 * Drives a client host and its integrated server, plus three extra levels that share seed 42 but
 * differ in weather, to check how world wind is computed and sent. The first test checks that
 * server wind strength rises from calm to rain to storm. It also checks that on a send the client
 * copies the host level's wind, and that between sends the client keeps the last value. tickToSend
 * stops on a multiple of ten of m_129921_, the point the test name ties to sending. The second
 * test checks that a stopping server and an unloaded level both reset the send throttle.
 */
package en.antinimus.slib.api.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import en.antinimus.slib.api.boost.Boost;
import en.antinimus.slib.example.Host;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A client with its integrated server, plus three player-less levels of the same seed, one per weather. */
class WorldWindSyncTest {
    static Host host;
    static ServerLevel calm;
    static ServerLevel rain;
    static ServerLevel storm;

    /**
     * Every level is built with seed 42, so the three differ only in the weather flags passed
     * here.
     */
    static ServerLevel level(String name, boolean raining, boolean thundering) {
        ServerLevel l = new ServerLevel(host.server, ResourceKey.m_135785_(
                ResourceKey.m_135788_(ResourceLocation.fromNamespaceAndPath("minecraft", "dimension")),
                ResourceLocation.fromNamespaceAndPath("slib", name)), 42L);
        l.setWeather(raining, thundering);
        return l;
    }

    @BeforeAll
    static void load() {
        // The host joins world "rain"; its own level is the one whose wind is sent to the client,
        // unlike the three extra levels.
        host = Host.load(Dist.CLIENT).world("rain");
        calm = level("calm", false, false);
        rain = level("rain", true, false);
        storm = level("storm", true, true);
    }

    /**
     * Always ticks at least once, so a call made while already on a boundary moves on to the next
     * one, for example from 10 to 20, instead of returning at once.
     */
    static void tickToSend() {
        do {
            host.tick();
        } while (host.server.m_129921_() % 10 != 0);
    }

    @Test
    void windFollowsWeatherAndReachesTheClientEveryTenTicks() {
        // Every step ends on a multiple of ten, so the loop leaves the counter at or past 200
        // right after a send.
        while (host.server.m_129921_() < 200) {
            tickToSend();
        }
        float c = WorldWind.server(calm).strength();
        float r = WorldWind.server(rain).strength();
        float s = WorldWind.server(storm).strength();
        assertTrue(c < r && r < s, c + " < " + r + " < " + s);
        // Receiving the sent state is what marks the server as the remote authority on the client.
        assertTrue(WindSync.isRemoteAuthority());
        float sent = WorldWind.server(host.level).strength();
        assertEquals(sent, WorldWind.client().strength());
        assertEquals(WorldWind.server(host.level).wetness(), WorldWind.client().wetness());
        assertEquals(sent, Foliage.global().wind().strength());
        // One tick past the boundary the server wind moves on, but nothing is sent, so the client
        // still holds the value from the last send.
        host.tick();
        assertNotEquals(sent, WorldWind.server(host.level).strength());
        assertEquals(sent, WorldWind.client().strength());
        // Logging out drops the remote authority flag.
        host.forgeBus.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertFalse(WindSync.isRemoteAuthority());
    }

    /** Whether a send now reaches the client (the received state marks the server authoritative). */
    static boolean sends() {
        WindSync.clearRemoteAuthority();
        WindSync.sendDimension(host.level);
        return WindSync.isRemoteAuthority();
    }

    @Test
    void stoppingAndUnloadClearTheSendThrottleAndStoppingShutsBoostDown() {
        tickToSend();
        // Right after a boundary send, the throttle blocks another send on the same tick.
        assertFalse(sends());
        Boost.get().frameMonitor().recordFrameNanos(1_000_000L);
        // Stopping resets the throttle, so the next send goes through, and it also empties the
        // frame samples recorded just before.
        host.forgeBus.post(new ServerStoppingEvent());
        assertTrue(sends());
        assertEquals(0, Boost.get().frameStats().samples());
        assertFalse(sends());
        WorldWind wind = WorldWind.server(host.level);
        // Unloading the level replaces its wind object and resets the throttle as well.
        host.forgeBus.post(new LevelEvent.Unload(host.level));
        assertNotSame(wind, WorldWind.server(host.level));
        assertTrue(sends());
    }
}
