// Stand-in for the host's com.mojang.blaze3d.vertex.VertexConsumer, not the real class: only what slib calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    /** vertex(matrix, x, y, z): the position transformed by the matrix */
    VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z);

    /** color(float r, g, b, a) */
    VertexConsumer m_85950_(float r, float g, float b, float a);

    /** color(int r, g, b, a) */
    VertexConsumer m_6122_(int r, int g, int b, int a);

    /** uv */
    VertexConsumer m_7421_(float u, float v);

    /** endVertex */
    void m_5752_();
}
