// Stand-in for the host's com.mojang.blaze3d.platform.Window, not the real class: only what slib calls.
package com.mojang.blaze3d.platform;

/** Screen size in pixels and the GUI scale; the GUI-scaled size is derived from them. */
public class Window {
    private int width;
    private int height;
    private double guiScale = 1.0;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** setGuiScale */
    public void m_85378_(double scale) {
        this.guiScale = scale;
    }

    /** getGuiScale */
    public double m_85449_() {
        return guiScale;
    }

    /** getWidth (pixels) */
    public int m_85441_() {
        return width;
    }

    /** getHeight (pixels) */
    public int m_85442_() {
        return height;
    }

    /** getGuiScaledWidth: rounded up */
    public int m_85445_() {
        return (int) Math.ceil(width / guiScale);
    }

    /** getGuiScaledHeight: rounded up */
    public int m_85446_() {
        return (int) Math.ceil(height / guiScale);
    }
}
