/*
 * Drives Toast, Tooltip, RippleEffect, Drawer and ScrollContainer from a caller's screen in the
 * running client and checks the recorded draw calls and rounded quads. CallerScreen renders them
 * in a fixed order (scroll list, ripple, drawer, tooltips, toasts), so their scissor boxes appear
 * in that order. It routes clicks to the drawer first, then to the ripple button, then to the
 * scroll viewport. frame sleeps, renders one frame, and keeps only that frame's calls and its
 * slib:rounded quads turned back into rects. Toast, Tooltip and RippleEffect keep static state, so
 * each test starts with them cleared and a fresh screen open.
 */
package en.antinimus.slib.api.ux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferUploader;

import java.util.ArrayList;
import java.util.List;

import en.antinimus.slib.api.ui.AnimationRunner;
import en.antinimus.slib.api.ui.SafeArea;
import en.antinimus.slib.api.ui.Style;
import en.antinimus.slib.example.Host;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The UX helpers as another mod's screen uses them, in the running client (GUI size 427x240). */
class UxScreenTest {

    /** A caller's screen: a ripple button, a scroll list, a left drawer, tooltips and toasts. */
    static final class CallerScreen extends Screen {
        /**
         * A 100 by 100 viewport at (20, 40) over 400 px of content gives a scroll range of 0 to
         * 300.
         */
        final ScrollContainer scroll = new ScrollContainer(ScrollContainer.Direction.VERTICAL, null,
                SafeArea.of(20, 40, 100, 100), 400);
        Drawer.Bounds drawerContent;
        int trapped;

        CallerScreen() {
            super(Component.m_237113_("caller"));
        }

        @Override
        public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
            super.m_88315_(gfx, mouseX, mouseY, partialTick);
            // Coasting advances by the last frame's real delta, which slowFrames holds at 100 ms.
            scroll.tickKinetic(AnimationRunner.lastDeltaMs());
            // One white strip at content y 100 to 110, drawn through the scroll offset and clipped
            // to the viewport.
            scroll.renderContent(gfx, () -> gfx.m_280509_(20, 100, 40, 110, 0xFFFFFFFF));
            scroll.drawScrollbar(gfx);
            RippleEffect.renderAll(gfx, 200, 20, 40, 20);
            // The callback records the drawer's content bounds; it is not called while the drawer
            // is closed.
            Drawer.render(gfx, Drawer.Side.LEFT, "nav", 120, 0, f_96543_, f_96544_, null, b -> drawerContent = b);
            Tooltip.renderAll(gfx);
            Toast.renderAll(gfx);
        }

        @Override
        public boolean m_6375_(double mx, double my, int button) {
            // Checked first, so an open drawer takes clicks before the button or list under it.
            if (Drawer.trapsClick(Drawer.Side.LEFT, "nav", (int) mx, (int) my, 120, 0, f_96543_, f_96544_)) {
                trapped++;
                return true;
            }
            if (mx >= 200 && mx < 240 && my >= 20 && my < 40) {
                RippleEffect.trigger(200, 20, 40, 20, null);
                return true;
            }
            // Dragging starts only inside the viewport; the drag and the release then go to the
            // list wherever the pointer is.
            if (scroll.contentContains((int) mx, (int) my)) {
                scroll.beginDrag((int) my);
                return true;
            }
            return false;
        }

