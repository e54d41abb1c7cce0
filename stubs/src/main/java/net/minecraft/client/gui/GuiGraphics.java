// Stand-in for the host's net.minecraft.client.gui.GuiGraphics, not the real class: only what slib calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.joml.Vector3f;

/**
 * Records what it is asked to draw. Fills and text are recorded in screen coordinates (through the
 * pose); scissor rectangles as given, nested ones intersected with the enclosing one.
 */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<Call> calls = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** fill(x0, y0, x1, y1, argb) */
    public void m_280509_(int x0, int y0, int x1, int y1, int color) {
        Vector3f a = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x0, y0, 0f));
        Vector3f b = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x1, y1, 0f));
        calls.add(new Call("fill", Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y)), color, null, null));
    }

    /** drawString(font, text, x, y, color, shadow): returns the x where the text ends. */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        String s = text == null ? "" : text.getString();
        int end = x + font.m_92852_(text);
        Vector3f a = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0f));
        Vector3f b = pose.m_85850_().m_252922_().transformPosition(new Vector3f(end, y + font.f_92710_, 0f));
        calls.add(new Call(shadow ? "textShadow" : "text", Math.round(a.x), Math.round(a.y),
                Math.round(b.x), Math.round(b.y), color, s, text));
        return end;
    }

    /** enableScissor(x0, y0, x1, y1) in GUI coordinates. */
    public void m_280588_(int x0, int y0, int x1, int y1) {
        int[] r = {x0, y0, x1, y1};
        int[] outer = scissors.peekLast();
        if (outer != null) {
            r = new int[] {Math.max(r[0], outer[0]), Math.max(r[1], outer[1]),
                    Math.min(r[2], outer[2]), Math.min(r[3], outer[3])};
            r[2] = Math.max(r[0], r[2]);
            r[3] = Math.max(r[1], r[3]);
        }
        scissors.addLast(r);
        calls.add(new Call("enableScissor", r[0], r[1], r[2], r[3], 0, null, null));
    }

    /** disableScissor: back to the enclosing rectangle, or none. */
    public void m_280618_() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.removeLast();
        calls.add(new Call("disableScissor", 0, 0, 0, 0, 0, null, null));
    }

    /** Host-side: everything recorded so far, in order. */
    public List<Call> calls() {
        return List.copyOf(calls);
    }

    /** Host-side: the current scissor {x0, y0, x1, y1} in GUI coordinates, or null. */
    public int[] scissor() {
        int[] r = scissors.peekLast();
        return r == null ? null : r.clone();
    }

    /** kind is fill, text, textShadow, enableScissor or disableScissor; text and component are null but for text. */
    public record Call(String kind, int x0, int y0, int x1, int y1, int color, String text, Component component) {
    }
}
