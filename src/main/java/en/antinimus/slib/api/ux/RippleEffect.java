package en.antinimus.slib.api.ux;

import en.antinimus.slib.api.ui.Animation;
import en.antinimus.slib.api.ui.AnimationRunner;
import en.antinimus.slib.api.ui.Rounded;
import en.antinimus.slib.api.ui.ScissorClip;
import en.antinimus.slib.api.ui.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Material-style ripple: a transient radial wave rendered as an accent-tinted circle that expands
 * from the centre of its host rect and fades over the lifetime of its {@link Animation}.
 *
 * <h2>Public API</h2>
 * <pre>
 *   RippleEffect.trigger(x, y, width, height, Style.GOLD);           // default duration
 *   RippleEffect.trigger(x, y, width, height, Style.GOLD, 480L);
 *   RippleEffect.tick(deltaMs);                      // remove terminated ripples
 *   RippleEffect.renderAll(gfx, x, y, w, h);         // render active ripples clipped to the host rect
 *   RippleEffect.clear();                            // dispose every live ripple
 * </pre>
 *
 * <h2>Notes</h2>
 * <ul>
 *   <li>{@link #tick(long)} accepts an explicit per-frame delta so callers can advance the ripple
 *       lifecycle from their own clock. {@link #tick()} forwards a 16 ms baseline.</li>
 *   <li>{@link #renderAll(GuiGraphics, int, int, int, int)} accepts a host bounding-box and clips
 *       its draw calls to that rect via {@link ScissorClip}, so a tooltip-tab ripple cannot leak
 *       onto an underlying widget. Pass {@code (0,0,0,0)} for an unclipped render (screen scope).</li>
 *   <li>An int cap ({@link #MAX_ACTIVE}) evicts the oldest ripple when a fast clicker keeps adding
 *       them.</li>
 * </ul>
 *
 * <p>All registered names use the {@code slib:ripple:*} prefix; the per-instance animation key is
 * {@code slib:ripple:<identityHash>}.</p>
 */
public final class RippleEffect {

    /** Default duration when the caller omits one. */
    public static final long DEFAULT_DURATION_MS = 480L;

    /** Hard cap on simultaneous live ripples. When a new ripple is added past this many active, the oldest is evicted. */
    public static final int MAX_ACTIVE = 32;

    private static final CopyOnWriteArrayList<Ripple> ACTIVE = new CopyOnWriteArrayList<>();

    private RippleEffect() {}

    /**
     * Spawns a ripple centred in the rect {@code (x, y, width, height)}. The ripple uses the
     * caller's {@link Style#easing()} curve for its radius/alpha lerp and the style's accent color.
     */
    public static void trigger(int x, int y, int width, int height, Style style) {
        trigger(x, y, width, height, style, DEFAULT_DURATION_MS);
    }

    /** Spawns a ripple with an explicit {@code durationMs} (overrides {@link #DEFAULT_DURATION_MS}). */
    public static void trigger(int x, int y, int width, int height, Style style, long durationMs) {
        // Evict oldest until the cap leaves a slot open for the new entry.
        while (ACTIVE.size() >= MAX_ACTIVE) {
            // Evicted ripples are disposed so their animation entries leave the runner; an empty
            // list ends the loop.
            Ripple oldest = ACTIVE.isEmpty() ? null : ACTIVE.remove(0);
            if (oldest == null) break;
            oldest.dispose();
        }
        ACTIVE.add(new Ripple(x, y, width, height, style, durationMs));
    }

    /**
     * Advances all active ripples by {@code deltaMs} and removes those that have terminated.
     * Negative deltas are treated as zero.
     */
    public static void tick(long deltaMs) {
        long step = Math.max(0L, deltaMs);
        // Snapshot to avoid concurrent-modification ambiguity while we tear down finished ripples.
        List<Ripple> snapshot = new ArrayList<>(ACTIVE);
        for (Ripple r : snapshot) {
            if (r.advance(step)) {
                r.dispose();
                // Removed only after dispose, so no live ripple is left without its animation
                // entry or the other way round.
                ACTIVE.remove(r);
            }
        }
    }

    /** Advances by a baseline 16 ms frame. Prefer {@link #tick(long)} when you have a real clock. */
    public static void tick() {
        tick(16L);
    }

    /** Drops every active ripple and unregisters its animation. */
    public static void clear() {
        // Every ripple is disposed before the list is emptied, so no animation entry outlives its
        // ripple.
        for (Ripple r : ACTIVE) r.dispose();
        ACTIVE.clear();
    }

    /** Number of currently active ripples. */
    public static int activeCount() { return ACTIVE.size(); }

    /**
     * Renders every active ripple. When {@code clipW} ≤ 0 OR {@code clipH} ≤ 0, the ripples render
     * unclipped. Otherwise every ripple's draw calls are scissor-clipped to
     * {@code (clipX, clipY, clipW, clipH)}, so a tooltip-hosted ripple cannot paint onto the
     * underlying widget.
     */
    public static void renderAll(GuiGraphics gfx, int clipX, int clipY, int clipW, int clipH) {
        if (gfx == null) return;
        boolean clip = clipW > 0 && clipH > 0;
        if (clip) ScissorClip.push(gfx, clipX, clipY, clipW, clipH);
        try {
            for (Ripple r : ACTIVE) r.render(gfx);
        } finally {
            // The pop sits in finally so the scissor stack stays balanced if a ripple's draw
            // throws.
            if (clip) ScissorClip.pop(gfx);
        }
    }

    /**
     * One in-flight ripple. Interpolates the radius from 0 → maxRadius over the {@link Animation}'s
     * easing curve and fades alpha 255 → 0 concurrently.
     */
    private static final class Ripple {
        final int x, y, width, height;
        final Style style;
        final int maxRadius;
        final String animId;
        long elapsedMs;
        final long durationMs;

        Ripple(int x, int y, int width, int height, Style style, long durationMs) {
            this.x = x; this.y = y; this.width = Math.max(1, width); this.height = Math.max(1, height);
            this.style = style == null ? Style.GOLD : style;
            // Durations below 100 ms are raised to 100. Width and height are at least 1, so
            // maxRadius is at least 1.
            this.durationMs = Math.max(100L, durationMs);
            // A 40x20 host gives radius 40, well past the half-diagonal of about 22, so the final
            // circle covers the whole rect.
            this.maxRadius = Math.max(this.width, this.height);
            this.animId = "slib:ripple:" + System.identityHashCode(this);
            this.elapsedMs = 0L;
            AnimationRunner.register(animId,
                Animation.of(0.0, 1.0, this.durationMs, this.style.easing()));
        }

        /** Returns {@code true} when this ripple has finished and can be purged. */
        boolean advance(long deltaMs) {
            elapsedMs += deltaMs;
            // Elapsed time alone ends a ripple even without a runner entry. At 480 ms, tick() ends
            // it after 30 calls.
            if (elapsedMs >= durationMs) return true;
            // Also finished once the runner reports the animation as done.
            return !AnimationRunner.isActive(animId)
                && AnimationRunner.valueOr(animId, 1.0) >= 0.999;
        }

        /** Removes our animation from {@link AnimationRunner} so the registry doesn't leak. */
        void dispose() {
            AnimationRunner.forget(animId);
        }

        void render(GuiGraphics gfx) {
            // Prefers the runner's eased value and falls back to the elapsed fraction, for example
            // 120 of 480 ms gives 0.25.
            double t = AnimationRunner.valueOr(animId, Math.min(1.0, (double) elapsedMs / durationMs));
            t = Math.max(0.0, Math.min(1.0, t));
            int r = Math.max(1, (int) Math.round(maxRadius * t));
            // maxRadius 40 at t = 0.25 gives r = 10 and alpha round(191.25) = 191. At t = 1 alpha
            // is 0 and nothing is drawn.
            int alpha = (int) Math.round(255.0 * (1.0 - t));
            if (alpha <= 0) return;
            // Build the fill color as a-prefix over the style's accent (alpha-attenuated).
            int color = (alpha << 24) | (style.accentColor() & 0x00FFFFFF);
            int cx = x + width / 2;
            int cy = y + height / 2;
            // A square of side 2r with corner radius r, centred on the host rect.
            Rounded.draw(gfx.m_280168_(), cx - r, cy - r, r * 2, r * 2, r, color);
        }
    }
}
