/*
 * The test sets both level clocks to 50 000 and registers a server-tick END handler whose task
 * fails on every call through runSafely. After 100 ticks the task has run once and its module is
 * in COOLDOWN. One more tick lets it run again, so the cooldown ends 100 ticks after the failure
 * even though game time starts far ahead of the tick count.
 */
package en.antinimus.slib.sbs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import en.antinimus.slib.example.Host;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.junit.jupiter.api.Test;

/** SBS in single player: the integrated server and the client feed the failover one clock. */
class FailoverClockTest {

    @Test
    void serverTickFailureCoolsDownInASavedWorldAheadOfTheTickCount() {
        Host host = Host.load(Dist.CLIENT).world("clear");
        host.level.setGameTime(50_000);
        host.clientLevel.setGameTime(50_000);
        AtomicInteger runs = new AtomicInteger();
        host.forgeBus.register(new Object() {
            @SubscribeEvent
            public void onServerTick(TickEvent.ServerTickEvent event) {
                if (event.phase == TickEvent.Phase.END) {
                    Failover.get().executor().runSafely("server-mod", () -> {
                        runs.incrementAndGet();
                        throw new IllegalStateException("boom");
                    });
                }
            }
        });
        for (int i = 0; i < 100; i++) {
            host.tick();
        }
        assertEquals(1, runs.get());
        assertEquals(ModuleState.COOLDOWN, Failover.get().registry().stateOf("server-mod"));
        host.tick();
        assertEquals(2, runs.get());
    }
}
