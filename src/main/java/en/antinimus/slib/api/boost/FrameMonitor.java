package en.antinimus.slib.api.boost;

import java.util.Arrays;

/**
 * Keeps the last {@code window} frame times in a ring buffer. Recorded from the render thread,
 * cleared from the server thread, hence synchronized.
 */
public final class FrameMonitor {

    /** About two seconds at 60 frames per second. */
    public static final int DEFAULT_WINDOW = 120;

    private final long[] samples;
    private int next;
    private int count;

    public FrameMonitor(int window) {
        this.samples = new long[Math.max(1, window)];
    }

    /** Non-positive times are ignored. */
    public synchronized void recordFrameNanos(long nanos) {
        if (nanos <= 0L) return;
        samples[next] = nanos;
        next = (next + 1) % samples.length;
        if (count < samples.length) count++;
    }

    public synchronized FrameStats stats() {
        // Until the buffer wraps the samples fill slots 0..count-1; order does not matter.
        return FrameStats.of(Arrays.copyOf(samples, count));
    }

    public synchronized void clear() {
        next = 0;
        count = 0;
    }
}
