// Stand-in for the host's com.mojang.blaze3d.vertex.BufferBuilder, not the real class: only what slib calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Collects the vertices of one batch; each vertex is the floats written, in element order. */
public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private List<float[]> vertices = new ArrayList<>();
    private final List<String> elements = new ArrayList<>();
    private final List<Float> values = new ArrayList<>();

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        building = true;
        this.mode = mode;
        this.format = format;
        vertices = new ArrayList<>();
        elements.clear();
        values.clear();
    }

    private BufferBuilder put(String element, float... v) {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        elements.add(element);
        for (float f : v) {
            values.add(f);
        }
        return this;
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        Vector3f p = matrix.transformPosition(new Vector3f(x, y, z));
        return put("Position", p.x, p.y, p.z);
    }

    @Override
    public VertexConsumer m_85950_(float r, float g, float b, float a) {
        return put("Color", r, g, b, a);
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        // The real BufferBuilder writes colour as bytes into a native buffer; this stub keeps each
        // channel as a float, so 255 is stored as 1.0.
        return put("Color", r / 255f, g / 255f, b / 255f, a / 255f);
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return put("UV0", u, v);
    }

    @Override
    public void m_5752_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        // A vertex must carry exactly the format's elements, in its order.
        if (!elements.equals(format.elements())) {
            throw new IllegalStateException("Vertex " + elements + " does not match format " + format);
        }
        float[] v = new float[values.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = values.get(i);
        }
        vertices.add(v);
        elements.clear();
        values.clear();
    }

    /** end */
    public RenderedBuffer m_231175_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        if (!elements.isEmpty()) {
            throw new IllegalStateException("Unfinished vertex");
        }
        building = false;
        // Unlike the real class, whose result wraps a byte buffer, this stub's result holds the
        // vertices as float arrays.
        return new RenderedBuffer(mode, format, List.copyOf(vertices));
    }

    /** The finished batch: mode, format and the vertices. */
    public record RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, List<float[]> vertices) {
        public int vertexCount() {
            return vertices.size();
        }
    }
}
