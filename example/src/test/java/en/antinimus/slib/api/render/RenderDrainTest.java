/*
 * Queues three render tasks and ticks the client host to check how queued work is drained. Tasks
 * run in submission order on the GUI pose stack. A task that throws is logged to System.err
 * without stopping the ones after it. A task submitted during the drain does not run in that same
 * drain and shows up only on a later tick.
 */
package en.antinimus.slib.api.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import en.antinimus.slib.example.Host;

import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

/** Work another mod queues runs once, on the GUI's pose stack, after the GUI renders in the example client. */
class RenderDrainTest {

    @Test
    void queuedWorkRunsOnceWithTheGuiPoseAfterTheGuiRenders() {
        Host host = Host.load(Dist.CLIENT).world("clear");
        PoseStack gui = host.gui.m_280168_();
        List<Object> ran = new ArrayList<>();
        // Translates the pose and records the stack and its depth of 2, which shows the work runs
        // inside a pushed entry.
        Render.submit(pose -> {
            pose.m_252880_(5f, 5f, 0f);
            ran.add(pose);
            ran.add(pose.depth());
            Render.submit(p -> ran.add("queued while draining"));
        });
        Render.submit(pose -> {
            throw new IllegalStateException("broken overlay");
        });
        Render.submit(pose -> ran.add("after the broken one"));

        // System.err is swapped for a buffer to catch the failure message, and restored in finally
        // even if the tick throws.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try {
            host.tick();
        } finally {
            System.setErr(err);
        }
        // The nested submission is still missing here, because it was queued rather than run in
        // the same drain.
        assertEquals(List.of(gui, 2, "after the broken one"), ran);
        assertTrue(log.toString().contains("Slib render work failed: java.lang.IllegalStateException: broken overlay"));
        // Depth 1 and m30 of 0 show that the pushed entry and its 5-unit translation were popped
        // off the GUI stack.
        assertEquals(1, gui.depth());
        assertEquals(0f, gui.m_85850_().m_252922_().m30());
        host.tick();
        host.tick();
        assertEquals(List.of(gui, 2, "after the broken one", "queued while draining"), ran);
    }
}
