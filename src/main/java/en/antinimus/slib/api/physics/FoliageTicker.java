package en.antinimus.slib.api.physics;

import en.antinimus.slib.Entry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side driver for the {@link Foliage} global simulation, ticked from the
 * render tick at frame cadence.
 *
 * <p>Each frame: taps the local player for focus and stepping disturbances,
 * adapts quality to the smoothed frame time, and advances the {@link WorldWind}
 * client simulation and the global {@link FoliageSim} with a clamped delta.</p>
 *
 * <p>Opt out with {@link #setEnabled(boolean)}.</p>
 */
@Mod.EventBusSubscriber(modid = "slib", bus = Mod.EventBusSubscriber.Bus.FORGE,
    value = Dist.CLIENT)
public final class FoliageTicker {

    private static volatile boolean enabled = true;
    private static volatile boolean autoFocus = true;
    private static volatile boolean autoQuality = true;
    private static long lastNanos = 0L; // 0 = no baseline; the next frame uses a nominal delta
    private static float emaFrameMs = 16f;       // EMA of measured frame time
    private static int frames;
    /**
     * NaN means no step has happened yet, so the first movement always counts as far enough.
     */
    private static float lastStepX = Float.NaN;
    private static float lastStepZ = Float.NaN;
    /**
     * This is the number of seconds before another playerStep may fire.
     */
    private static float stepCooldown;

    private FoliageTicker() {}

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** Keep the global LOD focus glued to the player (or camera) each frame. */
    public static void setAutoFocus(boolean value) {
        autoFocus = value;
    }

    /** Auto-scale global sim quality from the smoothed frame time. */
    public static void setAutoQuality(boolean value) {
        autoQuality = value;
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (!enabled || event.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91104_()) {
            // Reset the baseline: the next live frame must treat its own delta as fresh.
            lastNanos = 0L;
            return;
        }
        if (mc.f_91073_ == null) {
            // No world: no delta accumulation, and the next frame starts a fresh baseline.
            lastNanos = 0L;
            return;
        }

        long now = System.nanoTime();
        float dt;
        if (lastNanos == 0L) {
            // No baseline yet: use one nominal frame.
            dt = Foliage.FRAME_DT;
        } else {
            dt = (now - lastNanos) * 1.0e-9f; // seconds since last real frame
        }
        lastNanos = now;
        // A non-finite or backward delta falls back to one nominal frame.
        if (dt < 0f || Float.isNaN(dt) || Float.isInfinite(dt)) {
            dt = Foliage.FRAME_DT;
        }
        // This is the same 50 ms cap as FoliageSim.tick, so frameMs never exceeds 50.
        if (dt > 0.05f) {
            dt = 0.05f;
        }

        float frameMs = dt * 1000f;
        // Each frame has weight 0.1: a steady 16 ms followed by one 50 ms frame moves the average
        // to 19.4.
        emaFrameMs = emaFrameMs * 0.9f + frameMs * 0.1f;
        frames++;
        stepCooldown = Math.max(0f, stepCooldown - dt);

        FoliageSim sim = Foliage.global();

        // Auto-focus + stepping from the local player.
        if (autoFocus) {
            LocalPlayer player = mc.f_91074_;
            if (player != null) {
                Vec3 p = player.m_20182_();
                float px = (float) p.f_82479_;
                float py = (float) p.f_82480_;
                float pz = (float) p.f_82481_;
                // Focus is set before sim.tick so this frame's LOD uses the current position.
                sim.focus().set(px, py, pz);

                double speed = player.m_20184_().m_165924_();
                if (speed > 0.03 && stepCooldown <= 0f) {
                    // 0.04 is a squared distance, so the player must have moved more than 0.2
                    // units since the last step.
                    boolean movedEnough = Float.isNaN(lastStepX)
                        || (px - lastStepX) * (px - lastStepX) + (pz - lastStepZ) * (pz - lastStepZ) > 0.04f;
                    if (movedEnough) {
                        // Speed is scaled by 4 and capped at 1.5. The 0.03 gate maps to 0.12,
                        // which is above playerStep's 0.05 floor.
                        sim.playerStep(px, pz, (float) Math.min(1.5, speed * 4.0));
                        lastStepX = px;
                        lastStepZ = pz;
                        stepCooldown = 0.08f; // ~12 /s cap on disturbance events
                    }
                }
            } else if (mc.f_91063_ != null && mc.f_91063_.m_109153_() != null) {
                Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
                sim.focus().set((float) cam.f_82479_, (float) cam.f_82480_, (float) cam.f_82481_);
            }
        }

        // Frame-time-driven quality nudge (cheap hysteresis).
        if (autoQuality && (frames & 15) == 0) {
            adaptQuality(sim);
        }

        // Errors are logged and swallowed so a failing tick does not abort the render tick; it
        // logs again on every frame that fails.
        try {
            WorldWind.client().driveFoliage(true).tickClient(mc.f_91073_, dt);
            sim.tick(dt);
        } catch (Throwable t) {
            Entry.logger().error("Slib foliage tick failed: {}", t.toString());
        }
    }

    private static void adaptQuality(FoliageSim sim) {
        float q = sim.quality();
        // Between 13.5 and 18 ms quality is left alone, so it does not flip back and forth. Drops
        // (0.08 or 0.04) are larger than the rise (0.03). A slow frame never raises quality: the
        // smaller drop stops at 0.45 but leaves a quality already below it alone.
        if (emaFrameMs > 22f) {
            q = Math.max(0.35f, q - 0.08f);
        } else if (emaFrameMs > 18f) {
            q = Math.min(q, Math.max(0.45f, q - 0.04f));
        } else if (emaFrameMs < 13.5f) {
            q = Math.min(1.0f, q + 0.03f);
        }
        // Changes of 0.01 or less skip the budget rescale; at quality 1.0 with fast frames nothing
        // is called.
        if (Math.abs(q - sim.quality()) > 0.01f) {
            sim.quality(q);
        }
    }

    /** Smoothed frame time in ms, for diagnostics overlays. */
    public static float averageFrameMs() {
        return emaFrameMs;
    }
}
