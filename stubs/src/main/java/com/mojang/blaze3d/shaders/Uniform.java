// Stand-in for the host's com.mojang.blaze3d.shaders.Uniform, not the real class: only what slib calls.
package com.mojang.blaze3d.shaders;

/** A named shader uniform with `count` float slots that keeps what it is set to. */
public class Uniform {
    private final String name;
    private final float[] values;

    /** Host-side: initial values may be null (all zero) or shorter than count. */
    public Uniform(String name, int count, float[] initial) {
        this.name = name;
        this.values = new float[count];
        if (initial != null) {
            set(initial);
        }
    }

    /** set(float) */
    public void m_5985_(float x) {
        set(x);
    }

    /** set(float, float) */
    public void m_7971_(float x, float y) {
        set(x, y);
    }

    private void set(float... v) {
        if (v.length > values.length) {
            throw new IllegalArgumentException("Uniform " + name + " holds " + values.length + " values, not " + v.length);
        }
        System.arraycopy(v, 0, values, 0, v.length);
    }

    /** Host-side: a copy of the current values. */
    public float[] values() {
        return values.clone();
    }
}
