// Stand-in for the host's net.minecraft.client.gui.screens.Screen, not the real class: only what slib calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** A screen holds its widgets, renders them in order and routes input to them. */
public abstract class Screen {
    private static boolean controlDown;
    private static boolean shiftDown;

    /** minecraft */
    public Minecraft f_96541_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;

    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) {
    }

    /** init(minecraft, width, height): sets the size, clears the widgets and calls init. */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7856_();
    }

    /** init */
    protected void m_7856_() {
    }

    /** addRenderableWidget */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        children.add(widget);
        return widget;
    }

    /** clearWidgets */
    protected void m_169413_() {
        children.clear();
        focused = null;
    }

    /** children */
    public List<AbstractWidget> m_6702_() {
        return List.copyOf(children);
    }

    /** render: the widgets, in the order they were added */
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : List.copyOf(children)) {
            w.m_88315_(gfx, mouseX, mouseY, partialTick);
        }
    }

    /** shouldCloseOnEsc */
    public boolean m_6913_() {
        return true;
    }

    /** onClose */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** removed */
    public void m_7861_() {
    }

    /** setFocused */
    public void m_7522_(AbstractWidget widget) {
        if (focused != null && focused != widget) {
            focused.m_93692_(false);
        }
        if (widget != null) {
            widget.m_93692_(true);
        }
        focused = widget;
    }

    /** keyPressed: Escape closes when allowed, other keys go to the focused widget. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    /** charTyped: to the focused widget */
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    /** mouseClicked: the first widget that takes the click gets focus; a left click starts a drag. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget w : List.copyOf(children)) {
            if (w.m_6375_(mouseX, mouseY, button)) {
                m_7522_(w);
                if (button == 0) {
                    dragging = true;
                }
                return true;
            }
        }
        return false;
    }

    /** mouseReleased: the drag ends; the release goes only to the widget under the mouse. */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        dragging = false;
        AbstractWidget w = childAt(mouseX, mouseY);
        return w != null && w.m_6348_(mouseX, mouseY, button);
    }

    /** mouseDragged: to the focused widget while a drag is on */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /** mouseScrolled: to the widget under the mouse */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        AbstractWidget w = childAt(mouseX, mouseY);
        return w != null && w.m_6050_(mouseX, mouseY, delta);
    }

    private AbstractWidget childAt(double mouseX, double mouseY) {
        for (AbstractWidget w : children) {
            if (w.m_5953_(mouseX, mouseY)) {
                return w;
            }
        }
        return null;
    }

    /** hasControlDown */
    public static boolean m_96637_() {
        return controlDown;
    }

    /** hasShiftDown */
    public static boolean m_96638_() {
        return shiftDown;
    }

    /** Host-side: the modifier keys held down. */
    public static void setModifierKeys(boolean control, boolean shift) {
        controlDown = control;
        shiftDown = shift;
    }
}
