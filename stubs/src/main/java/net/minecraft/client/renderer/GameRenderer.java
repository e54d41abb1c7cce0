// Stand-in for the host's net.minecraft.client.renderer.GameRenderer, not the real class: only what slib calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("minecraft:position_color");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("minecraft:position_tex_color");

    private final Camera mainCamera = new Camera();

    /** getPositionColorShader */
    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }

    /** getPositionTexColorShader */
    public static ShaderInstance m_172820_() {
        return POSITION_TEX_COLOR;
    }

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }
}
