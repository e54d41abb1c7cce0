/*
 * Simulates one grass blade as a set of damped springs that are advanced once per tick. The
 * constructor derives stiffness, damping, phase and a fixed resting lean from the seed, so equal
 * seeds give identical blades. Each tick samples the wind and builds a target lean from gusts, a
 * rolling wave, breathing and the resting lean, then adds any push and clamps the result. The bend
 * springs chase that target, the tip springs chase a lagged copy of the bend, and the squash
 * spring chases a crush level. stomp only injects impulses, which the next tick integrates.
 */
package en.antinimus.slib.api.physics;

/**
 * One grass blade: the cantilever primitive. Two springs (x/z lean) plus a
 * droopy tip that lags the lean. Wind pushes it, interactions bump it, gusts
 * stack.
 */
public final class GrassBlade {

    private final float x;
    private final float z;
    private final float height;
    private final float stiffness;
    private final float phase;
    private final float leanBiasX;
    private final float leanBiasZ;
    private final int seed;

    private final Spring1D bendX;
    private final Spring1D bendZ;
    private final Spring1D tipX;
    private final Spring1D tipZ;
    private final Spring1D squash;

    private float twist;
    private float flutter;
    private float lastPushMag;
    private FoliageSample last = FoliageSample.idle();

    public GrassBlade(float x, float z, float height, int seed) {
        this.x = x;
        this.z = z;
        // Heights below 0.15 are raised to 0.15, so the divisions and scales that use height never
        // see zero or a negative value.
        this.height = Math.max(0.15F, height);
        this.seed = seed;
        this.phase = FoliageNoise.hash01(seed, 1, seed * 3, 41) * 6.28318F;
        // Stiffness varies per blade so no two blades bend identically.
        this.stiffness = 18.0F + FoliageNoise.hash01(seed, 2, 0, 7) * 16.0F;

        // The resting-lean vector has length equal to bias, because cos² + sin² = 1, so every
        // blade leans between 0.08 and 0.20 in a direction picked from the seed.
        float bias = 0.08F + FoliageNoise.hash01(seed, 3, 0, 11) * 0.12F;
        float ang = FoliageNoise.hash01(seed, 4, 0, 13) * 6.28318F;
        this.leanBiasX = (float) Math.cos(ang) * bias;
        this.leanBiasZ = (float) Math.sin(ang) * bias;

        float damp = 4.5F + FoliageNoise.hash01(seed, 5, 0, 17) * 3.5F;
        this.bendX = new Spring1D(stiffness, damp);
        this.bendZ = new Spring1D(stiffness, damp);
        // The tip springs use 0.55 of the stiffness and 0.75 of the damping, so the tip trails and
        // overshoots the bend.
        this.tipX = new Spring1D(stiffness * 0.55F, damp * 0.75F);
        this.tipZ = new Spring1D(stiffness * 0.55F, damp * 0.75F);
        this.squash = new Spring1D(1.0F, 26.0F, 8.0F, 12.0F);
    }

    public static GrassBlade of(float x, float z, float height) {
        // The seed comes from the raw float bits, so the same position and height always rebuild
        // the same blade.
        int seed = Float.floatToIntBits(x) * 31 ^ Float.floatToIntBits(z) ^ Float.floatToIntBits(height);
        return new GrassBlade(x, z, height, seed);
    }

    public float x() { return x; }
    public float z() { return z; }
    public float height() { return height; }
    public FoliageSample sample() { return last; }

