package en.antinimus.slib.api.physics;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Calm, server-authoritative dropped-item physics.
 *
 * <ul>
 *   <li>While an item rests on the ground, friction bleeds its horizontal
 *       motion to rest and upward motion is dropped.</li>
 *   <li>{@link #stableYaw(ItemEntity)} gives renderers a yaw that stays
 *       constant while the item rests.</li>
 *   <li>Wind only nudges items that have not settled.</li>
 * </ul>
 */
public final class ItemPhysics {

    /** Ground friction applied per tick while an item rests on a surface. */
    public static final float GROUND_FRICTION = 0.92F;
    /** Air drag factor for airborne items. */
    public static final float AIR_DRAG = 0.995F;
    /** Below this per-axis horizontal speed, a grounded item is stopped. */
    public static final float SETTLE_SPEED = 0.008F;

    /**
     * Entries are keyed by entity UUID and live until untrack, clear, or gcTracked ageing removes
     * them.
     */
    private static final Map<UUID, Tracked> TRACKED = new ConcurrentHashMap<>();
    private static volatile boolean enabled = true;
    private static volatile boolean lieFlat = true;
    private static volatile boolean windAffectsItems = true;

    private ItemPhysics() {
    }

    /** Master switch — off makes every hook a no-op (vanilla items). Default on. */
    public static void setEnabled(boolean value) { enabled = value; }
    public static boolean isEnabled() { return enabled; }

    /** Lock resting items to a flat, yaw-stable orientation (no rotation). */
    public static void setLieFlat(boolean value) { lieFlat = value; }
    public static boolean isLieFlat() { return lieFlat; }

    /** Whether wind slightly nudges items that have not settled. */
    public static void setWindAffectsItems(boolean value) { windAffectsItems = value; }

    /** Start tracking an item (server side only). */
    public static void track(ItemEntity item) {
        if (!enabled || item == null || item.m_9236_().m_5776_()) {
            return;
        }
        // put replaces any existing entry, resetting settled and age.
        TRACKED.put(item.m_20148_(), new Tracked(item.m_146908_()));
    }

    /** Stop tracking an item. */
    public static void untrack(UUID id) {
        if (id != null) {
            TRACKED.remove(id);
        }
    }

    /** Drop all tracked state. */
    public static void clear() {
        TRACKED.clear();
    }

    /**
     * Whether this item should render lying flat: grounded and essentially
     * motionless. Renderers use this to skip vanilla's bob-and-spin.
     */
    public static boolean shouldRenderFlat(ItemEntity item) {
        if (!enabled || !lieFlat || item == null) {
            return false;
        }
        // This reads only live entity state, not TRACKED, so untracked items can render flat too.
        return item.m_20096_() && item.m_20184_().m_165925_() < 0.0025;
    }

    /** Stable yaw for rendering — constant while resting so nothing spins. */
    public static float stableYaw(ItemEntity item) {
        if (item == null) {
            return 0F;
        }
        Tracked t = TRACKED.get(item.m_20148_());
        if (t != null) {
            return t.yaw;
        }
        // Untracked fallback: deterministic yaw from the entity id (no spin).
        return (item.m_19879_() * 47) % 360;
    }

    /** Per-item, per-tick debounce so multiple hooks don't double-integrate. */
    private static final String TICK_TAG = "slibItemPhysTick";

    /**
     * Per-tick update. Idempotent within a game tick via a game-time stamp
     * stored in the entity's persistent data.
     */
    public static void tickItem(ItemEntity item, WorldWind wind) {
        if (!enabled || item == null || !item.m_6084_() || item.m_9236_().m_5776_()) {
            return;
        }
        long gameTime = item.m_9236_().m_46467_();
        // A second hook in the same game tick returns here. The stamp is written before any work,
        // so a throw below still counts as this tick's run.
        if (item.getPersistentData().m_128454_(TICK_TAG) == gameTime) {
            return;
        }
        item.getPersistentData().m_128356_(TICK_TAG, gameTime);

        // Items never passed to track() get an entry lazily, seeded with their current yaw.
        Tracked t = TRACKED.computeIfAbsent(item.m_20148_(), id -> new Tracked(item.m_146908_()));
        Vec3 m = item.m_20184_();

        if (item.m_20096_()) {
            // Bleed horizontal motion with friction, stop it below the settle
            // speed and drop any upward motion.
            double nx = m.f_82479_ * GROUND_FRICTION;
            double nz = m.f_82481_ * GROUND_FRICTION;
            double ny = Math.min(0.0D, m.f_82480_);
            if (Math.abs(nx) < SETTLE_SPEED) nx = 0.0D;
            if (Math.abs(nz) < SETTLE_SPEED) nz = 0.0D;
            item.m_20334_(nx, ny, nz);
            // After the zeroing above, this holds only when both horizontal components are exactly
            // zero.
            t.settled = (Math.abs(nx) < SETTLE_SPEED && Math.abs(nz) < SETTLE_SPEED);
            if (lieFlat && t.settled) {
                if (Math.abs(nx) + Math.abs(nz) < 1.0e-4D) {
                    t.yaw = Mth.m_14177_(t.yaw); // keep last stable yaw — no spin
                } else {
                    t.yaw = (float) (Mth.m_14136_(nz, nx) * (180D / Math.PI));
                }
                // The stored yaw is written back each settled tick, so the entity's own rotation
                // cannot drift.
                item.m_146922_(t.yaw);
            }
        } else {
            t.settled = false;
            // Airborne: resync the stored yaw once the entity's yaw drifts too far.
            if (Math.abs(Mth.m_14177_(item.m_146908_() - t.yaw)) > 35F) {
                t.yaw = item.m_146908_();
            }
        }

        // Wind: only nudge items that haven't settled, and only in strong wind.
        if (windAffectsItems && wind != null && wind.enabled() && !t.settled
                && wind.strength() >= WorldWind.ITEM_SLIDE_THRESHOLD) {
            WindPush.applyToItem(item, wind);
        }
    }

    /** Ages every entry and drops those seen by more than 3600 calls. */
    public static void gcTracked() {
        // Age rises on every call and tickItem never resets it. Active items are dropped after
        // 3600 calls too and then re-created from their current yaw.
        TRACKED.entrySet().removeIf(e -> {
            e.getValue().age++;
            return e.getValue().age > 3600;
        });
    }

    /** Renderer helper: scale factor for vanilla bob/hover — 0 while lying flat. */
    public static float bobScale(ItemEntity item) {
        return shouldRenderFlat(item) ? 0F : 1F;
    }

    /** Renderer helper: spin multiplier — 0 while lying flat, else motion-scaled. */
    public static float spinScale(ItemEntity item) {
        if (shouldRenderFlat(item)) {
            return 0F;
        }
        float speed = item == null ? 0F : (float) item.m_20184_().m_165924_();
        // Spin is full at speed 1/6 or more. Speed 0.05 gives 0.3.
        return Mth.m_14036_(speed * 6.0F, 0F, 1F);
    }

    private static final class Tracked {
        float yaw;
        boolean settled;
        int age;

        Tracked(float yaw) {
            this.yaw = yaw;
        }
    }
}