        @Override
        public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
            scroll.updateDrag((int) my);
            return true;
        }

        @Override
        public boolean m_6348_(double mx, double my, int button) {
            scroll.endDrag((int) my);
            return true;
        }

        @Override
        public boolean m_6050_(double mx, double my, double delta) {
            return scroll.handleScrollWheel(delta, (int) mx, (int) my);
        }

        @Override
        public boolean m_7933_(int key, int scanCode, int modifiers) {
            // The drawer gets the key first; when it does not consume the key, the screen's own
            // handling runs.
            return Drawer.handleKey(Drawer.Side.LEFT, "nav", key, 1, modifiers, null, 200L)
                    || super.m_7933_(key, scanCode, modifiers);
        }
    }

    /** A rounded fill as drawn: its rect (the quad less the shader's 1.5 px pad at scale 2) and colour. */
    record Quad(int x0, int y0, int x1, int y1, int argb) {
    }

    static Host host;
    static CallerScreen screen;
    /**
     * Replaced by every frame, so the assertions read only the latest frame.
     */
    static List<GuiGraphics.Call> calls = List.of();
    static List<Quad> quads = List.of();

    @BeforeAll
    static void start() {
        host = Host.load(Dist.CLIENT).world("clear");
    }

    @BeforeEach
    void open() {
        Toast.clear();
        Tooltip.clear();
        RippleEffect.clear();
        screen = new CallerScreen();
        host.mc.m_91152_(screen);
        // Renders one frame with no wait, so every test starts from a drawn screen.
        frame(0);
    }

    /** One frame after {@code sleepMs}; more than 100 ms gives the capped delta of exactly 100. */
    static void frame(long sleepMs) {
        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        int mark = host.gui.calls().size();
        BufferUploader.clearDrawn();
        host.frame();
        calls = host.gui.calls().subList(mark, host.gui.calls().size());
        quads = new ArrayList<>();
        for (BufferUploader.Batch b : BufferUploader.drawn()) {
            if (!"slib:rounded".equals(b.shader())) {
                continue;
            }
            float x0 = 1e9f, y0 = 1e9f, x1 = -1e9f, y1 = -1e9f;
            for (float[] v : b.buffer().vertices()) {
                x0 = Math.min(x0, v[0]);
                y0 = Math.min(y0, v[1]);
                x1 = Math.max(x1, v[0]);
                y1 = Math.max(y1, v[1]);
            }
            float[] v = b.buffer().vertices().get(0);
            // Vertex indices 3 to 5 are red, green and blue and index 6 is alpha, packed here as
            // ARGB.
            int argb = Math.round(v[6] * 255) << 24 | Math.round(v[3] * 255) << 16 | Math.round(v[4] * 255) << 8
                    | Math.round(v[5] * 255);
            // Each bound is pulled in by the 1.5 px pad and rounded, giving the rect that was
            // asked for, e.g. the ERROR bar's 231..235.
            quads.add(new Quad(Math.round(x0 + 1.5f), Math.round(y0 + 1.5f), Math.round(x1 - 1.5f),
                    Math.round(y1 - 1.5f), argb));
        }
    }

    static void slowFrames(int n) {
        for (int i = 0; i < n; i++) {
            // Sleeps over 100 ms make the capped delta exactly 100 ms per frame.
            frame(115);
        }
    }

    static List<GuiGraphics.Call> texts(String prefix) {
        return calls.stream().filter(c -> c.text() != null && c.text().startsWith(prefix)).toList();
    }

    /** The recorded calls of a kind as "x0,y0,x1,y1". */
    static List<String> boxes(String kind) {
        return calls.stream().filter(c -> c.kind().equals(kind))
                .map(c -> c.x0() + "," + c.y0() + "," + c.x1() + "," + c.y1()).toList();
    }

    @Test
    void toastsQueueDwellSlideOutAndStackTopRight() {
        for (int i = 0; i < Toast.MAX_QUEUED + 2; i++) {
            Toast.show(i == 2 ? Toast.Level.ERROR : Toast.Level.INFO, "t" + i, "body");
        }
        // The two oldest were dropped to make room.
        assertEquals(Toast.MAX_QUEUED, Toast.size()); // t0 and t1 were evicted
        slowFrames(2); // slid in
        // Five visible, top-right: x = 427 - 180 - 16, text 16 further in, slots 72 apart.
        List<GuiGraphics.Call> titles = texts("t");
        assertEquals(List.of("t2", "t3", "t4", "t5", "t6"), titles.stream().map(GuiGraphics.Call::text).toList());
        for (int i = 0; i < 5; i++) {
            assertEquals(247, titles.get(i).x0());
            assertEquals(26 + 72 * i, titles.get(i).y0());
        }
        // The ERROR bar is 4 px wide at the box's left edge and 48 high.
        assertTrue(quads.contains(new Quad(231, 24, 235, 72, 0xFFB8443A))); // the ERROR bar
        slowFrames(29); // 3000 ms seen: the five were dismissed and slide out to the right
        assertEquals(Toast.MAX_QUEUED, Toast.size());
        // 186 px to the right puts the text at 433, past the 427 px edge.
        assertEquals(247 + 186, texts("t2").get(0).x0());
        slowFrames(1); // gone; the next one moves up
        // All five shown toasts are removed in the same frame.
        assertEquals(Toast.MAX_QUEUED - 5, Toast.size());
        assertEquals("t7", texts("t").get(0).text());
        assertEquals(26, texts("t").get(0).y0());
    }

    @Test
    void tooltipsWaitTheirDelayThenDrawAtTheirPositionOnScreen() {
        Component hello = Component.m_237113_("hello"); // 46 x 29 with its padding
        Tooltip.show(100, 100, 40, 20, hello, Tooltip.Position.BELOW, null);
        slowFrames(3);
        assertTrue(texts("hello").isEmpty());
        slowFrames(1); // 400 ms > 350
        // "hello" is 5 * 6 + 16 = 46 wide. It is centred under the anchor at 120 - 23 = 97 and
        // sits 6 px below the anchor's bottom at 126, with its text 8 px in: (105, 134).
        assertEquals(List.of(105, 134), List.of(texts("hello").get(0).x0(), texts("hello").get(0).y0()));

        Tooltip.clear();
        Tooltip.show(100, 100, 40, 20, Component.m_237113_("above"), Tooltip.Position.ABOVE, null).delay(0);
        Tooltip.show(100, 100, 40, 20, Component.m_237113_("left"), Tooltip.Position.LEFT, null).delay(0);
        Tooltip.show(100, 5, 40, 20, Component.m_237113_("auto"), Tooltip.Position.AUTO, null).delay(0);
        Tooltip.show(400, 230, 40, 20, Component.m_237113_("right"), Tooltip.Position.RIGHT, null).delay(0);
        host.mc.f_91067_.setPos(200, 100); // window pixels: (100, 50) in the GUI
        Tooltip.showFollowCursor(Component.m_237113_("cursor"), null).delay(0);
        frame(0);
        assertEquals(73, texts("above").get(0).y0()); // 100 - 29 - 6 + 8
        // "left" is 4 * 6 + 16 = 40 wide and placed 6 px left of the anchor.
        assertEquals(100 - 40 - 6 + 8, texts("left").get(0).x0());
        // Placing it above would start at 5 - 29 - 6, which is below 0.
        assertEquals(5 + 20 + 6 + 8, texts("auto").get(0).y0()); // no room above: flipped below
        GuiGraphics.Call right = texts("right").get(0); // pushed back inside the right and bottom edges
        // "right" is also 46 wide; each edge keeps a 4 px margin.
        assertEquals(List.of(427 - 46 - 4 + 8, 240 - 29 - 4 + 8), List.of(right.x0(), right.y0()));
        // The text sits 20 and 24 px from the GUI mouse at (100, 50).
        assertEquals(List.of(120, 74), List.of(texts("cursor").get(0).x0(), texts("cursor").get(0).y0()));
        host.mc.f_91067_.setPos(300, 200);
        frame(0);
        // With the mouse at GUI (150, 100), the tooltip follows with the same 20, 24 offset.
        assertEquals(List.of(170, 124), List.of(texts("cursor").get(0).x0(), texts("cursor").get(0).y0()));
    }

    @Test
    void clickRipplesGrowAndFadeClippedToTheButton() {
        assertTrue(screen.m_6375_(210, 25, 0));
        assertEquals(1, RippleEffect.activeCount());
        frame(115); // 100 of 480 ms, eased: radius 20 of 40, alpha 127
        // Index 1 because the scroll list's clip is pushed first each frame.
        assertEquals("200,20,240,40", boxes("enableScissor").get(1)); // after the scroll list's
        assertEquals(2, boxes("disableScissor").size());
        // A radius of 20 about the button centre (220, 30) gives 200..240 by 10..50, at alpha 0x7F
        // with the theme accent.
        assertTrue(quads.contains(new Quad(200, 10, 240, 50, 0x7F000000 | (0xFFFFFF & Style.GOLD.accentColor()))));
        for (int i = 0; i < RippleEffect.MAX_ACTIVE + 5; i++) {
            RippleEffect.trigger(0, 0, 10, 10, null);
        }
        assertEquals(RippleEffect.MAX_ACTIVE, RippleEffect.activeCount());
        // 500 ms passes the 480 ms lifetime.
        slowFrames(5);
        assertEquals(0, RippleEffect.activeCount());
    }

    @Test
    void drawerSlidesOpenTrapsInputAndClosesOnEscape() {
        Drawer.toggle(Drawer.Side.LEFT, "nav", null, 200L);
        assertTrue(Drawer.trapsKey(Drawer.Side.LEFT, "nav"));
        // A footprint from the start.
        assertEquals(new Drawer.Bounds(0, 0, 2, 240), Drawer.computeBounds(Drawer.Side.LEFT, "nav", 120, 0, 427, 240));
        slowFrames(1);
        // After 100 of 200 ms the eased progress is 0.875.
        assertEquals(105, screen.drawerContent.w()); // 120 * 0.875
        slowFrames(1);
        assertEquals(new Drawer.Bounds(0, 0, 120, 240), screen.drawerContent);
        // Clip order follows render order: scroll list, ripple button, drawer.
        assertEquals(List.of("20,40,120,140", "200,20,240,40", "0,0,120,240"), boxes("enableScissor"));
        assertEquals(3, boxes("disableScissor").size());
        assertTrue(screen.m_6375_(50, 100, 0));
        // Outside the drawer the click is not trapped and hits nothing else.
        assertFalse(screen.m_6375_(300, 100, 0));
        assertEquals(1, screen.trapped);

        // 256 is GLFW's Escape key code.
        assertTrue(screen.m_7933_(256, 0, 0)); // Escape closes the drawer, not the screen
        assertSame(screen, host.mc.f_91080_);
        screen.m_6375_(50, 100, 0); // input is free at once, while it still slides out
        assertEquals(1, screen.trapped);
        assertTrue(Drawer.isOpen(Drawer.Side.LEFT, "nav"));
        slowFrames(2);
        assertFalse(Drawer.isOpen(Drawer.Side.LEFT, "nav"));
        screen.drawerContent = null;
        frame(0);
        assertNull(screen.drawerContent);
        assertTrue(screen.m_7933_(256, 0, 0)); // now Escape reaches the screen
        // The screen's own Escape handling leaves host.mc.f_91080_ null.
        assertNull(host.mc.f_91080_);

        for (Drawer.Side side : Drawer.Side.values()) {
            // A 1 ms duration lets the next frame open every side fully.
            Drawer.open(side, "sides", null, 1L);
        }
        frame(115);
        // Left and right use the 100 size; top and bottom use the 60 size.
        assertEquals(new Drawer.Bounds(327, 0, 100, 240), Drawer.computeBounds(Drawer.Side.RIGHT, "sides", 100, 60, 427, 240));
        assertEquals(new Drawer.Bounds(0, 0, 427, 60), Drawer.computeBounds(Drawer.Side.TOP, "sides", 100, 60, 427, 240));
        assertEquals(new Drawer.Bounds(0, 180, 427, 60), Drawer.computeBounds(Drawer.Side.BOTTOM, "sides", 100, 60, 427, 240));
    }

    @Test
    void scrollByWheelAndDragCoastsAndDrawsClippedTranslatedContent() {
        ScrollContainer s = screen.scroll;
        assertFalse(screen.m_6050_(200, 80, -2)); // outside the viewport
        // Two notches move the list 30 px each.
        assertTrue(screen.m_6050_(50, 80, -2));
        assertEquals(60, s.scrollOffset());
        // The screen y plus the offset: 50 + 60.
        assertEquals(110, s.toContentY(50));
        frame(0);
        assertEquals(List.of("20,40,40,50"), boxes("fill")); // drawn at 100, scrolled by 60
        assertEquals("20,40,120,140", boxes("enableScissor").get(0));
        // Scrollbar: track 96 high at x 114, thumb max(20, 96 * 100 / 400) = 24 high, 72 * 0.2 down.
        assertTrue(quads.stream().anyMatch(q -> q.x0() == 114 && q.y0() == 56 && q.y1() == 80));

        assertTrue(screen.m_6375_(50, 120, 0));
        screen.m_7979_(50, 110, 0, 0, -10);
        screen.m_7979_(50, 90, 0, 0, -20);
        screen.m_6348_(50, 90, 0);
        // The pointer pulled the list up 10 px and then 20 px; the last 20 px step becomes the
        // release velocity.
        assertEquals(90, s.scrollOffset()); // the content followed the pointer; 20 px per frame remain
        // Each 100 ms frame coasts 6.25 frames of velocity, which decays by 0.85 per frame.
        int[] expected = {215, 260, 276, 282, 282};
        for (int offset : expected) {
            frame(115);
            assertEquals(offset, s.scrollOffset());
        }
    }
}
