// Stand-in for the host's com.mojang.blaze3d.vertex.DefaultVertexFormat, not the real class: only what slib calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat f_85815_ = new VertexFormat("POSITION_COLOR", "Position", "Color");
    public static final VertexFormat f_85818_ = new VertexFormat("POSITION_COLOR_TEX", "Position", "Color", "UV0");
    public static final VertexFormat f_85819_ = new VertexFormat("POSITION_TEX_COLOR", "Position", "UV0", "Color");

    private DefaultVertexFormat() {
    }
}
