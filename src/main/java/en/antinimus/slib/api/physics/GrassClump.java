package en.antinimus.slib.api.physics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A cluster of {@link GrassBlade}s.
 * Aggregates child deflections into one {@link FoliageSample} for the renderer.
 */
public final class GrassClump {

    private final float x;
    private final float y;
    private final float z;
    private final float radius;
    private final List<GrassBlade> blades;
    private FoliageSample average = FoliageSample.idle();
    private int sleepFrames;
    /** Flips on each LOD 1 tick, so odd and even blades take turns. */
    private int parity;
    private boolean active = true;
    /** Packed ARGB tint used by renderers. */
    private int tintArgb = 0xFF5DBB4A;

    public GrassClump(float x, float y, float z, float radius, int bladeCount) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = Math.max(0.15F, radius);
        // The blade count is clamped to 1..48, so blades.get(0) always exists.
        int n = Math.max(1, Math.min(48, bladeCount));
        this.blades = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Only the angle depends on the clump position, truncated to 0.1 units. Radius and
            // height depend on the index alone, so every clump repeats the same radial and height
            // pattern by index.
            float a = FoliageNoise.hash01(i, (int) (x * 10), (int) (z * 10), 3) * 6.28318F;
            // The square root spreads blades evenly over the disc area instead of bunching them at
            // the centre.
            float r = (float) Math.sqrt(FoliageNoise.hash01(i, 2, 0, 5)) * this.radius;
            float bx = x + (float) Math.cos(a) * r;
            float bz = z + (float) Math.sin(a) * r;
            float h = 0.45F + FoliageNoise.hash01(i, 3, 0, 7) * 0.85F;
            // The seed mixes x and z, so clumps in one row or column still sway out of step.
            blades.add(new GrassBlade(bx, bz, h, (i + 1) * 131 + Float.floatToIntBits(x) + Float.floatToIntBits(z) * 31));
        }
    }

    public static GrassClump of(float x, float z, int blades) {
        return new GrassClump(x, 0F, z, 0.45F, blades);
    }

    public static GrassClump of(float x, float y, float z, int blades) {
        return new GrassClump(x, y, z, 0.5F, blades);
    }

    public float x() { return x; }
    public float y() { return y; }
    public float z() { return z; }
    public float radius() { return radius; }
    public int tintArgb() { return tintArgb; }

    public GrassClump tintArgb(int argb) { this.tintArgb = argb; return this; }
    public List<GrassBlade> blades() { return Collections.unmodifiableList(blades); }
    public FoliageSample average() { return average; }
    public boolean isActive() { return active; }

    public void tick(float dt, WindField wind, FoliageDisturbance disturbances) {
        tickLod(dt, wind, disturbances, 0, null);
    }

    /**
     * LOD-aware tick. {@code lod}: 0 full, 1 every-2nd blade, 2 aggregate only,
     * 3 culled. Respects {@code budget}: blades past the budget are skipped, and
     * an out-of-budget representative tick falls back to cheap wind-only motion.
     */
    public void tickLod(float dt, WindField wind, FoliageDisturbance disturbances, int lod, FoliageBudget budget) {
        // A culled clump ticks no blades and keeps its last average. sleepFrames is capped at 30.
        if (lod >= 3) {
            sleepFrames = Math.min(30, sleepFrames + 1);
            active = false;
            return;
        }
        active = true;
        FoliageDisturbance.Force centerPush = disturbances == null ? FoliageDisturbance.NONE : disturbances.sample(x, z);
        boolean disturbed = centerPush != null && !centerPush.isQuiet();
        // Sleep applies only at lod 2 or above with no push, low bend and low gust. From the ninth
        // such frame on, the clump uses the cheap path. Anything else resets the counter.
        if (!disturbed && average.bendAmount < 0.02F && average.windGust < 0.08F && lod >= 2) {
            sleepFrames++;
            if (sleepFrames > 8) {
                cheapWindOnly(dt, wind);
                return;
            }
        } else {
            sleepFrames = 0;
        }

        int step = lod == 0 ? 1 : (lod == 1 ? 2 : Math.max(3, blades.size()));
        float abx = 0F;
        float abz = 0F;
        float aamount = 0F;
        float aflu = 0F;
        float asq = 0F;
        float agu = 0F;
        int counted = 0;

        // Here only blade 0 ticks, with the centre push, and its full sample (tip and twist
        // included) becomes the average.
        if (lod >= 2 || blades.size() <= 1) {
            GrassBlade rep = blades.get(0);
            if (budget != null && !budget.allowBlade()) {
                cheapWindOnly(dt, wind);
                return;
            }
            average = rep.tick(dt, wind, centerPush);
            return;
        }

        // Each blade takes one budget slot. If the first is refused, counted stays 0 and the clump
        // falls back to the cheap wind-only motion.
        if (lod == 1) parity ^= 1;
        for (int index = lod == 1 ? parity : 0; index < blades.size(); index += step) {
            if (budget != null && !budget.allowBlade()) {
                break;
            }
            GrassBlade blade = blades.get(index);
            // Per-blade disturbance sampling happens only at lod 0 and only when the centre is
            // disturbed. Otherwise every blade shares the centre push.
            FoliageDisturbance.Force local = disturbed && lod == 0 && disturbances != null
                    ? disturbances.sample(blade.x(), blade.z()) : centerPush;
            FoliageSample s = blade.tick(dt, wind, local);
            abx += s.bendX;
            abz += s.bendZ;
            aamount += s.bendAmount;
            aflu += s.flutter;
            asq += s.squash;
            agu += s.windGust;
            counted++;
        }
        if (counted == 0) {
            cheapWindOnly(dt, wind);
            return;
        }
        // At mid LOD the average comes from the even blades alone, so it does not jump between
        // the two halves.
        if (lod == 1 && parity == 1) return;
        int n = Math.max(1, counted);
        // The aggregate zeroes twist, tip and phase, so renderers get only bend, amount, flutter,
        // squash and gust.
        average = new FoliageSample(abx / n, abz / n, aamount / n, 0F, 0F, 0F,
                aflu / n, asq / n, 0F, agu / n);
    }

    /** Cheap fallback: analytic wind drift for the whole clump, no springs or per-blade work. */
    private void cheapWindOnly(float dt, WindField wind) {
        WindField.Sample w = wind == null ? WindField.Sample.ZERO : wind.sample(x, 0.4F, z);
        // The phase comes from the position quantised to 1/8 unit, so it stays constant for a
        // given clump across frames.
        float phase = FoliageNoise.hash01((int) (x * 8), 0, (int) (z * 8), 21) * 6.28318F;
        float t = wind == null ? 0F : wind.time();
        float bx = w.x * 0.4F + (float) Math.sin(t * 1.8F + phase) * 0.04F;
        float bz = w.z * 0.4F + (float) Math.cos(t * 1.5F + phase) * 0.04F;
        float amount = (float) Math.sqrt(bx * bx + bz * bz);
        average = new FoliageSample(bx, bz, amount, w.micro * 0.15F, bx * 0.12F, bz * 0.12F,
                w.gust * 0.06F, 1F, phase, w.gust);
    }

    public void stomp(float power) {
        // A stomp wakes the clump and resets the sleep counter, so the next tick does full work
        // unless it is culled.
        sleepFrames = 0;
        active = true;
        for (GrassBlade blade : blades) {
            blade.stomp(power);
        }
    }

    public boolean contains(float px, float pz) {
        float dx = px - x;
        float dz = pz - z;
        // This is a circle test on x and z only. y is ignored.
        return dx * dx + dz * dz <= radius * radius;
    }
}
