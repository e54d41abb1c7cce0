/*
 * Draws the kit's static painters (BlurBackground, SectionHeader, TabBar, Sidebar) from a caller's
 * own screen and checks them against what the host recorded. It then checks the pure Metrics,
 * Layout, Theme, SafeArea and resource-release rules. Every drawing check goes through frame,
 * which installs a paint lambda on the single Canvas, renders frames, empties the uploaded-batch
 * record just before the last frame and returns that frame's text calls. The vertex batches of
 * that frame are read afterwards from BufferUploader. The host and canvas are static and set up
 * once in load, so a test that changes the GUI scale or BlurBackground state restores it before it
 * ends.
 */
package en.antinimus.slib.api.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferUploader;

import en.antinimus.slib.example.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StaticKitTest {
    /**
     * Four one-letter labels keep each tab's text short; the tab checks index quads and text calls
     * by the positions 0 to 3.
     */
    static final Component[] TABS = {Component.m_237113_("A"), Component.m_237113_("B"), Component.m_237113_("C"), Component.m_237113_("D")};

    /** Another mod's screen painting the static kit; paint gets the graphics and the mouse. */
    static final class Canvas extends Screen {
        /**
         * Starts as a no-op, so the canvas paints nothing until frame installs a lambda.
         */
        BiConsumer<GuiGraphics, int[]> paint = (g, m) -> { };

        Canvas() {
            super(Component.m_237113_("canvas"));
        }

        @Override
        public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
            // The mouse travels as a two-element array, x at index 0 and y at index 1, which the
            // Sidebar check reads as m[0] and m[1].
            paint.accept(gfx, new int[] {mouseX, mouseY});
        }
    }

    static Host host;
    static Canvas canvas = new Canvas();

    /**
     * Renders n - 1 warm-up frames 20 ms apart so animations can advance, then one measured frame
     * whose text calls alone are returned; with n = 1 only the measured frame runs.
     */
    static List<GuiGraphics.Call> frame(BiConsumer<GuiGraphics, int[]> paint, int n) throws InterruptedException {
        canvas.paint = paint;
        for (int i = 1; i < n; i++) {
            Thread.sleep(20);
            host.frame();
        }
        int at = host.gui.calls().size();
        // Cleared here and not before the warm-up frames, so BufferUploader.drawn() afterwards
        // holds only the measured frame's batches.
        BufferUploader.clearDrawn();
        host.frame();
        return host.gui.calls().subList(at, host.gui.calls().size()).stream().filter(c -> c.kind().equals("text")).toList();
    }

    @BeforeAll
    static void load() {
        host = Host.load(Dist.CLIENT).world("clear");
        // Every test draws through this one canvas; frame only swaps its paint lambda.
        host.mc.m_91152_(canvas);
    }

    @Test
    void kitDrawsInACallerScreenAndHitTestsWhatItDrew() throws InterruptedException {
        // Dim overlay, then three stacked passes ramping to 90: full-screen black quads.
        frame((g, m) -> {
            BlurBackground.renderDimOverlay(g, canvas.f_96543_, canvas.f_96544_);
            BlurBackground.renderBlurFake(g, canvas.f_96543_, canvas.f_96544_, 3, 90);
        }, 1);
        // The vertices of the position_color batches are flattened in draw order, four per quad,
        // so indices 0, 4, 8 and 12 are the first corners of the overlay and of the three passes.
        List<float[]> dims = BufferUploader.drawn().stream().filter(b -> "minecraft:position_color".equals(b.shader()))
                .flatMap(b -> b.buffer().vertices().stream()).toList();
        // Index 6 holds alpha: the overlay's 96, then passes of 30, 60 and 90, stepping by 90 / 3
        // up to the requested 90.
        assertEquals(List.of(96, 30, 60, 90), List.of(0, 4, 8, 12).stream().map(i -> Math.round(dims.get(i)[6] * 255)).toList());
        // The corners land at (0, 240), (427, 0) and y 0, and indices 3 to 5 of the first corner
        // are zero, so the quad is black and spans the whole 427 by 240 GUI.
        assertArrayEquals(new float[] {0, 240, 0, 0, 0, 0, 427, 0}, new float[] {dims.get(0)[0], dims.get(0)[1], dims.get(0)[3],
                dims.get(0)[4], dims.get(0)[5], dims.get(3)[1], dims.get(2)[0], dims.get(2)[1]});

        List<GuiGraphics.Call> t = frame((g, m) -> SectionHeader.draw(g, 20, 10, 200,
                Component.m_237113_("Rendering"), Component.m_237113_("Quality")), 1);
        // With the header at x 20, y 10, the title sits 14 px in and 4 px down, in gold.
        assertEquals(List.of(34, 14, Theme.GOLD), List.of(t.get(0).x0(), t.get(0).y0(), t.get(0).color()));
        assertEquals(Fonts.EN_TITLE, t.get(0).component().m_7383_().m_131192_());
        // The second line keeps the title's x and sits 20 px below it, muted.
        assertEquals(List.of(34, 34, Theme.TEXT_MUTED), List.of(t.get(1).x0(), t.get(1).y0(), t.get(1).color()));

        // Tabs in 407 px: START keeps 8 px gaps and widens the last tab; DISTRIBUTE spreads the rest into the gaps.
        SafeArea area = SafeArea.of(10, 40, 407, 30);
        for (TabBar.Justify j : TabBar.Justify.values()) {
            t = frame((g, m) -> TabBar.draw(g, area, TABS, 1, j), 1);
            List<BufferUploader.Batch> quads = BufferUploader.drawn().stream().filter(b -> "slib:rounded".equals(b.shader())).toList();
            List<Integer> lefts = new ArrayList<>();
            for (int i = 0; i < TABS.length; i++) {
                // Per tab the outline shape, then the fill, its quad grown by the 1.5 px soft edge.
                List<float[]> v = quads.get(2 * i + 1).buffer().vertices();
                // Batch 2i + 1 is tab i's fill; its corners 0 and 2 are pushed 1.5 px outward, so
                // adding and subtracting 1.5 recovers the tab's left and right edges.
                int x0 = Math.round(v.get(0)[0] + 1.5f);
                int x1 = Math.round(v.get(2)[0] - 1.5f);
                lefts.add(x0);
                assertEquals(i, TabBar.indexAt(area, TABS, 1, j, x0, 40));
                // The last column x1 - 1 on the bottom row y 69 (40 + 30 - 1) still hits tab i,
                // while x1 falls in the gap, so the right edge is exclusive and gaps hit nothing.
                assertEquals(i, TabBar.indexAt(area, TABS, 1, j, x1 - 1, 69));
                assertEquals(-1, TabBar.indexAt(area, TABS, 1, j, x1, 55));
                assertEquals(i, TabBar.indexAt(area, TABS, 1, j, (t.get(i).x0() + t.get(i).x1()) / 2, 55));
                assertEquals(i == 1 ? Theme.TAB_ACTIVE_TEXT : Theme.TAB_INACTIVE_TEXT, t.get(i).color());
            }
            // START: (407 - 3 * 8) / 4 = 95.75 gives tabs of 95 at steps of 103, and the last tab
            // takes the 3 px left over to end at 417. DISTRIBUTE: the 27 px left after four tabs
            // of 95 become three gaps of 9, so the tabs start 104 apart.
            assertEquals(j == TabBar.Justify.DISTRIBUTE ? List.of(10, 114, 218, 322) : List.of(10, 113, 216, 319), lefts);
            // y 70 is one past the bar's bottom, so even x 50, inside tab 0, misses.
            assertEquals(-1, TabBar.indexAt(area, TABS, 1, j, 50, 70));
        }

        // Sidebar: active row 0, the mouse on row 2; after the hover animation its label turns to the text colour.
        Sidebar.Item[] items = {new Sidebar.Item(Component.m_237113_("Home"), Sidebar.ItemGlyph.SQUARE),
                new Sidebar.Item(Component.m_237113_("Settings"), Sidebar.ItemGlyph.DOT), new Sidebar.Item(Component.m_237113_("About"))};
        int width = Sidebar.measureWidth(items, null);
        // The longest label, "Settings", is 8 chars at 6 px each, plus a fixed 56 px.
        assertEquals(8 * 6 + 56, width);
        // Window pixels are twice GUI pixels here: (80, 322) is GUI (40, 161), which is 5 px into
        // row 2 for rows 24 high and 28 apart from y 100.
        host.mc.f_91067_.setPos(40 * 2, (100 + 2 * 28 + 5) * 2);
        int[] height = new int[1];
        t = frame((g, m) -> height[0] = Sidebar.draw(g, null, 20, 100, width, items, 0, 24, 4, null, m[0], m[1]), 15);
        // Three rows of 24 plus two gaps of 4.
        assertEquals(80, height[0]);
        assertEquals(List.of(Theme.GOLD, Theme.TEXT_MUTED, Theme.TEXT), t.stream().map(GuiGraphics.Call::color).toList());
        List<Integer> picked = new ArrayList<>();
        assertTrue(Sidebar.handleClick(20, 100, width, items, 0, 24, 4, 30, 100 + 28 + 3, picked::add));
        // y 125 falls in the gap after row 0, which spans 100 to 123.
        assertFalse(Sidebar.handleClick(20, 100, width, items, 0, 24, 4, 30, 100 + 24 + 1, picked::add));
        assertFalse(Sidebar.handleClick(20, 100, width, items, 0, 24, 4, 30, 180, picked::add));
        assertEquals(List.of(1), picked);
    }

    @Test
    void metricsLayoutSafeAreaAndThemeRules() {
        Host h = host;
        // Snapping follows the window's GUI scale.
        h.mc.m_91268_().m_85378_(3.0);
        // At GUI scale 3 values snap to thirds: 1.2 * 3 = 3.6 rounds to 4, giving 4 / 3.
        assertEquals(4f / 3f, Metrics.snap(1.2f), 1e-6f);
        h.mc.m_91268_().m_85378_(2.5);
        assertEquals(3, Metrics.pixelScale());
        h.mc.m_91268_().m_85378_(0);
        // At scale 0 snapping falls back to whole units, so 2.6 becomes 3.
        assertEquals(3f, Metrics.snap(2.6f));
        // Restored to 2 because other tests on this shared host double GUI coordinates into window
        // pixels.
        h.mc.m_91268_().m_85378_(2.0);

        // Layout: a derived gap (a quarter of the smallest section, at least 4); overflow shrinks the gaps.
        Layout.Section[] s = {new Layout.Section(40, 5, 5), new Layout.Section(30), new Layout.Section(20)};
        // A negative gap asks for the derived one, 20 / 4 = 5. The first section with its 5 px
        // margins is 50 high, so the offsets run 10, 10 + 50 + 5 = 65 and 65 + 30 + 5 = 100, and
        // 100 + 20 - 10 = 110 is used.
        Layout.StackResult r = Layout.stack(s, -1, 200, 10);
        assertArrayEquals(new int[] {10, 65, 100}, r.yOffsets);
        assertEquals(110, r.totalUsed);
        // Gaps of 20 would need 140 of the 100 available; the sections alone fill 100, so the gaps
        // shrink to 0.
        assertArrayEquals(new int[] {0, 50, 80}, Layout.stack(s, 20, 100, 0).yOffsets);
        // The 39 px left after widths 20, 20 and 21 split over two gaps as 20 and 19, so the last
        // box ends exactly at 100.
        assertArrayEquals(new int[] {0, 40, 79}, Layout.horizontalStack(0, 100, new int[] {20, 20, 21}, 4, Layout.HJustify.DISTRIBUTE).xOffsets);
        // The warning screen's width takes the lower clamp (WarningScreenTest); here the golden ratio and the upper one.
        assertEquals(List.of(494, 720), List.of(Theme.goldenPanelWidth(800), Theme.goldenPanelWidth(2000)));
        assertEquals(List.of(Theme.PROGRESS_FILL_CRITICAL, Theme.PROGRESS_FILL_LOW, Theme.PROGRESS_FILL_MID, Theme.PROGRESS_FILL_HIGH),
                List.of(Theme.progressFillColor(Double.NaN), Theme.progressFillColor(0.25), Theme.progressFillColor(0.5),
                        Theme.progressFillColor(0.7)));

        // SafeArea: insets (top, bottom, left, right), disjoint intersection, columns with the leftover last.
        SafeArea a = SafeArea.of(0, 0, 100, 50);
        SafeArea in = a.inset(2, 3, 4, -5);
        // A negative right inset counts as 0: the width is 100 - 4, not 101.
        assertEquals(List.of(4, 2, 96, 45), List.of(in.x, in.y, in.width, in.height));
        SafeArea none = a.intersect(SafeArea.of(120, 60, 10, 10));
        assertEquals(List.of(120, 60, 0, 0), List.of(none.x, none.y, none.width, none.height));
        SafeArea[] cols = a.splitHorizontal(3, 4);
        // (100 - 2 * 4) / 3 = 30.67 gives columns of 30 at steps of 34; the last takes the
        // leftover 2 and is 32 wide.
        assertEquals(List.of(0, 34, 68, 32), List.of(cols[0].x, cols[1].x, cols[2].x, cols[2].width));

        // releaseAllocated closes what is tracked (a failing close does not stop the rest) and closes later ones at once.
        List<String> closed = new ArrayList<>();
        // Registered first, so the release must carry on past its exception to close "a".
        BlurBackground.trackResource(() -> { throw new IllegalStateException("gone"); });
        BlurBackground.trackResource(() -> closed.add("a"));
        BlurBackground.releaseAllocated();
        BlurBackground.trackResource(() -> closed.add("b"));
        assertTrue(BlurBackground.isDisposed());
        assertEquals(List.of("a", "b"), closed);
        BlurBackground.resetState();
        BlurBackground.trackResource(() -> closed.add("c"));
        assertFalse(BlurBackground.isDisposed());
        assertEquals(List.of("a", "b"), closed);
        // resetState also releases what is tracked, so "c" closes here and the shared state is
        // left empty for other tests.
        BlurBackground.resetState();
        assertEquals(List.of("a", "b", "c"), closed);
    }
}
