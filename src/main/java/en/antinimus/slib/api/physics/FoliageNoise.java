/*
 * Produces deterministic noise from an integer hash, so the same inputs always give the same
 * output. hash01 gives a value per lattice point and value2 smoothly interpolates those values
 * over a 2D grid. fbm2 layers several scales, and turbulence and gustEnvelope animate that layered
 * noise over time.
 */
package en.antinimus.slib.api.physics;

/** Ruido espacialmente estável, sem depender do Minecraft Random. */
public final class FoliageNoise {
    private FoliageNoise() {}

    public static float hash01(int x, int y, int z, int salt) {
        int h = x * 374761393 + y * 668265263 + z * 0x7fffffff + salt * 1013904223;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= (h >>> 16);
        // Clearing the sign bit and scaling maps the mixed hash into roughly 0 to 1.
        return (h & 0x7fffffff) * 4.656613e-10f;
    }

    public static float hashSigned(int x, int y, int z, int salt) {
        return hash01(x, y, z, salt) * 2f - 1f;
    }

    /**
     * Blends the four surrounding lattice hashes bilinearly, with smoothstep weights so the slope
     * is zero at cell edges. Floor keeps negative coordinates in the correct cell.
     */
    public static float value2(float x, float z) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        float fx = x - x0;
        float fz = z - z0;
        float u = smooth(fx);
        float v = smooth(fz);
        float a = hash01(x0, 0, z0, 17);
        float b = hash01(x0 + 1, 0, z0, 17);
        float c = hash01(x0, 0, z0 + 1, 17);
        float d = hash01(x0 + 1, 0, z0 + 1, 17);
        float ab = a + (b - a) * u;
        float cd = c + (d - c) * u;
        return ab + (cd - ab) * v;
    }

    /**
     * Octaves are clamped to 1 to 6. Each octave halves the amplitude and roughly doubles the
     * frequency, and dividing by the summed amplitudes keeps the result in value2's range; three
     * octaves, for example, divide by 0.875.
     */
    public static float fbm2(float x, float z, int octaves) {
        int n = Math.max(1, Math.min(6, octaves));
        float amp = 0.5f;
        float freq = 1f;
        float sum = 0f;
        float norm = 0f;
        for (int i = 0; i < n; i++) {
            sum += value2(x * freq, z * freq) * amp;
            norm += amp;
            amp *= 0.5f;
            freq *= 2.03f;
        }
        return norm <= 1e-6f ? 0f : sum / norm;
    }

    public static float turbulence(float x, float z, float time, float scale) {
        float s = Math.max(0.01f, scale);
        float t = time * 0.35f;
        float n1 = fbm2(x * s + t * 0.7f, z * s - t * 0.45f, 4);
        float n2 = fbm2(x * s * 1.7f - t * 1.1f, z * s * 1.7f + t * 0.9f, 3);
        // Mixes the two drifting layers 65/35 and remaps the result from 0..1 to -1..1.
        return (n1 * 0.65f + n2 * 0.35f) * 2f - 1f;
    }

    public static float gustEnvelope(float time, float x, float z) {
        float wave = fbm2(x * 0.03f + time * 0.08f, z * 0.03f - time * 0.05f, 3);
        float pulse = (float) Math.sin(time * 0.55 + wave * 6.28318f);
        // Squaring the sine gives a 0 to 1 pulse, which is then scaled between 0.35 and 1.0 by the
        // slow noise.
        float shaped = pulse * pulse;
        return shaped * (0.35f + wave * 0.65f);
    }

    private static float smooth(float t) {
        return t * t * (3f - 2f * t);
    }
}
