package en.antinimus.slib.api.ui;

import en.antinimus.slib.api.ux.RippleEffect;
import en.antinimus.slib.api.ux.Toast;
import en.antinimus.slib.api.ux.Tooltip;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Single client-side tick bridge for the SLib animation runner.
 *
 * <p>Every client render frame advances the {@link AnimationRunner} and then
 * drives the toast / tooltip / ripple helpers with the same delta, so widgets
 * reading {@link AnimationRunner#valueOr} animate without any extra wiring.</p>
 */
@Mod.EventBusSubscriber(modid = "slib", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class AnimationTicker {

    private AnimationTicker() {}

    /**
     * Because the class is subscribed with Dist.CLIENT, this handler is registered only on the
     * client.
     */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Runs once at the START of the client render tick, before any
        // widget renders, so values read during rendering are for this frame.
        if (event.phase != TickEvent.Phase.START) return;

        // 1. Advance the animation runner to the current wall-clock delta.
        AnimationRunner.tick();

        // 2. Drive time-based helpers with the same delta; frames with a
        //    zero delta are skipped.
        long delta = Math.max(0L, AnimationRunner.lastDeltaMs());
        // The delta is already clamped to 0..100 ms by tick(). A zero delta happens on the first
        // frame and when frames arrive under 1 ms apart, and the helpers skip such frames.
        if (delta > 0L) {
            Toast.tick(delta);
            Tooltip.tick(delta);
            RippleEffect.tick(delta);
        }
    }
}
