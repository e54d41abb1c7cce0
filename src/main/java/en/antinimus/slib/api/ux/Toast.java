/*
 * Keeps a shared, bounded queue of notifications whose on-screen life is driven by named
 * animations in AnimationRunner. Each Entry registers its slide-in animation when constructed;
 * tick gives dwell time only to the first MAX_VISIBLE live entries, dismisses an entry once its
 * dwell reaches its duration, and that dismissal replaces the slide-in with a slide-out starting
 * from the current value. When the slide-out is over, tick removes the entry and forgets both
 * animation ids. renderAll stacks drawable entries down from the top-right corner, sliding and
 * fading each by its visual progress.
 */
package en.antinimus.slib.api.ux;

import en.antinimus.slib.api.ui.Animation;
import en.antinimus.slib.api.ui.AnimationRunner;
import en.antinimus.slib.api.ui.Fonts;
import en.antinimus.slib.api.ui.Rounded;
import en.antinimus.slib.api.ui.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Toast notification queue with slide-in / dwell / slide-out lifecycle.
 *
 * <p>Toasts are rendered along the top-right of the screen by default. The
 * {@link #tick(long)} method advances timers and pops finished toasts off the
 * queue; {@link #renderAll(GuiGraphics)} draws the active stack.</p>
 */
@SuppressWarnings("null")
public final class Toast {

    /**
     * Every entry created by show gets this dwell time; the Entry constructor raises anything
     * under 400 ms to 400.
     */
    public static final long DEFAULT_DURATION_MS = 3_000L;
    public static final int MAX_VISIBLE = 5;
    /**
     * Hard cap on queue length: show evicts from the head before adding, so the queue never holds
     * more than this many entries.
     */
    public static final int MAX_QUEUED = 24;

    public enum Level { INFO, SUCCESS, WARNING, ERROR }

    private Toast() { /* prevent instantiation */ }

    /**
     * Copy-on-write list, so renderAll and clear iterate a snapshot, and removals made during tick
     * cannot throw ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<Entry> QUEUE = new CopyOnWriteArrayList<>();

    /** Show a toast. Uses {@link Style#GOLD}. */
    public static Entry show(Level level, String title, String body) {
        // A null title becomes an empty literal, but a null body stays null so render draws only
        // the title line.
        return show(level, Component.m_237113_(title == null ? "" : title),
                body == null ? null : Component.m_237113_(body));
    }

    /** Show a toast with explicit components. */
    public static Entry show(Level level, Component title, Component body) {
        // New entries are appended, so index 0 is the oldest; with 24 queued, one is evicted and
        // the new one brings the count back to 24. Evicted entries forget their animation ids so
        // the runner keeps no stale state.
        while (QUEUE.size() >= MAX_QUEUED) {
            Entry oldest = QUEUE.isEmpty() ? null : QUEUE.remove(0);
            if (oldest == null) break;
            oldest.disposeAnimations();
        }
        // All toasts use the default duration and GOLD style; creating the Entry already starts
        // its slide-in.
        Entry e = new Entry(level == null ? Level.INFO : level, title, body, DEFAULT_DURATION_MS, Style.GOLD);
        QUEUE.add(e);
        return e;
    }

    public static Entry success(String title, String body) { return show(Level.SUCCESS, title, body); }
    public static Entry info(String title, String body) { return show(Level.INFO, title, body); }
    public static Entry warning(String title, String body) { return show(Level.WARNING, title, body); }
    public static Entry error(String title, String body) { return show(Level.ERROR, title, body); }

    /**
     * Animations are disposed before clearing, since entries removed without this would leave
     * their ids registered in the runner.
     */
    public static void clear() {
        for (Entry e : QUEUE) {
            e.disposeAnimations();
        }
        QUEUE.clear();
    }

    public static int size() { return QUEUE.size(); }

    public static void tick(long deltaMs) {
        // A negative delta is treated as zero, so timers never run backwards.
        long step = Math.max(0L, deltaMs);
        // Only the first MAX_VISIBLE entries advance their timers.
        List<Entry> snapshot = new ArrayList<>(QUEUE);
        // Counts live entries in queue order; only the first MAX_VISIBLE advance. With 7 live
        // entries and a 16 ms step, entries 1 to 5 gain 16 ms while 6 and 7 keep waiting without
        // aging.
        int visibleSlots = 0;
        for (Entry e : snapshot) {
            // Entries that have already finished are pruned first, so they do not take a visible
            // slot.
            if (e.shouldRemove()) {
                e.disposeAnimations();
                QUEUE.remove(e);
                continue;
            }
            boolean inVisibleSlot = visibleSlots < MAX_VISIBLE;
            if (inVisibleSlot) visibleSlots++;
            // -1 marks an entry never ticked, and render skips it; the first tick sets it to 0
            // even outside the visible slots.
            if (e.elapsedMs < 0L) {
                e.elapsedMs = 0L;
                // slide in already started by the Entry constructor
            }
            if (inVisibleSlot) {
                e.elapsedMs += step;
                // Fires once: with 16 ms steps the timer reaches 3008 on the 188th tick, which
                // passes 3000 and starts the slide-out.
                if (!e.dismissed && e.elapsedMs >= e.durationMs) {
                    e.dismiss();
                }
            }
            // Checked again after a possible dismissal, so an entry whose slide-out ends at once
            // is removed in this same tick.
            if (e.shouldRemove()) {
                e.disposeAnimations();
                QUEUE.remove(e);
            }
        }
    }

    public static void renderAll(GuiGraphics gfx) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || gfx == null) return;
        int screenW = mc.m_91268_().m_85445_();
        int margin = 16;
        int slotH = 64;
        int slotGap = 8;
        // One third of the screen width, kept within 180..360; a width of 480 gives 160, raised to
        // 180, so x = 480 - 180 - 16 = 284.
        int toastW = Math.min(360, Math.max(180, screenW / 3));
        int x = screenW - toastW - margin;
        int y = margin;
        int idx = 0;
        for (Entry e : QUEUE) {
            // Only entries actually drawn advance idx, so hidden or finished entries leave no gap;
            // slot idx sits at y = 16 + idx * 72.
            if (e.shouldRemove()) continue;
            if (e.visualProgress() <= 0.001) continue;
            if (idx >= MAX_VISIBLE) break;
            int ty = y + idx * (slotH + slotGap);
            e.render(gfx, x, ty, toastW, slotH);
            idx++;
        }
    }

    /**
     * One notification: its content, its dwell timer and the two animation ids it owns in the
     * shared runner.
     */
    public static final class Entry {
        final Level level;
        final Component title;
        final Component body;
        final long durationMs;
        final Style style;
        /**
         * Ids include the identity hash, so each entry's animations are keyed apart from other
         * entries'.
         */
        final String slideInId;
        final String slideOutId;
        long elapsedMs;
        boolean dismissed;

        Entry(Level level, Component title, Component body, long durationMs, Style style) {
            this.level = level;
            this.title = title == null ? Component.m_237119_() : title;
            this.body = body;
            this.durationMs = Math.max(400L, durationMs);
            this.style = style == null ? Style.GOLD : style;
            this.slideInId = "slib:toast:in:" + System.identityHashCode(this);
            this.slideOutId = "slib:toast:out:" + System.identityHashCode(this);
            this.elapsedMs = -1L;
            AnimationRunner.register(this.slideInId, Animation.of(0.0, 1.0, this.style.animationMs(), this.style.easing()));
        }

        /**
         * Idempotent. The slide-out starts from the current slide-in value, so a toast dismissed
         * halfway in reverses smoothly; if it is at or below 0.02, no slide-out is registered and
         * any old one is forgotten.
         */
        public Entry dismiss() {
            if (!dismissed) {
                dismissed = true;
                double from = AnimationRunner.valueOr(this.slideInId, 1.0);
                AnimationRunner.cancel(this.slideInId);
                if (from <= 0.02) {
                    AnimationRunner.forget(this.slideOutId);
                    return this;
                }
                AnimationRunner.register(this.slideOutId, Animation.of(from, 0.0, this.style.animationMs(), this.style.easing()));
            }
            return this;
        }

        /**
         * True once dismissed and the slide-out is either gone from the runner or has settled at
         * or below 0.02 and stopped running.
         */
        public boolean isDismissed() {
            if (!dismissed) {
                return false;
            }
            if (!AnimationRunner.has(this.slideOutId) && !AnimationRunner.isActive(this.slideOutId)) {
                return true;
            }
            return AnimationRunner.valueOr(this.slideOutId, 0.0) <= 0.02 && !AnimationRunner.isActive(this.slideOutId);
        }

        boolean shouldRemove() {
            return isDismissed();
        }

        /**
         * Without a registered animation a live entry counts as fully shown (1.0) and a dismissed
         * one as hidden (0.0).
         */
        double visualProgress() {
            if (dismissed) {
                return AnimationRunner.valueOr(this.slideOutId, 0.0);
            }
            return AnimationRunner.valueOr(this.slideInId, 1.0);
        }

        void disposeAnimations() {
            AnimationRunner.forget(this.slideInId);
            AnimationRunner.forget(this.slideOutId);
        }

        public Level level() { return level; }
        public Component title() { return title; }
        public Component body() { return body; }

        void render(GuiGraphics gfx, int x, int y, int w, int h) {
            if (elapsedMs < 0L) {
                return;
            }
            double progress = Math.max(0.0, Math.min(1.0, visualProgress()));
            if (progress <= 0.001) {
                return;
            }
            // Slides in from the right: at progress 0.5 and width 360, dx = round(0.5 * 392) = 196
            // px, and alpha = round(127.5) = 128.
            int dx = (int) Math.round((1.0 - progress) * (w + 32));
            int tx = x + dx;
            int alpha = Math.max(0, Math.min(255, (int) Math.round(255.0 * progress)));
            int barColor = levelColor();
            // The computed alpha replaces the style colour's own alpha, so background, outline and
            // text fade together.
            int bgColor = (alpha << 24) | (style.surfaceColor() & 0xFFFFFF);
            int outlineColor = (alpha << 24) | (style.borderColor() & 0xFFFFFF);
            Rounded.draw(gfx.m_280168_(), tx, y, w, h, style.cornerRadius(), bgColor);
            if (style.borderWidth() > 0) {
                Rounded.drawOutline(gfx.m_280168_(), tx, y, w, h, style.cornerRadius(), style.borderWidth(), outlineColor);
            }
            // Accent bar (left vertical stripe) for level.
            int barW = 4;
            // The level stripe is inset 8 px from the top and bottom edges.
            Rounded.draw(gfx.m_280168_(), tx, y + 8, barW, h - 16, 2, (alpha << 24) | (barColor & 0xFFFFFF));
            int textX = tx + barW + 12;
            int titleY = y + 10;
            Fonts.draw(gfx, title, textX, titleY, (alpha << 24) | (style.textColor() & 0xFFFFFF), Fonts.Role.TITLE);
            if (body != null) {
                int bodyY = titleY + 14;
                Fonts.draw(gfx, body, textX, bodyY, (alpha << 24) | (style.mutedTextColor() & 0xFFFFFF), Fonts.Role.BODY);
            }
        }

        /**
         * INFO follows the style's accent colour; the other levels use fixed colours.
         */
        int levelColor() {
            return switch (level) {
                case SUCCESS -> 0xFF8FCB7B;
                case WARNING -> 0xFFE4B95B;
                case ERROR -> 0xFFB8443A;
                case INFO -> style.accentColor();
            };
        }
    }
}
