// Stand-in for the host's com.mojang.blaze3d.vertex.VertexFormat, not the real class: only what slib calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final String name;
    private final List<String> elements;

    /** Host-side: a format is its ordered element names (Position, Color, UV0). */
    public VertexFormat(String name, String... elements) {
        this.name = name;
        this.elements = List.of(elements);
    }

    public List<String> elements() {
        return elements;
    }

    @Override
    public String toString() {
        return name + elements;
    }

    public enum Mode {
        QUADS
    }
}
