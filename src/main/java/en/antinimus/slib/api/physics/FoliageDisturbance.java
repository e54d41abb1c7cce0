/*
 * Keeps a short-lived list of radial pulses from steps, dashes, bursts and explosions and turns
 * them into a push, lift and crush force at any point. Callers add pulses through the four kind
 * methods or add, advance them with tick, and read them with sample. Each pulse grows in radius
 * and fades over its life until tick drops it. Step and dash calls landing close together merge
 * into one pulse instead of stacking. The list is copy-on-write, so sampling can walk it while
 * pulses are added or removed.
 */
package en.antinimus.slib.api.physics;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Impulsos pontuais para passos, dashes e blasts. */
public final class FoliageDisturbance {
    public enum Kind { STEP, DASH, BURST, EXPLOSION }

    /**
     * Returned by sample whenever no pulse contributes, so quiet points allocate nothing.
     */
    public static final Force NONE = new Force(0f, 0f, 0f, 0f);

    /**
     * Kept in insertion order, oldest first; add caps it at 48 entries.
     */
    private final List<Pulse> pulses = new CopyOnWriteArrayList<>();

    public void step(float x, float z, float radius, float power) {
        addMerged(Kind.STEP, x, z, radius, power, 0.35f, 0.55f);
    }

    public void dash(float x, float z, float radius, float power) {
        addMerged(Kind.DASH, x, z, radius, power, 0.55f, 0.75f);
    }

    public void burst(float x, float z, float radius, float power) {
        add(Kind.BURST, x, z, radius, power, 0.80f);
    }

    public void explosion(float x, float z, float radius, float power) {
        // Explosions cover at least 2.5 units, however small the radius passed in.
        add(Kind.EXPLOSION, x, z, Math.max(radius, 2.5f), power, 1.4f);
    }

    /**
     * Folds a new pulse into the first pulse of the same kind that lies within mergeRadius and is
     * younger than 0.12. For example, a step at (0.4, 0) meets a fresh step at (0, 0) within 0.55,
     * so the old pulse moves to (0.2, 0), keeps the larger power, radius and life, and restarts at
     * age 0. With no match, a new pulse is added.
     */
    private void addMerged(Kind kind, float x, float z, float radius, float power,
            float life, float mergeRadius) {
        float mr2 = mergeRadius * mergeRadius;
        for (Pulse p : pulses) {
            if (p.kind != kind) continue;
            float dx = p.x - x, dz = p.z - z;
            if (dx * dx + dz * dz <= mr2 && p.age < 0.12f) {
                p.x = (p.x + x) * 0.5f;
                p.z = (p.z + z) * 0.5f;
                p.power = Math.max(p.power, power);
                p.radius = Math.max(p.radius, radius);
                p.life = Math.max(p.life, life);
                p.age = 0f;
                return;
            }
        }
        add(kind, x, z, radius, power, life);
    }

    /**
     * Drops the oldest pulses until fewer than 48 remain, then appends. A null kind becomes STEP,
     * and radius, power and life are floored at 0.2, 0 and 0.05, so sample never divides by a zero
     * radius or life.
     */
    public void add(Kind kind, float x, float z, float radius, float power, float life) {
        while (pulses.size() >= 48) pulses.remove(0);
        pulses.add(new Pulse(kind == null ? Kind.STEP : kind, x, z, Math.max(0.2f, radius),
                Math.max(0f, power), Math.max(0.05f, life)));
    }

    /**
     * Negative dt counts as zero, so pulses never grow younger. The copy-on-write iterator walks a
     * snapshot, so removing expired pulses from the list inside the loop does not disturb it.
     */
    public void tick(float dt) {
        float step = Math.max(0f, dt);
        for (Pulse p : pulses) p.age += step;
        Iterator<Pulse> it = pulses.iterator();
        while (it.hasNext()) {
            Pulse p = it.next();
            if (p.age >= p.life) pulses.remove(p);
        }
    }

