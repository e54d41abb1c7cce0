package en.antinimus.slib.api.ux;

import en.antinimus.slib.api.ui.Animation;
import en.antinimus.slib.api.ui.AnimationRunner;
import en.antinimus.slib.api.ui.Rounded;
import en.antinimus.slib.api.ui.ScissorClip;
import en.antinimus.slib.api.ui.Style;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import org.lwjgl.glfw.GLFW;

/**
 * Slide-in panels from the four screen edges. {@link #render} draws the surface at the current
 * animation offset; {@link #open} slides in; {@link #close} slides out.
 *
 * <h2>Public API</h2>
 * <pre>
 *   Drawer.open(Drawer.Side.LEFT, "settings", Style.GOLD, 200L);           // animate in
 *   Drawer.toggle(Drawer.Side.RIGHT, "help", Style.GOLD, 200L);            // open / close
 *   if (Drawer.isOpen(Drawer.Side.LEFT, "settings")) ...                   // animation-aware
 *   if (Drawer.blocksInput(Drawer.Side.LEFT, "settings")) ...              // intent-aware (modal trap)
 *   if (Drawer.trapsClick(side, scope, mx, my, w, h, sw, sh)) ...          // overlay drawer swallows click
 *   String scopeKey = Drawer.animKey(Drawer.Side.LEFT, "settings");        // anim id for AnimationRunner
 *   int id = Drawer.animId(Drawer.Side.LEFT, "settings");
 *   Drawer.render(gfx, side, scope, w, h, sw, sh, Style.GOLD, () -> { ... draw content ... });
 * </pre>
 *
 * <h2>Overlay-lifecycle helpers</h2>
 * <ul>
 *   <li>{@link #animKey} / {@link #animId} — the canonical animation-id string (and its hash) used as
 *       the key in {@link en.antinimus.slib.api.ui.AnimationRunner}.</li>
 *   <li>{@link #isOpenIntent} — true from {@link #open} until {@link #close} is called, independent
 *       of the animation curve. Use this for input gating.</li>
 *   <li>{@link #trapsClick} — true iff the drawer is open AND the cursor lies on its rendered
 *       surface (the area from the edge inward by the drawer's width/height). Overlays route their
 *       {@code mouseClicked} override through this and {@code return true} to swallow the event.</li>
 *   <li>{@link #blocksInput} — alias of {@link #isOpenIntent}, named for the gating intent.</li>
 *   <li>{@link #trapsKey} — keyboard variant; same predicate.</li>
 * </ul>
 */
public final class Drawer {

    public enum Side { LEFT, RIGHT, TOP, BOTTOM }