    public FoliageSample tick(float dt, WindField wind, FoliageDisturbance.Force push) {
        // The wind is sampled at half the blade's height. Null wind gives a zero sample and time
        // 0, which leaves only the resting lean and the waves at time 0.
        WindField.Sample w = wind == null ? WindField.Sample.ZERO : wind.sample(x, height * 0.5F, z);

        // --- wind response (multi-frequency, per-blade phase breaks lockstep)
        float response = 0.55F + (1.0F - stiffness / 40.0F) * 0.7F;
        // Taller blades lean further: height 1.0 gives 1.2. The response above falls as stiffness
        // rises: stiffness 20 gives 0.55 + 0.5 × 0.7 = 0.9.
        float heightScale = 0.65F + height * 0.55F;
        float time = wind == null ? 0F : wind.time();
        float roll = WindUv.grassWave(x, z, Math.min(1.0F, height / 1.4F), time);
        float breathe = (float) Math.sin(time * 1.7F + phase) * 0.035F * (0.35F + w.horizontal);
        float microX = w.x * 0.10F + (float) Math.sin(time * 3.1F + phase * 1.7F) * 0.025F * w.gust;
        float microZ = w.z * 0.10F + (float) Math.cos(time * 2.7F + phase * 1.3F) * 0.025F * w.gust;

        // Rolling wave; when there is horizontal wind it runs along the wind direction.
        float rollX = roll * (0.22F + w.horizontal * 0.35F) * (w.x >= 0.0F ? 1.0F : -1.0F);
        float rollZ = roll * (0.22F + w.horizontal * 0.35F) * (w.z >= 0.0F ? 1.0F : -1.0F);
        // With any horizontal wind, the wave follows the unit wind direction. Otherwise the
        // per-axis sign defaults above apply, and a zero component counts as positive.
        if (Math.abs(w.x) + Math.abs(w.z) > 1.0e-4F) {
            float inv = 1.0F / (float) Math.sqrt(w.x * w.x + w.z * w.z);
            rollX = roll * w.x * inv * (0.28F + w.gust * 0.25F);
            rollZ = roll * w.z * inv * (0.28F + w.gust * 0.25F);
        }

        float targetX = leanBiasX + (w.x * 0.5F + microX + rollX) * response * heightScale + breathe * leanBiasX * 3.5F;
        float targetZ = leanBiasZ + (w.z * 0.5F + microZ + rollZ) * response * heightScale + breathe * leanBiasZ * 3.5F;

        // --- interaction push (additive, never replaces wind)
        if (push != null && !push.isQuiet()) {
            targetX += push.x * 0.85F;
            targetZ += push.z * 0.85F;
            float mag = push.magnitude();
            float delta = mag - lastPushMag;
            // Impulses fire only when the push magnitude rises. For example, going from 0.2 to 0.5
            // gives k = 0.3, so bendX is punched by push.x × 0.6. A steady push only shifts the
            // target.
            if (delta > 0.08F) {
                float k = Math.min(1.25F, delta);
                bendX.punch(push.x * 2.0F * k);
                bendZ.punch(push.z * 2.0F * k);
                tipX.punch(push.x * 2.6F * k); // tip lags harder -> visible droop/whip
                tipZ.punch(push.z * 2.6F * k);
                squash.punch(-push.crush * 2.2F * k);
            }
            // The stored peak decays by 0.85 per tick during a push and by 0.82 without one, so a
            // later push must exceed this fading memory by 0.08 to hit again.
            lastPushMag = Math.max(mag, lastPushMag * 0.85F);
            squash.target(Math.max(0.35F, 1.0F - push.crush * 0.55F));
        } else {
            lastPushMag *= 0.82F;
            squash.target(1.0F);
        }

        // --- clamp target so a rogue impulse can't snap the blade past limit
        float maxBend = 0.95F + w.gust * 0.35F;
        targetX = clamp(targetX, -maxBend, maxBend);
        targetZ = clamp(targetZ, -maxBend, maxBend);

        // --- integrate springs
        bendX.target(targetX).tick(dt);
        bendZ.target(targetZ).tick(dt);
        float lag = 0.72F + w.gust * 0.15F;
        // The tips are set after the bend springs tick, so they chase this tick's bend rather than
        // the previous one.
        tipX.target(bendX.value() * lag + w.x * 0.08F).tick(dt);
        tipZ.target(bendZ.value() * lag + w.z * 0.08F).tick(dt);
        squash.tick(dt);

        float bx = bendX.value();
        float bz = bendZ.value();
        float amount = (float) Math.sqrt(bx * bx + bz * bz);
        twist = (float) Math.sin(time * 2.2F + phase) * amount * 0.35F + w.micro * 0.12F;
        flutter = (float) Math.sin(time * 9.5F + phase * 2.0F) * amount * 0.08F
                + w.gust * 0.05F * (float) Math.sin(time * 14.0F + phase);

        // Tip offsets are stored relative to the bend, and squash is never reported below 0.25.
        last = new FoliageSample(bx, bz, amount, twist, tipX.value() - bx, tipZ.value() - bz,
                flutter, Math.max(0.25F, squash.value()), phase, w.gust);
        return last;
    }

    /** Stomp / heavy impact — large randomized direction + squash. Cheap (no allocs). */
    public void stomp(float power) {
        // Negative power is treated as zero, so it adds no impulse.
        float p = Math.max(0.0F, power);
        // The stomp direction depends only on the seed, so repeated stomps push a blade the same
        // way every time.
        float ang = FoliageNoise.hash01(seed, 8, 0, 3) * 6.28318F;
        float ix = (float) Math.cos(ang) * p;
        float iz = (float) Math.sin(ang) * p;
        bendX.punch(ix * 3.0F);
        bendZ.punch(iz * 3.0F);
        tipX.punch(ix * 4.5F);
        tipZ.punch(iz * 4.5F);
        squash.punch(-p * 3.5F);
        squash.target(Math.max(0.3F, 1.0F - p * 0.45F));
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
