/*
 * Drives the failover on a dedicated-server host by calling host.tick, checking the states of
 * modules that fail inside runSafely or getSafely. The host, executor and module registry are
 * static and shared by every test in the class.
 */
package en.antinimus.slib.sbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;

import en.antinimus.slib.example.Host;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SBS on a dedicated server: the host's server ticks are the failover's clock. */
class FailoverServerTest {
    static Host host;
    static SafeExecutor executor;

    @BeforeAll
    static void load() {
        host = Host.load(Dist.DEDICATED_SERVER).world("clear");
        host.tick();
        executor = Failover.get().executor();
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            host.tick();
        }
    }

    static ModuleState state(String module) {
        return Failover.get().registry().stateOf(module);
    }

    @Test
    void failingModuleCoolsDownUntilExpiryAndIsIsolatedAfterThreeFailuresInTheWindow() {
        AtomicInteger runs = new AtomicInteger();
        Runnable fails = () -> {
            runs.incrementAndGet();
            throw new IllegalStateException("boom");
        };
        // Each round has three steps. A failure runs the task. A retry 99 ticks later is skipped
        // while the module cools down. One more tick makes 100, so the next round's call runs
        // again. The third failure within the window isolates the module instead of cooling it
        // down.
        for (int failure = 1; failure <= 3; failure++) {
            executor.runSafely("server-mod", fails);
            assertEquals(failure, runs.get());
            assertEquals(failure < 3 ? ModuleState.COOLDOWN : ModuleState.ISOLATED, state("server-mod"));
            ticks(99);
            executor.runSafely("server-mod", fails);
            assertEquals(failure, runs.get());
            ticks(1);
        }
        assertEquals(ModuleState.ISOLATED, state("server-mod"));
        executor.runSafely("server-mod", fails);
        assertEquals(3, runs.get());
        CrashReport report = Failover.get().registry().latestReport();
        assertEquals("server-mod", report.module());
        assertEquals("minecraft:overworld", report.levelId());
        // The latest report carries the game time of the third failure, which came 100 ticks
        // before the loop ended.
        assertEquals(host.server.m_129921_() - 100, report.gameTime());
        assertFalse(Failover.get().hasPending());
        assertNull(Failover.get().pending());

        // A crash that a mod reports itself, a window later, leaves the module isolated.
        ticks(1200);
        // A failure reported through handleCrash 1200 ticks later does not lift the isolation,
        // even after 100 more ticks.
        Failover.get().handleCrash("server-mod", new IllegalStateException("late"));
        ticks(100);
        assertEquals(ModuleState.ISOLATED, state("server-mod"));
    }

    @Test
    void getSafelyFallsBackWhileCoolingAndBadLabelsThrow() {
        AtomicInteger calls = new AtomicInteger();
        assertEquals("fallback", executor.getSafely("lookup", () -> {
            calls.incrementAndGet();
            throw new IllegalStateException("no");
        }, "fallback"));
        // While "lookup" cools down, the supplier is not called and the fallback is returned, so
        // calls stays at 1.
        assertEquals("fallback", executor.getSafely("lookup", () -> "v" + calls.incrementAndGet(), "fallback"));
        assertEquals(1, calls.get());
        ticks(100);
        assertEquals("v2", executor.getSafely("lookup", () -> "v" + calls.incrementAndGet(), "fallback"));
        assertEquals(ModuleState.ENABLED, state("lookup"));
        // Null and empty module labels are both rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> executor.runSafely(null, () -> { }));
        assertThrows(IllegalArgumentException.class, () -> executor.getSafely("", () -> 1, 0));
    }

    @Test
    void levelIdFallsBackToTheWorldNameThenEmpty() {
        try {
            ServerLifecycleHooks.setCurrentServer(new MinecraftServer("elsewhere"));
            assertEquals("elsewhere", SbsServer.resolveLevelId());
            ServerLifecycleHooks.setCurrentServer(null);
            assertEquals("", SbsServer.resolveLevelId());
        } finally {
            // Puts the host's server back as current, since the other tests use the same static
            // state.
            ServerLifecycleHooks.setCurrentServer(host.server);
        }
    }
}
