// Stand-in for the host's net.minecraft.util.RandomSource, not the real class: only what slib calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** create: a new source with a random seed. */
    static RandomSource m_216327_() {
        Random r = new Random();
        return new RandomSource() {
            @Override
            public void m_188584_(long seed) {
                r.setSeed(seed);
            }

            @Override
            public float m_188501_() {
                return r.nextFloat();
            }
        };
    }

    /** setSeed */
    void m_188584_(long seed);

    /** nextFloat: in [0, 1). */
    float m_188501_();
}
