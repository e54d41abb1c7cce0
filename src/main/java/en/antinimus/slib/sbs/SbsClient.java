package en.antinimus.slib.sbs;

import en.antinimus.slib.Entry;
import en.antinimus.slib.api.boost.Boost;
import en.antinimus.slib.api.render.Render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side bridge into SBS plus the runtime boost wiring.
 *
 * <ul>
 *   <li>{@link #onClientTick} advances the failover game time and shows a pending
 *       crash warning while in a world with no screen open.</li>
 *   <li>{@link #onRenderFrame} samples frame times into the Boost frame monitor
 *       and logs a rate-limited "frame degraded" line.</li>
 *   <li>{@link #onRenderGui} drains queued {@link Render} work after the GUI renders.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "slib", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SbsClient {

    /**
     * 0 means no frame has been seen yet; the first frame only sets the baseline.
     */
    private static long lastFrameNanos = 0L;
    private static long lastDegradedLogNanos = 0L;

    private SbsClient() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The event fires for both phases; filtering to END runs this once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) {
            return;
        }
        // Game time advances only while this is non-null; otherwise cooldowns keep their old clock
        // and do not expire.
        if (mc.f_91073_ != null) {
            long gameTime = mc.f_91073_.m_46467_();
            Failover.get().updateGameTime(gameTime);
        }
        // When either check fails the report stays queued and is retried on a later tick.
        if (mc.f_91073_ != null && mc.f_91080_ == null) {
            CrashReport report = Failover.get().popPending();
            if (report != null) {
                // The check above makes this null, so dismissing the warning passes null back.
                Screen parent = mc.f_91080_;
                mc.m_91152_(new WarningScreen(parent, report));
            }
        }
    }

    @SubscribeEvent
    public static void onRenderFrame(RenderLevelStageEvent event) {
        // One stage per frame, so the gap between calls is one frame time.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        long now = System.nanoTime();
        if (lastFrameNanos > 0L) {
            long frameNanos = now - lastFrameNanos;
            // Discard implausible frame times, e.g. after the game was paused or minimised.
            if (frameNanos > 0L && frameNanos < 250_000_000L) {
                Boost.get().frameMonitor().recordFrameNanos(frameNanos);
                // Rate-limit to once per 2 s so a borderline-degraded run doesn't
                // spam the log file.
                if (Boost.get().isFrameDegraded()
                        && (now - lastDegradedLogNanos) > 2_000_000_000L) {
                    lastDegradedLogNanos = now;
                    Entry.logger().warn("SBS frame degraded: {}",
                            Boost.get().frameStats().summary());
                }
            }
        }
        // The baseline moves even for a discarded delta, so the next frame is measured normally.
        lastFrameNanos = now;
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // Queued render work is drained only when graphics are supplied.
        if (event.getGuiGraphics() != null) {
            Render.drain(event.getGuiGraphics().m_280168_());
        }
    }
}
