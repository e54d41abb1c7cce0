// Stand-in for the host's com.mojang.blaze3d.vertex.Tesselator, not the real class: only what slib calls.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    private final BufferBuilder builder = new BufferBuilder();

    /** getInstance */
    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    /** getBuilder */
    public BufferBuilder m_85915_() {
        return builder;
    }

    /** end: finishes the batch and draws it with the current shader. */
    public void m_85914_() {
        BufferUploader.m_231202_(builder.m_231175_());
    }
}
