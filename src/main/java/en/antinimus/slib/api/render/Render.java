package en.antinimus.slib.api.render;

import com.mojang.blaze3d.vertex.PoseStack;

import en.antinimus.slib.Entry;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

/**
 * Render work queued from any thread and run on the render thread after the GUI has drawn
 * (see {@code SbsClient}). Each piece runs once.
 */
public final class Render {

    private static final Queue<Consumer<PoseStack>> QUEUE = new ConcurrentLinkedQueue<>();

    private Render() {
    }

    /** Queues work for the next drain. */
    public static void submit(Consumer<PoseStack> work) {
        if (work != null) QUEUE.add(work);
    }

    /**
     * Runs and removes the work queued so far. Work queued while draining waits for the next
     * drain. Each piece gets its own push/pop; one that throws is logged and the rest still run.
     */
    public static void drain(PoseStack stack) {
        if (stack == null) return;
        for (int n = QUEUE.size(); n > 0; n--) {
            Consumer<PoseStack> work = QUEUE.poll();
            if (work == null) break;
            stack.m_85836_();
            try {
                work.accept(stack);
            } catch (Throwable t) {
                Entry.logger().error("Slib render work failed: {}", t.toString());
            } finally {
                stack.m_85849_();
            }
        }
    }
}
