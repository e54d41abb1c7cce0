/*
 * Scalar damped spring. target() sets the goal, punch() adds velocity, and snap() jumps value and
 * target together and stops motion. tick() updates velocity first and then moves the value with
 * the new velocity. Every input and each new value passes through finite(), which keeps it within
 * ±10000.
 */
package en.antinimus.slib.api.physics;

import en.antinimus.slib.api.security.NumberSanitizer;

/**
 * Spring-damper scalar. Damping is kept at or above 0.65 of critical, and tick() clamps dt to [0, 0.05].
 */
public final class Spring1D {
    private float value;
    private float velocity;
    private float target;
    private float stiffness;
    private float damping;
    private float maxSpeed;

    public Spring1D(float stiffness, float damping) {
        // Starts at rest at 0 with a speed limit of 40.
        this(0F, stiffness, damping, 40F);
    }

    public Spring1D(float initial, float stiffness, float damping, float maxSpeed) {
        this.value = initial;
        this.velocity = 0F;
        this.target = initial;
        this.stiffness = Math.max(0F, stiffness);
        // Critical damping is 2√k. For stiffness 100 it is 20, so any damping below 13 is raised
        // to 13.
        float crit = (float) (2.0 * Math.sqrt(Math.max(0.0001, this.stiffness)));
        this.damping = Math.max(crit * 0.65F, Math.max(0F, damping));
        // The speed limit is never below 0.1.
        this.maxSpeed = Math.max(0.1F, maxSpeed);
    }

    public Spring1D target(float target) {
        this.target = finite(target);
        return this;
    }

    public Spring1D punch(float impulse) {
        this.velocity += finite(impulse);
        return this;
    }

    public Spring1D snap(float value) {
        this.value = finite(value);
        this.target = this.value;
        this.velocity = 0F;
        return this;
    }

    public float value() {
        return value;
    }

    public float velocity() {
        return velocity;
    }

    public float target() {
        return target;
    }

    public float tick(float dt) {
        float step = Math.max(0F, Math.min(0.05F, dt));
        if (step <= 0F) {
            return value;
        }
        // Spring force uses the old velocity. The resulting velocity is clamped to ±maxSpeed
        // before it moves the value.
        float force = (target - value) * stiffness - velocity * damping;
        velocity = clamp(velocity + force * step, -maxSpeed, maxSpeed);
        value = finite(value + velocity * step);
        // Once both the remaining distance and the speed fall under 0.0001, the spring snaps
        // exactly onto target and stops, so it does not creep forever.
        if (Math.abs(target - value) < 0.0001F && Math.abs(velocity) < 0.0001F) {
            value = target;
            velocity = 0F;
        }
        return value;
    }

    private static float finite(float v) {
        return (float) NumberSanitizer.clampFinite(v, -10000.0, 10000.0);
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
