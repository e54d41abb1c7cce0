package en.antinimus.slib.api.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferUploader;

import en.antinimus.slib.example.Host;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Each widget in another mod's screen: opened with setScreen, input through the screen, frames rendered. */
class WidgetsTest {
    static Host host;

    @BeforeAll
    static void load() {
        host = Host.load(Dist.CLIENT).world("clear");
    }

    /** The caller's screen offers keys to its widgets before the screen's own handling. */
    static final class Caller extends Screen {
        final AbstractWidget[] widgets;

        Caller(AbstractWidget... widgets) {
            super(Component.m_237113_("caller"));
            this.widgets = widgets;
        }

        @Override
        protected void m_7856_() {
            for (AbstractWidget w : widgets) m_142416_(w);
        }

        @Override
        public boolean m_7933_(int key, int scan, int mods) {
            for (AbstractWidget w : widgets) if (w.m_7933_(key, scan, mods)) return true;
            return super.m_7933_(key, scan, mods);
        }
    }

    static Caller open(AbstractWidget... widgets) {
        Caller screen = new Caller(widgets);
        host.mc.m_91152_(screen);
        return screen;
    }

    /** Renders frames ~20 ms apart (enough to finish 200 ms animations); clips are balanced after each. */
    static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            Thread.sleep(20);
            host.frame();
            assertNull(host.gui.scissor());
        }
    }

    static void mouse(int guiX, int guiY) {
        host.mc.f_91067_.setPos(guiX * 2, guiY * 2);
    }

    /** The Rounded quads of one frame. */
    static List<BufferUploader.Batch> roundedBatches() throws InterruptedException {
        BufferUploader.clearDrawn();
        frames(1);
        return BufferUploader.drawn().stream().filter(b -> "slib:rounded".equals(b.shader())).toList();
    }

    /** The colours of the Rounded quads of one frame, as ARGB. */
    static List<Integer> roundedColours() throws InterruptedException {
        List<Integer> out = new ArrayList<>();
        for (BufferUploader.Batch b : roundedBatches()) {
            float[] v = b.buffer().vertices().get(0);
            out.add(Math.round(v[6] * 255) << 24 | Math.round(v[3] * 255) << 16 | Math.round(v[4] * 255) << 8 | Math.round(v[5] * 255));
        }
        return out;
    }

    static List<GuiGraphics.Call> texts(int from) {
        return host.gui.calls().subList(from, host.gui.calls().size()).stream().filter(c -> c.kind().equals("text")).toList();
    }

    @Test
    void roundedButtonPressesAndPaintsItsStates() throws InterruptedException {
        List<String> pressed = new ArrayList<>();
        RoundedButton b = RoundedButton.primaryWithHoverOutline(20, 20, 80, 20, Component.m_237113_("OK"), x -> pressed.add("ok"));
        Caller screen = open(b);
        mouse(200, 200);
        assertEquals(List.of(0xFF8E6F2B, 0xAAE4B95B), roundedColours());
        int at = host.gui.calls().size();
        mouse(30, 25);
        // Hover: accent fill, hover outline, then the glow at alpha 0x28.
        assertEquals(List.of(0xFFE4B95B, 0xFFE4B95B, 0x28E4B95B), roundedColours());
        GuiGraphics.Call label = texts(at).get(0);
        assertEquals("OK", label.text());
        assertEquals(54, label.x0()); // centred: 20 + (80 - 12) / 2
        assertEquals(Fonts.EN_TITLE, label.component().m_7383_().m_131192_());
        b.f_93623_ = false;
        assertEquals(List.of(0x808E6F2B, 0x55E4B95B), roundedColours());
        assertFalse(screen.m_6375_(30, 25, 0));
        b.f_93623_ = true;
        assertTrue(screen.m_6375_(30, 25, 0));
        assertTrue(screen.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0));
        assertEquals(List.of("ok", "ok"), pressed);
        // The factories: primary has no outline; secondary and danger have theirs.
        mouse(200, 200);
        open(RoundedButton.primary(20, 60, 80, 20, Component.m_237113_("p"), x -> { }),
                RoundedButton.secondary(20, 90, 80, 20, Component.m_237113_("s"), x -> { }),
                RoundedButton.danger(20, 120, 80, 20, Component.m_237113_("d"), x -> { }));
        assertEquals(List.of(0xFF8E6F2B, 0xFF302A1F, 0xAAE4B95B, 0xFFB8443A, 0x55FFFFFF), roundedColours());
    }

    @Test
    void dropdownOpensSelectsScrollsAndFlipsAbove() throws InterruptedException {
        List<Integer> changes = new ArrayList<>();
        Component[] opts = new Component[12];
        for (int i = 0; i < opts.length; i++) opts[i] = Component.m_237113_("opt" + i);
        Dropdown d = new Dropdown(null, 20, 20, 100, 20, opts, 0, changes::add, 4);
        Dropdown low = new Dropdown(null, 200, 200, 100, 20, java.util.Arrays.copyOf(opts, 3), 0, changes::add);
        Caller screen = open(d, low);
        assertTrue(screen.m_6375_(30, 25, 0));
        assertTrue(d.isOpen());
        frames(15);
        // Rows of 20 px start 2 px below the header (y 42); four are shown.
        int at = host.gui.calls().size();
        frames(1);
        assertEquals(List.of("opt0", "opt0", "opt1", "opt2", "opt3", "opt0"), texts(at).stream().map(GuiGraphics.Call::text).toList());
        assertTrue(host.gui.calls().contains(new GuiGraphics.Call("enableScissor", 20, 42, 120, 122, 0, null, null)));
        assertTrue(screen.m_6375_(30, 42 + 45, 0));
        assertEquals(List.of(2), changes);
        assertEquals(2, d.selectedIndex());
        assertFalse(d.isOpen());
        screen.m_6375_(30, 25, 0);
        frames(15);
        for (int i = 0; i < 10; i++) screen.m_6050_(30, 50, -1); // capped at 12 - 4 rows
        screen.m_6375_(30, 42 + 65, 0);
        assertEquals(List.of(2, 11), changes);
        // Keys: Enter opens, Up moves, Enter closes, Space opens, Esc closes (the screen stays).
        screen.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);
        assertTrue(d.isOpen());
        screen.m_7933_(GLFW.GLFW_KEY_UP, 0, 0);
        screen.m_7933_(GLFW.GLFW_KEY_UP, 0, 0);
        screen.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);
        assertFalse(d.isOpen());
        assertEquals(9, d.selectedIndex());
        assertEquals(List.of(2, 11, 10, 9), changes);
        screen.m_7933_(GLFW.GLFW_KEY_SPACE, 0, 0);
        assertTrue(d.isOpen());
        screen.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertFalse(d.isOpen());
        assertTrue(host.mc.f_91080_ == screen);
        // No room below y 200 in a 240 px high GUI: the list opens above, ending 2 px over the header.
        screen.m_6375_(210, 205, 0);
        frames(15);
        screen.m_6375_(210, 138 + 25, 0);
        assertEquals(1, low.selectedIndex());
        assertEquals(List.of(2, 11, 10, 9, 1), changes);
    }

    @Test
    void searchBarEditsSelectsAndUsesTheClipboard() throws InterruptedException {
        List<String> changes = new ArrayList<>();
        SearchBar bar = new SearchBar(null, 20, 20, 200, 20, "Search...", changes::add, 12);
        Caller screen = open(bar);
        // The field's surface, then its border over it.
        assertEquals(List.of(0xF01A1815, 0xAAE4B95B), roundedColours().subList(0, 2));
        int at = host.gui.calls().size();
        frames(1);
        GuiGraphics.Call hint = texts(at).get(0);
        assertEquals("Search...", hint.text());
        assertEquals(Style.GOLD.mutedTextColor(), hint.color());
        assertFalse(screen.m_5534_('x', 0));
        assertTrue(screen.m_6375_(30, 25, 0));
        for (char c : "ab cd\u0007\u0001".toCharArray()) screen.m_5534_(c, 0);
        assertEquals("ab cd", bar.query());
        Screen.setModifierKeys(true, false);
        screen.m_7933_(GLFW.GLFW_KEY_LEFT, 0, 0); // word jump back to 3
        screen.m_7933_(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        assertEquals("abcd", bar.query());
        screen.m_7933_(GLFW.GLFW_KEY_A, 0, 0);
        screen.m_7933_(GLFW.GLFW_KEY_X, 0, 0);
        assertEquals("", bar.query());
        assertEquals("abcd", host.mc.f_91068_.m_90876_());
        host.mc.f_91068_.m_90911_("12\n34\t5678901234");
        screen.m_7933_(GLFW.GLFW_KEY_V, 0, 0);
        assertEquals("123456789012", bar.query()); // line breaks dropped, cut at maxLength
        screen.m_5534_('z', 0); // full: ignored
        Screen.setModifierKeys(false, false);
        screen.m_7933_(GLFW.GLFW_KEY_HOME, 0, 0);
        Screen.setModifierKeys(false, true);
        screen.m_7933_(GLFW.GLFW_KEY_RIGHT, 0, 0); // Shift: selects "1"
        Screen.setModifierKeys(true, false);
        screen.m_7933_(GLFW.GLFW_KEY_C, 0, 0);
        assertEquals("1", host.mc.f_91068_.m_90876_());
        Screen.setModifierKeys(false, false);
        // Drag from between "2|3" to "5|6" (text starts at x 32, 6 px a char), then Delete.
        screen.m_6375_(32 + 12, 25, 0);
        screen.m_7979_(32 + 30, 25, 0, 18, 0);
        screen.m_6348_(32 + 30, 25, 0);
        screen.m_7933_(GLFW.GLFW_KEY_DELETE, 0, 0);
        assertEquals("126789012", bar.query());
        screen.m_7933_(GLFW.GLFW_KEY_HOME, 0, 0);
        int n = changes.size();
        screen.m_7933_(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        bar.setQuery("126789012");
        assertEquals(n, changes.size());
        assertEquals(List.of("a", "ab", "ab ", "ab c", "ab cd", "abcd", "", "123456789012"), changes.subList(0, 8));
        at = host.gui.calls().size();
        frames(1);
        assertEquals("126789012", texts(at).get(0).text());
    }

    @Test
    void sliderStepperAndToggleTakeClicksDragsHoldsAndKeys() throws InterruptedException {
        List<Double> sv = new ArrayList<>();
        List<Double> stv = new ArrayList<>();
        List<Boolean> tv = new ArrayList<>();
        // Slider x 20..120: the thumb centre runs from 25 to 115.
        Slider slider = new Slider(null, 20, 40, 100, 20, 0.3, 0, 1, 0.25, null, true, sv::add);
        Stepper stepper = new Stepper(null, 20, 80, 100, 20, 6, 0, 6, 1, stv::add);
        Toggle toggle = new Toggle(null, 20, 120, false, tv::add);
        Caller screen = open(slider, stepper, toggle);
        mouse(300, 200);
        screen.m_6375_(25 + 36, 45, 0); // 0.4 snaps to 0.5
        screen.m_7979_(200, 45, 0, 139, 0); // past the end: clamped to 1
        screen.m_6348_(119, 45, 0);
        screen.m_7933_(GLFW.GLFW_KEY_LEFT, 0, 0);
        screen.m_7933_(GLFW.GLFW_KEY_HOME, 0, 0);
        assertEquals(List.of(0.5, 1.0, 0.75, 0.0), sv);
        // Stepper: - held past 400 ms repeats every 60 ms down to min; + released off it steps once.
        mouse(22, 85);
        screen.m_6375_(22, 85, 0);
        frames(45);
        screen.m_6348_(22, 85, 0);
        screen.m_6375_(115, 85, 0);
        mouse(300, 200);
        screen.m_6348_(300, 200, 0);
        frames(30);
        screen.m_7933_(GLFW.GLFW_KEY_MINUS, 0, 0);
        screen.m_7933_(GLFW.GLFW_KEY_END, 0, 0);
        assertEquals(List.of(5.0, 4.0, 3.0, 2.0, 1.0, 0.0, 1.0, 0.0, 6.0), stv);
        // Toggle: a click flips it; Space and Enter flip it while focused.
        screen.m_6375_(25, 125, 0);
        screen.m_7933_(GLFW.GLFW_KEY_SPACE, 0, 0);
        screen.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);
        assertEquals(List.of(true, false, true), tv);
        frames(15);
        int at = host.gui.calls().size();
        List<BufferUploader.Batch> drawn = roundedBatches();
        assertEquals(List.of("0.00", "-", "+", "6"), texts(at).stream().map(GuiGraphics.Call::text).toList());
        // Slider track, thumb ring, thumb; stepper body, outline, two buttons; toggle track, knob ring, knob.
        // The knob has slid to the right end: x + pad + travel = 20 + 2 + 8, less the 1.5 px soft edge.
        assertEquals(28.5f, drawn.get(9).buffer().vertices().get(0)[0]);
    }
}