    public record Bounds(int x, int y, int w, int h) {
        public boolean contains(int mx, int my) {
            // Half-open: x and y are inclusive, x + w and y + h exclusive.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private static final Set<String> OPEN_INTENT = ConcurrentHashMap.newKeySet();

    private Drawer() {}

    /** Returns the canonical animation-id string for {@code (side, scope)}. */
    public static String animKey(Side side, String scope) { return id(side, scope); }

    /** Returns the integer animation id (used when the caller wants an int key). */
    public static int animId(Side side, String scope) { return id(side, scope).hashCode(); }

    /** Whether the user has requested open (persists across the slide animation). */
    public static boolean isOpenIntent(Side side, String scope) { return OPEN_INTENT.contains(id(side, scope)); }

    /** Whether the surface is currently at any non-zero offset (animation-aware). */
    public static boolean isOpen(Side side, String scope) {
        String key = id(side, scope);
        // Either the user has asked to open, or the surface hasn't finished closing yet.
        return OPEN_INTENT.contains(key) || AnimationRunner.valueOr(key, 0.0) > 0.001;
    }

    /** Whether the surface is currently visible. Mirrors {@link #isOpen} for API clarity. */
    public static boolean isVisible(Side side, String scope) { return isOpen(side, scope); }

    /** Whether the drawer should block input — true from {@link #open} until {@link #close}. */
    public static boolean blocksInput(Side side, String scope) { return isOpenIntent(side, scope); }

    public static void toggle(Side side, String scope, Style style, long durationMs) {
        String key = id(side, scope);
        if (OPEN_INTENT.contains(key)) close(side, scope, style, durationMs);
        else open(side, scope, style, durationMs);
    }

    public static void open(Side side, String scope, Style style, long durationMs) {
        String key = id(side, scope);
        OPEN_INTENT.add(key);
        // Starts from the current progress, so reversing mid-slide continues from where the
        // surface is instead of jumping to 0.
        double cur = AnimationRunner.valueOr(key, 0.0);
        AnimationRunner.register(key, Animation.of(cur, 1.0, Math.max(1L, durationMs),
            style == null ? Style.GOLD.easing() : style.easing()));
    }

    public static void close(Side side, String scope, Style style, long durationMs) {
        String key = id(side, scope);
        // Intent is dropped at once, so input stops being blocked immediately. isOpen stays true
        // until the slide-out brings progress to 0.001 or below.
        OPEN_INTENT.remove(key);
        double cur = AnimationRunner.valueOr(key, 0.0);
        AnimationRunner.register(key, Animation.of(cur, 0.0, Math.max(1L, durationMs),
            style == null ? Style.GOLD.easing() : style.easing()));
    }

    /**
     * Pure geometry: computes the drawer's on-screen bounding rectangle from the current animation
     * progress. During the slide this returns the growing or shrinking rect; its extent along the
     * slide axis is never less than 1 px.
     */
    public static Bounds computeBounds(Side side, String scope, int width, int height, int screenW, int screenH) {
        String key = id(side, scope);
        // When the runner holds no value for this key, progress falls back to the intent: fully
        // open with intent, closed without.
        double t = AnimationRunner.valueOr(key, OPEN_INTENT.contains(key) ? 1.0 : 0.0);
        // While open-intent is registered but the animation has barely started, use a small minimum
        // progress so a freshly-opened drawer already has a footprint that traps clicks.
        if (isOpenIntent(side, scope) && t < 0.02) t = 0.02;
        int x = 0, y = 0, w = screenW, h = screenH;
        switch (side) {
            case LEFT -> {
                // t = 0.5 with width 200 gives 100 px. LEFT and RIGHT always span the full screen
                // height, so height is ignored here, just as TOP and BOTTOM ignore width.
                w = Math.max(1, (int) Math.round(width * Math.max(0.0, t)));
                h = screenH;
            }
            case RIGHT -> {
                w = Math.max(1, (int) Math.round(width * Math.max(0.0, t)));
                // Anchored to the right edge: screenW 480 and w 100 give x = 380.
                x = screenW - w;
                h = screenH;
            }
            case TOP -> {
                h = Math.max(1, (int) Math.round(height * Math.max(0.0, t)));
                w = screenW;
            }
            case BOTTOM -> {
                h = Math.max(1, (int) Math.round(height * Math.max(0.0, t)));
                y = screenH - h;
                w = screenW;
            }
        }
        return new Bounds(x, y, w, h);
    }

    /**
     * Whether a click at {@code (mouseX, mouseY)} should be swallowed by the drawer.
     * Returns {@code true} iff the drawer is open AND the cursor lies inside the on-screen rect.
     */
    public static boolean trapsClick(Side side, String scope, int mouseX, int mouseY,
                                     int width, int height, int screenW, int screenH) {
        // A closing drawer stops trapping clicks even while it is still visible.
        if (!blocksInput(side, scope)) return false;
        return computeBounds(side, scope, width, height, screenW, screenH).contains(mouseX, mouseY);
    }

    /** Whether keyboard input should be swallowed by this drawer (mirrors {@link #blocksInput}). */
    public static boolean trapsKey(Side side, String scope) { return blocksInput(side, scope); }

    /**
     * Single-call overlay hook. When the drawer is open and the event is a key-press whose GLFW
     * key code maps to Escape, closes the drawer and returns {@code true} so the host shell can
     * {@code return true} from its {@code keyPressed} override and stop further bubbling. No-op
     * (returns {@code false}) for any other key.
     */
    public static boolean handleKey(Side side, String scope, int key, int action, int modifiers,
                                    Style style, long durationMs) {
        if (!blocksInput(side, scope)) return false;
        // Only the initial press counts; repeats and releases pass through with false.
        if (action != GLFW.GLFW_PRESS) return false;
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            close(side, scope, style, durationMs);
            return true;
        }
        return false;
    }

    /**
     * Renders the drawer if its animation progress is non-zero. {@code contentRenderer}
     * is invoked within a clipped scissor region bounded by the drawer's current on-screen size.
     */
    public static void render(GuiGraphics gfx, Side side, String scope, int width, int height,
                              int screenW, int screenH, Style style, Runnable contentRenderer) {
        render(gfx, side, scope, width, height, screenW, screenH, style,
            contentRenderer == null ? null : bounds -> contentRenderer.run());
    }

    public static void render(GuiGraphics gfx, Side side, String scope, int width, int height,
                              int screenW, int screenH, Style style, Consumer<Bounds> contentRenderer) {
        if (gfx == null || side == null) return;
        Bounds bounds = computeBounds(side, scope, width, height, screenW, screenH);
        String key = id(side, scope);
        // Progress is recomputed the same way as in computeBounds so the skip check below agrees
        // with the bounds.
        double t = AnimationRunner.valueOr(key, OPEN_INTENT.contains(key) ? 1.0 : 0.0);
        if (isOpenIntent(side, scope) && t < 0.02) t = 0.02;
        // Reached only without open intent, since the 0.02 floor otherwise keeps t above this
        // threshold.
        if (t <= 0.001) return;

        Style s = style == null ? Style.GOLD : style;
        int x = bounds.x, y = bounds.y, w = bounds.w, h = bounds.h;

        Rounded.draw(gfx.m_280168_(), x, y, w, h, s.surfaceRadius(), s.surfaceColor());
        if (s.borderWidth() > 0) {
            Rounded.drawOutline(gfx.m_280168_(), x, y, w, h, s.surfaceRadius(), s.borderWidth(), s.borderColor());
        }
        if (contentRenderer != null) {
            // Content is clipped to the current rect so it is cut off while sliding. The pop sits
            // in finally so the scissor stack stays balanced if the renderer throws.
            ScissorClip.push(gfx, x, y, w, h);
            try {
                contentRenderer.accept(bounds);
            } finally {
                ScissorClip.pop(gfx);
            }
        }
    }

    private static String id(Side side, String scope) {
        String s = scope == null ? "default" : scope;
        // For example (LEFT, "settings") gives "slib:drawer:left:settings". A null scope maps to
        // "default", so (LEFT, null) and (LEFT, "default") share one state.
        return "slib:drawer:" + side.name().toLowerCase(Locale.ROOT) + ":" + s;
    }
}
