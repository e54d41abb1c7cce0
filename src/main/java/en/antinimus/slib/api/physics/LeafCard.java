/*
 * Simulates one leaf card through four states. While ATTACHED it sways around a fixed anchor.
 * While LOOSE it moves on damped velocity that pulls it back toward the anchor. While FALLING it
 * tumbles under gravity, drag and a spiral term. While SETTLED it rests at groundY until its
 * settled life runs out. tick() clamps the step, advances life, samples the wind at the current
 * position, hands off to one per-state method, then rebuilds the FoliageSample from the offset to
 * the anchor. detach() and loosen() move the state forward from outside, and a strong gust can
 * lift a young settled leaf back to FALLING.
 */
package en.antinimus.slib.api.physics;

/**
 * One billboard leaf: secondary motion on attached leaves, decoupled tumble, and hard swatting (detach to fall/settle).
 */
public final class LeafCard {
    /**
     * Transitions in this class: ATTACHED to LOOSE (loosen or a moderate push), ATTACHED or LOOSE
     * to FALLING (detach), FALLING to SETTLED on reaching groundY, and SETTLED back to FALLING on
     * a strong gust.
     */
    public enum State {
        ATTACHED, LOOSE, FALLING, SETTLED
    }

    private final float anchorX;
    private final float anchorY;
    private final float anchorZ;
    private final float size;
    /**
     * Set in the constructor to 0.35 plus 0.55 times a seed hash. FALLING divides gravity, drag
     * and spin by it.
     */
    private final float mass;
    private final float phase;
    private final int seed;
    /**
     * Set to 0.55 plus 0.4 times a seed hash. A higher value lowers sway softness, raises every
     * push threshold and strengthens the LOOSE pull back to the anchor.
     */
    private final float cling;

    private State state = State.ATTACHED;
    private float x;
    private float y;
    private float z;
    private float vx;
    private float vy;
    private float vz;
    private float pitch;
    private float yaw;
    private float roll;
    private float vp;
    private float vyaw;
    private float vr;
    private float flutter;
    /**
     * Grows by the clamped step each tick and is reset to 0 on landing. While SETTLED it therefore
     * measures time on the ground against maxSettledLife.
     */
    private float life;
    private float groundY = 0.02F;
    private float maxSettledLife = 12.0F;

    /** ARGB tint; the renderer uses its RGB channels. */
    private int colorArgb = 0xFF4CA050;

    /**
     * Rebuilt at the end of every tick that has a positive step. Until then it holds the idle
     * sample.
     */
    private FoliageSample last = FoliageSample.idle();

