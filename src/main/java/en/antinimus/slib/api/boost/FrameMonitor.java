package en.antinimus.slib.api.boost;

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
        long[] recent = new long[count];
        // Oldest first: the slot after the newest when the buffer is full, index 0 otherwise.
        int start = count < samples.length ? 0 : next;
        for (int i = 0; i < count; i++) {
            recent[i] = samples[(start + i) % samples.length];
        }
        return FrameStats.of(recent);
    }

    public synchronized void clear() {
        next = 0;
        count = 0;
    }
}