    /**
     * Sums an outward push in x and z, plus lift and crush, from every pulse whose grown radius
     * reaches the point; points outside every pulse get NONE.
     */
    public Force sample(float x, float z) {
        if (pulses.isEmpty()) return NONE;
        float fx = 0f, fz = 0f, lift = 0f, crush = 0f;
        for (int i = 0; i < pulses.size(); i++) {
            Pulse p = pulses.get(i);
            float dx = x - p.x, dz = z - p.z;
            float distSq = dx * dx + dz * dz;
            // The effective radius grows by 35% of the base per unit of age, so the disturbance
            // spreads outward as it fades.
            float r = p.radius * (1f + p.age * 0.35f);
            float rSq = r * r;
            if (distSq > rSq) continue;
            float dist = (float) Math.sqrt(Math.max(1e-8f, distSq));
            // The envelope is (1 - age/life) squared and the falloff is a smoothstep of 1 -
            // dist/r. For example, power 1 at age 0 and half the radius gives a falloff of 0.5 and
            // an amp of 0.5, so a STEP adds 0.5 along the outward direction and 0.275 to crush.
            float t = p.age / p.life;
            float envelope = 1f - t;
            envelope *= envelope;
            float falloff = 1f - dist / r;
            falloff = falloff * falloff * (3f - 2f * falloff);
            float amp = p.power * envelope * falloff;
            float nx, nz;
            // At the pulse centre the outward direction is undefined, so a hash of the pulse
            // position picks an angle over a full turn. Every point at that centre then gets the
            // same stable direction.
            if (dist < 1e-4f) {
                float a = FoliageNoise.hash01((int) (p.x * 10f), 0, (int) (p.z * 10f), 9) * 6.28318f;
                nx = (float) Math.cos(a);
                nz = (float) Math.sin(a);
            } else {
                nx = dx / dist;
                nz = dz / dist;
            }
            // DASH pushes harder with light crush. BURST and EXPLOSION push hardest and also lift,
            // with EXPLOSION lifting almost twice as much. STEP, the default, pushes plainly but
            // crushes most.
            switch (p.kind) {
                case DASH -> {
                    fx += nx * amp * 1.35f;
                    fz += nz * amp * 1.35f;
                    crush += amp * 0.25f;
                }
                case BURST, EXPLOSION -> {
                    fx += nx * amp * 1.8f;
                    fz += nz * amp * 1.8f;
                    lift += amp * (p.kind == Kind.EXPLOSION ? 0.85f : 0.45f);
                    crush += amp * 0.15f;
                }
                default -> {
                    fx += nx * amp;
                    fz += nz * amp;
                    crush += amp * 0.55f;
                }
            }
        }
        // Tiny totals collapse to NONE using the same threshold as isQuiet. Crush is capped at
        // 1.5, while push and lift are not bounded.
        if (Math.abs(fx) + Math.abs(fz) + lift + crush < 1e-4f) return NONE;
        return new Force(fx, fz, lift, Math.min(1.5f, crush));
    }

    public int activeCount() {
        return pulses.size();
    }

    public void clear() {
        pulses.clear();
    }

    public static final class Force {
        public final float x, z, lift, crush;

        Force(float x, float z, float lift, float crush) {
            this.x = x;
            this.z = z;
            this.lift = lift;
            this.crush = crush;
        }

        public float magnitude() {
            return Math.abs(x) + Math.abs(z) + lift + crush;
        }

        public boolean isQuiet() {
            return magnitude() < 1e-4f;
        }
    }

    /**
     * Mutable state for one pulse. Age counts up from zero in the same units as dt and life, and
     * merging may rewrite position, size, power and life in place.
     */
    private static final class Pulse {
        final Kind kind;
        float x, z, radius, power, life, age;

        Pulse(Kind kind, float x, float z, float radius, float power, float life) {
            this.kind = kind;
            this.x = x;
            this.z = z;
            this.radius = radius;
            this.power = power;
            this.life = life;
            this.age = 0f;
        }
    }
}
