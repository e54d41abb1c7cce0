/*
 * A failure inside runSafely on the client leaves a pending report, and a later client tick opens
 * a WarningScreen for it once no other screen is open. All tests share one host, so each closes
 * its screen before ending. The tests check the text drawn in the panel and how it wraps, the
 * single scissor pair, the dimming quads, and that closing by button or Escape disposes the blur
 * background. They also check that a report waits behind another open screen and that a second
 * report on the same paused tick is dropped.
 */
package en.antinimus.slib.sbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import com.mojang.blaze3d.vertex.BufferUploader;

import en.antinimus.slib.api.ui.BlurBackground;
import en.antinimus.slib.api.ui.Theme;
import en.antinimus.slib.example.Host;

import net.minecraft.client.gui.GuiGraphics.Call;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Another mod's code fails inside runSafely on a client; the example client shows and closes the warning. */
class WarningScreenTest {

    static Host host;

    @BeforeAll
    static void start() {
        host = Host.load(Dist.CLIENT).world("clear");
        host.tick();
    }

    static void crash(String module, String message) {
        Failover.get().executor().runSafely(module, () -> {
            throw new IllegalStateException(message);
        });
    }

    /** A client tick END with the level's clock standing still, as in a paused game. */
    static void pausedTickEnd() {
        // The game time does not move, so crashes made around two of these posts count as
        // happening on the same tick.
        host.forgeBus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    @Test
    void failingModuleOpensTheWarningDrawnInItsPanelAndDismissCloses() {
        String msg = "the lens lost its texture atlas while the player walked through tall grass in the rain";
        crash("othermod:lens", msg);
        crash("othermod:later", "second");
        // The screen opens only on the next tick. The second crash comes before then, yet only the
        // first is shown, and the tick after dismissal opens nothing for it.
        assertNull(host.mc.f_91080_);
        // mark is the GUI call count before the tick, so only calls made while the warning opens
        // are inspected.
        int mark = host.gui.calls().size();
        BufferUploader.clearDrawn();
        host.tick();

        Screen s = assertInstanceOf(WarningScreen.class, host.mc.f_91080_);
        assertNull(Failover.get().pending());
        List<Call> calls = host.gui.calls().subList(mark, host.gui.calls().size());
        List<Call> text = calls.stream().filter(c -> c.text() != null).toList();
        String expected = String.join(" ", WarningCopy.TITLE.getString(), WarningCopy.BODY.getString(),
                "Module: othermod:lens", "IllegalStateException: " + msg, WarningCopy.DISCORD.getString(),
                WarningCopy.DISMISS.getString());
        assertTrue(text.stream().map(Call::text).collect(Collectors.joining(" ")).contains(expected));
        // Each text run must fit within the golden panel width minus 56, and must start at or
        // below the bottom of the run before it, so no two lines overlap.
        int contentW = Theme.goldenPanelWidth(s.f_96543_) - 56;
        for (int i = 0; i < text.size(); i++) {
            assertTrue(text.get(i).x1() - text.get(i).x0() <= contentW, text.get(i).text());
            assertTrue(i == 0 || text.get(i).y0() >= text.get(i - 1).y1(), text.get(i).text());
        }
        assertEquals(List.of("enableScissor", "disableScissor"), calls.stream().map(Call::kind)
                .filter(k -> k.endsWith("Scissor")).toList());
        assertNull(host.gui.scissor());
        long dims = BufferUploader.drawn().stream().filter(b -> "minecraft:position_color".equals(b.shader())
                && b.vertexCount() == 4 && b.buffer().vertices().get(1)[0] == s.f_96543_
                && b.buffer().vertices().get(0)[1] == s.f_96544_).count();
        // Counts four-vertex position_color batches whose second vertex x equals the screen width
        // and first vertex y the screen height; exactly six are expected.
        assertEquals(6, dims);
        assertFalse(BlurBackground.isDisposed());

        assertEquals(1, s.m_6702_().size());
        AbstractWidget dismiss = s.m_6702_().get(0);
        assertEquals(WarningCopy.DISMISS, dismiss.m_6035_());
        double x = dismiss.m_252754_() + dismiss.m_5711_() / 2.0;
        double y = dismiss.m_252907_() + dismiss.m_93694_() / 2.0;
        // A click is a press and then a release. The release is sent only if the press did not
        // already close the screen.
        host.mc.f_91080_.m_6375_(x, y, 0);
        if (host.mc.f_91080_ != null) {
            host.mc.f_91080_.m_6348_(x, y, 0);
        }
        assertNull(host.mc.f_91080_);
        assertTrue(BlurBackground.isDisposed());
        host.tick();
        assertNull(host.mc.f_91080_);
    }

    @Test
    void descriptionBreaksAtNewlinesAndSplitsAnOverlongWord() {
        crash("othermod:path", "bad path\n" + "x".repeat(300));
        int mark = host.gui.calls().size();
        host.tick();
        Screen s = assertInstanceOf(WarningScreen.class, host.mc.f_91080_);
        List<String> text = host.gui.calls().subList(mark, host.gui.calls().size()).stream()
                .filter(c -> c.text() != null && c.x1() - c.x0() <= Theme.goldenPanelWidth(s.f_96543_) - 56)
                .map(Call::text).toList();
        int at = text.indexOf("Module: othermod:path");
        assertEquals("IllegalStateException: bad path", text.get(at + 1));
        // The description is cut to CrashReport.MAX_DESCRIPTION characters, the last three being
        // "...". The run of x's is therefore that limit minus 3, minus the first line and its
        // newline. The wrapped pieces that follow are joined until they reach that length.
        String rest = "x".repeat(CrashReport.MAX_DESCRIPTION - 3 - "IllegalStateException: bad path\n".length()) + "...";
        StringBuilder joined = new StringBuilder();
        for (int i = at + 2; joined.length() < rest.length(); i++) {
            joined.append(text.get(i));
        }
        assertEquals(rest, joined.toString());
        // Closing with Escape and ticking leaves no screen open for the next test.
        s.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        host.tick();
    }

    @Test
    void reportWaitsForOpenScreenEscapeClosesAndSameTickReportIsDropped() {
        Screen other = new Screen(Component.m_237113_("Inventory")) {
        };
        host.mc.m_91152_(other);
        crash("othermod:gauge", "needle");
        host.tick();
        // While another screen is open it is not replaced, and the report stays pending.
        assertSame(other, host.mc.f_91080_);
        assertNotNull(Failover.get().pending());
        host.mc.m_91152_(null);
        host.tick();
        assertInstanceOf(WarningScreen.class, host.mc.f_91080_);
        assertTrue(host.mc.f_91080_.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertNull(host.mc.f_91080_);
        assertTrue(BlurBackground.isDisposed());

        crash("othermod:dial", "first on this tick");
        pausedTickEnd();
        assertInstanceOf(WarningScreen.class, host.mc.f_91080_);
        host.mc.f_91080_.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        // This crash falls on the same tick as the one just shown, so the next END discards it:
        // pending becomes null and no screen opens.
        crash("othermod:knob", "again on the same tick");
        assertNotNull(Failover.get().pending());
        pausedTickEnd();
        assertNull(Failover.get().pending());
        host.tick();
        assertNull(host.mc.f_91080_);
    }
}