    public LeafCard(float anchorX, float anchorY, float anchorZ, float size, int seed) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.anchorZ = anchorZ;
        this.x = anchorX;
        this.y = anchorY;
        this.z = anchorZ;
        // Sizes below 0.05 are raised to 0.05, so the size-based sway and break distances never
        // start from zero.
        this.size = Math.max(0.05F, size);
        this.seed = seed;
        // Each property hashes the same seed with its own key pair, so one seed yields a full,
        // repeatable set of properties.
        this.phase = FoliageNoise.hash01(seed, 1, 0, 19) * 6.28318F;
        this.mass = 0.35F + FoliageNoise.hash01(seed, 2, 0, 23) * 0.55F;
        this.cling = 0.55F + FoliageNoise.hash01(seed, 3, 0, 29) * 0.4F;
        this.yaw = FoliageNoise.hash01(seed, 4, 0, 31) * 6.28318F;
        this.pitch = (FoliageNoise.hash01(seed, 5, 0, 37) - 0.5F) * 0.6F;
        this.roll = (FoliageNoise.hash01(seed, 6, 0, 41) - 0.5F) * 0.8F;
        this.life = 0F;
    }

    public LeafCard colorArgb(int argb) {
        this.colorArgb = argb;
        return this;
    }

    public int colorArgb() {
        return colorArgb;
    }

    public static LeafCard of(float x, float y, float z, float size) {
        // Mixes the raw float bits of the coordinates. Integer overflow simply wraps, and equal
        // positions always produce the same seed and the same leaf.
        int seed = Float.floatToIntBits(x) ^ (Float.floatToIntBits(y) * 31) ^ (Float.floatToIntBits(z) * 17);
        return new LeafCard(x, y, z, size, seed);
    }

    public State state() {
        return state;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float z() {
        return z;
    }

    public float size() {
        return size;
    }

    public float pitch() {
        return pitch;
    }

    public float yaw() {
        return yaw;
    }

    public float roll() {
        return roll;
    }

    public float flutter() {
        return flutter;
    }

    public FoliageSample sample() {
        return last;
    }

    /**
     * Exact complement of isExpired(): only a SETTLED leaf whose life has reached maxSettledLife
     * is hidden.
     */
    public boolean isVisible() {
        return state != State.SETTLED || life < maxSettledLife;
    }

    /** Y height for FALLING/SETTLED collision. */
    public LeafCard groundY(float y) {
        this.groundY = y;
        return this;
    }

    public float groundY() {
        return groundY;
    }

    public boolean isExpired() {
        return state == State.SETTLED && life >= maxSettledLife;
    }

    public LeafCard tick(float dt, WindField wind, FoliageDisturbance.Force push) {
        // Steps above 0.05 are cut to 0.05. A step of zero or less returns without changing
        // anything.
        float step = Math.max(0F, Math.min(0.05F, dt));
        if (step <= 0F) {
            return this;
        }
        life += step;
        WindField.Sample w = wind == null ? WindField.Sample.ZERO : wind.sample(x, y, z);
        // With no wind field, the clock is the leaf's own life. That clock restarts at 0 when the
        // leaf lands.
        float time = wind == null ? this.life : wind.time();

        if (state == State.ATTACHED) {
            tickAttached(step, time, w, push);
        } else if (state == State.LOOSE) {
            tickLoose(step, time, w, push);
        } else if (state == State.FALLING) {
            tickFalling(step, time, w);
        } else {
            tickSettled(step, w);
        }

        // Bend is 0.35 times the horizontal offset from the anchor, plus a 0.05 wobble. For
        // example, x = anchorX + 0.2 with the sine at 0 gives bendX 0.07.
        float bendX = (x - anchorX) * 0.35F + (float) Math.sin(time * 2.0F + phase) * 0.05F;
        float bendZ = (z - anchorZ) * 0.35F + (float) Math.cos(time * 1.7F + phase) * 0.05F;
        float amount = (float) Math.sqrt(bendX * bendX + bendZ * bendZ);
        last = new FoliageSample(bendX, bendZ, amount, roll, 0F, 0F, flutter, 1F, phase, w.gust);
        return this;
    }

    /**
     * Ignored once FALLING or SETTLED, so repeated swats do not stack. An impulse of (1, 0, 0)
     * adds vx 1, vy 0.4, vp 0, vyaw 3 and vr 2.5.
     */
    public void detach(float impulseX, float impulseY, float impulseZ) {
        if (state == State.FALLING || state == State.SETTLED) {
            return;
        }
        state = State.FALLING;
        this.vx += impulseX;
        this.vy += impulseY + 0.4F;
        this.vz += impulseZ;
        this.vp += impulseY * 2.0F;
        this.vyaw += (impulseX - impulseZ) * 3.0F;
        this.vr += impulseX * 2.5F;
    }

    /**
     * Only an ATTACHED leaf changes, so a leaf that is already loose or detached is never pulled
     * back to LOOSE.
     */
    public void loosen() {
        if (state == State.ATTACHED) {
            state = State.LOOSE;
        }
    }

    private void tickAttached(float dt, float time, WindField.Sample w, FoliageDisturbance.Force push) {
        // Softness falls as cling rises and grows with size. With cling 0.75 and size 0.5: 0.45
        // times 1.1 gives 0.495.
        float soft = (1.2F - cling) * (0.7F + size * 0.8F);
        float flap = (float) Math.sin(time * (4.5F + mass) + phase) * (0.08F + w.gust * 0.12F);
        float wave = WindUv.leafFlutter(anchorX, anchorY, anchorZ, time) * (0.12F + w.horizontal * 0.2F);
        float swayX = w.x * soft * 0.5F + flap * (float) Math.cos(phase) + wave * 0.35F;
        float swayY = w.y * soft * 0.28F + Math.abs(w.micro) * 0.05F + Math.abs(wave) * 0.08F;
        float swayZ = w.z * soft * 0.5F + flap * (float) Math.sin(phase) + wave * 0.3F;

        if (push != null && !push.isQuiet()) {
            swayX += push.x * 0.35F;
            swayZ += push.z * 0.35F;
            swayY += push.lift * 0.25F;
            float stress = Math.abs(push.x) + Math.abs(push.z) + push.lift;
            // Stress above cling times 1.8 (raised by horizontal wind) detaches the leaf, and
            // stress above cling times 0.9 loosens it. With cling 0.75 and calm air: detach above
            // 1.35, loosen above 0.675.
            if (stress > cling * 1.8F + w.horizontal * 0.4F) {
                detach(push.x * 1.5F, push.lift + 0.2F, push.z * 1.5F);
                return;
            }
            if (stress > cling * 0.9F) {
                state = State.LOOSE;
            }
        }

        // A gust can tear the leaf free only in strong wind and gust, and only when a hash of the
        // seed and a time bucket that changes three times per second exceeds 0.992. The break is
        // therefore rare but repeatable per leaf.
        if (w.horizontal > cling * 1.6F + 0.35F && w.gust > 0.75F
                && FoliageNoise.hash01(seed, (int) (time * 3F), 0, 77) > 0.992F) {
            detach(w.x * 1.2F, 0.35F + w.y, w.z * 1.2F);
            return;
        }

        // Position uses a smoothing factor of 1 - exp(-k*dt) that scales with the step. At dt 0.05
        // and k 12 it is about 0.45. Pitch and roll use fixed per-call factors instead.
        x = lerp(x, anchorX + swayX, 1F - (float) Math.exp(-12.0F * dt));
        y = lerp(y, anchorY + swayY, 1F - (float) Math.exp(-10.0F * dt));
        z = lerp(z, anchorZ + swayZ, 1F - (float) Math.exp(-12.0F * dt));
        pitch = lerp(pitch, swayY * 1.4F + flap * 0.5F, 0.15F);
        roll = lerp(roll, (swayX - swayZ) * 0.8F + flap, 0.18F);
        yaw += w.micro * dt * 0.8F;
        flutter = flap + w.gust * 0.08F;
    }

    private void tickLoose(float dt, float time, WindField.Sample w, FoliageDisturbance.Force push) {
        // Velocity gets wind, a spring pull toward the anchor scaled by cling and a constant
        // downward 0.8, then is damped by 0.92 horizontally and 0.9 vertically on every call.
        float soft = 1.35F - cling;
        float pullX = (anchorX - x) * 6.0F * cling;
        float pullY = (anchorY - y) * 6.0F * cling;
        float pullZ = (anchorZ - z) * 6.0F * cling;
        vx = (vx + (w.x * soft + pullX) * dt) * 0.92F;
        vy = (vy + (w.y * soft * 0.5F + pullY - 0.8F) * dt) * 0.9F;
        vz = (vz + (w.z * soft + pullZ) * dt) * 0.92F;

        if (push != null) {
            vx += push.x * dt * 2.0F;
            vy += push.lift * dt * 1.5F;
            vz += push.z * dt * 2.0F;
            // Any non-null push counts here, even a quiet one. Crush plus horizontal force above
            // cling times 1.2 detaches the leaf with its current velocity plus 0.2 up.
            if (push.crush + Math.abs(push.x) + Math.abs(push.z) > cling * 1.2F) {
                detach(vx, vy + 0.2F, vz);
                return;
            }
        }

        x += vx * dt;
        y += vy * dt;
        z += vz * dt;

        float dist = (float) Math.sqrt((x - anchorX) * (x - anchorX)
                + (y - anchorY) * (y - anchorY)
                + (z - anchorZ) * (z - anchorZ));
        // Drifting farther than 0.85 plus size from the anchor breaks the leaf free. With size 0.3
        // the limit is 1.15.
        if (dist > 0.85F + size) {
            detach(vx, vy, vz);
            return;
        }

        flutter = (float) Math.sin(time * 11.0F + phase) * 0.25F;
        roll += flutter * dt * 4.0F;
        pitch += w.micro * dt;
    }

    private void tickFalling(float dt, float time, WindField.Sample w) {
        // Drag and gravity both scale with 1/mass. For mass 0.5, drag is 3.2 and gravity is 9.6,
        // so vertical speed levels off near 9.6 / (3.2 × 0.55) ≈ 5.5.
        float drag = 1.6F / mass;
        vx += w.x * 1.4F * dt;
        vz += w.z * 1.4F * dt;
        vy += (-4.8F / mass + w.y * 0.8F) * dt;
        vx *= (float) Math.exp(-drag * dt);
        vy *= (float) Math.exp(-drag * 0.55F * dt);
        vz *= (float) Math.exp(-drag * dt);

        float spiral = (float) Math.sin(time * 3.5F + phase) * 0.9F;
        // Turns horizontal velocity by an oscillating amount to trace a spiral. The vz line uses
        // the vx value already updated on the line before.
        vx += (-vz) * spiral * dt * 0.8F;
        vz += (vx) * spiral * dt * 0.8F;

        x += vx * dt;
        y += vy * dt;
        z += vz * dt;

        // Pitch acts as a spring toward 0 with stiffness 8 and damping 2.5, nudged by micro wind.
        // Yaw and roll rates decay toward values set by the wind.
        vp += (-pitch * 8.0F - vp * 2.5F + w.micro * 3.0F) * dt;
        vyaw += (w.x - w.z) * 2.5F * dt - vyaw * 1.2F * dt;
        vr += (w.micro * 6.0F - vr * 1.8F) * dt;

        pitch += vp * dt;
        yaw += (0.8F + Math.abs(vx) + Math.abs(vz)) * dt * (1.2F / mass) + vyaw * dt;
        roll += (1.5F / mass + vr) * dt;
        flutter = (float) Math.sin(time * 13.0F + phase * 2.0F) * (0.3F + Math.min(1F, Math.abs(vy) * 0.15F));

        // Lands only while moving down. It clamps y, keeps 30 percent of horizontal speed and
        // restarts life so the settled timer counts from 0.
        if (y <= groundY && vy <= 0F) {
            y = groundY;
            vy = 0F;
            vx *= 0.3F;
            vz *= 0.3F;
            state = State.SETTLED;
            life = 0F;
        }
        // A leaf that ends up more than 32 below groundY is placed on the ground with life already
        // at maxSettledLife, so it counts as expired at once.
        if (y < groundY - 32F) {
            y = groundY;
            state = State.SETTLED;
            life = maxSettledLife;
        }
    }

    /**
     * On the ground, horizontal slide loses 20 percent per call, y stays pinned to groundY, and
     * pitch eases toward 1.2.
     */
    private void tickSettled(float dt, WindField.Sample w) {
        vx *= 0.8F;
        vz *= 0.8F;
        x += vx * dt;
        z += vz * dt;
        y = groundY;
        pitch = lerp(pitch, 1.2F + w.micro * 0.05F, 0.1F);
        roll = lerp(roll, w.micro * 0.08F, 0.08F);
        flutter = w.gust * 0.02F;
        // Relifts only in strong wind with a gust above 0.85, and only during the first 60 percent
        // of settled life. Older leaves stay down until they expire.
        if (w.horizontal > 1.1F && w.gust > 0.85F && life < maxSettledLife * 0.6F) {
            state = State.FALLING;
            y = Math.max(y, groundY + 0.03F);
            vy = 0.35F + w.gust * 0.4F;
            vx += w.x * 0.8F;
            vz += w.z * 0.8F;
        }
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
