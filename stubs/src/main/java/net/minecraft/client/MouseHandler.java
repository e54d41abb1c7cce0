// Stand-in for the host's net.minecraft.client.MouseHandler, not the real class: only what slib calls.
package net.minecraft.client;

/** The cursor position in window pixels. */
public class MouseHandler {
    private double x;
    private double y;

    /** Host-side: move the cursor. */
    public void setPos(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** xpos */
    public double m_91589_() {
        return x;
    }

    /** ypos */
    public double m_91594_() {
        return y;
    }
}
