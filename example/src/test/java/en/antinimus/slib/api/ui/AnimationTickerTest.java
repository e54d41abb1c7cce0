/*
 * Checks that AnimationRunner and the Tooltip, RippleEffect and Toast helpers all advance together
 * on a render frame, using one shared and capped delta. slowFrame sleeps past 100 ms, so each
 * frame advances exactly 100 ms, and the linear 0-to-10 animation over 250 ms reads 4, then 8,
 * then finishes at 10 alongside the helpers. The other two tests call AnimationRunner.tick
 * directly: ticks less than a millisecond apart still add up, and a cancelled animation keeps its
 * value until forget removes it. The runner holds shared state, so those tests clear it before and
 * after.
 */
package en.antinimus.slib.api.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import en.antinimus.slib.api.ux.RippleEffect;
import en.antinimus.slib.api.ux.Toast;
import en.antinimus.slib.api.ux.Tooltip;
import en.antinimus.slib.example.Host;

import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

class AnimationTickerTest {

    /** A frame more than 100 ms after the last one: the runner's delta is capped to exactly 100. */
    private static void slowFrame(Host host) throws InterruptedException {
        // Any pause longer than 100 ms gives the same 100 ms step.
        Thread.sleep(115);
        host.frame();
    }

    @Test
    void renderTickStartAdvancesRunnerAndHelpersWithOneDelta() throws InterruptedException {
        Host host = Host.load(Dist.CLIENT).world("clear");
        AnimationRunner.register("test:a", Animation.of(0, 10, 250, Easing.LINEAR));
        // Delay 0 and duration 250 match the animation, so the tooltip ends in the same tick as
        // the others.
        Tooltip.show(10, 10, 10, 10, Component.m_237113_("tip"), Tooltip.Position.BELOW, null).delay(0).duration(250);
        RippleEffect.trigger(0, 0, 10, 10, null, 250L);
        Toast.Entry toast = Toast.info("t", null);

        host.frame(); // the first frame only sets the clock
        assertEquals(0.0, AnimationRunner.valueOr("test:a", -1), 1e-9);
        slowFrame(host);
        // 100 of 250 ms on a linear run from 0 to 10 gives 4.
        assertEquals(4.0, AnimationRunner.valueOr("test:a", -1), 1e-9);
        assertEquals(100L, AnimationRunner.lastDeltaMs());
        toast.dismiss(); // slides out from 1 - 0.5^3 over 200 ms
        // END does not tick again.
        host.forgeBus.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
        Thread.sleep(115);
        host.forgeBus.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
        // Two END posts with a sleep between them leave the value at 4.
        assertEquals(4.0, AnimationRunner.valueOr("test:a", -1), 1e-9);
        slowFrame(host);
        // 200 ms gives 8, and all three helpers are still alive.
        assertEquals(8.0, AnimationRunner.valueOr("test:a", -1), 1e-9);
        assertEquals(1, Tooltip.size());
        assertEquals(1, RippleEffect.activeCount());
        assertEquals(1, Toast.size());
        slowFrame(host);
        // 250 ms reached: all four finished in the same render tick.
        assertFalse(AnimationRunner.isActive("test:a"));
        // The value is clamped at the end value 10 rather than running to 12 at 300 ms, and it
        // stays readable after the animation stops.
        assertEquals(10.0, AnimationRunner.valueOr("test:a", -1), 1e-9);
        assertEquals(0, Tooltip.size());
        assertEquals(0, RippleEffect.activeCount());
        assertEquals(0, Toast.size());
        slowFrame(host);
        // A later frame leaves a finished animation at 10.
        assertEquals(10.0, AnimationRunner.valueOr("test:a", -1), 1e-9);
    }

    @Test
    void ticksLessThanAMillisecondApartStillAdvance() {
        // Removes entries left behind by the first test.
        AnimationRunner.clear();
        AnimationRunner.register("fast", Animation.of(0, 1, 1000, Easing.LINEAR));
        AnimationRunner.tick(); // the first tick only sets the clock
        long start = System.nanoTime();
        // The calls here are well under 1 ms apart, so the value only grows if fractional deltas
        // are kept; 40 ms of a 1000 ms run is 0.04, and the check accepts 0.035.
        while (System.nanoTime() - start < 40_000_000L) {
            AnimationRunner.tick();
        }
        assertTrue(AnimationRunner.valueOr("fast", -1) >= 0.035, "" + AnimationRunner.valueOr("fast", -1));
        AnimationRunner.clear();
    }

    @Test
    void cancelKeepsTheValueReachedUntilForgotten() throws InterruptedException {
        AnimationRunner.clear();
        AnimationRunner.register("c", Animation.of(0, 1, 1000, Easing.LINEAR));
        AnimationRunner.tick(); // the first tick only sets the clock
        Thread.sleep(30);
        AnimationRunner.tick();
        double reached = AnimationRunner.valueOr("c", -1);
        AnimationRunner.cancel("c");
        Thread.sleep(30);
        AnimationRunner.tick();
        // After cancel, the tick 30 ms later leaves the value exactly where it stopped.
        assertTrue(reached > 0 && AnimationRunner.valueOr("c", -1) == reached);
        assertFalse(AnimationRunner.isActive("c"));
        assertTrue(AnimationRunner.has("c"));
        // forget drops the entry, so valueOr falls back to -1.
        AnimationRunner.forget("c");
        assertEquals(-1.0, AnimationRunner.valueOr("c", -1), 1e-9);
    }
}
