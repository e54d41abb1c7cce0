package en.antinimus.slib.api.boost;

/**
 * Runtime performance state shared by both sides. For now it watches client frame times: a run
 * counts as degraded when the recent frames average slower than {@link #DEGRADED_FRAME_NANOS}.
 */
public final class Boost {

    /** 50 ms, i.e. below 20 frames per second. */
    public static final long DEGRADED_FRAME_NANOS = 50_000_000L;
    /** Fewer samples than this never count as degraded. */
    public static final int MIN_SAMPLES = 30;

    private static final Boost INSTANCE = new Boost();

    private final FrameMonitor frames = new FrameMonitor(FrameMonitor.DEFAULT_WINDOW);

    private Boost() {
    }

    public static Boost get() {
        return INSTANCE;
    }

    public FrameMonitor frameMonitor() {
        return frames;
    }

    public FrameStats frameStats() {
        return frames.stats();
    }

    /** Degraded when at least {@link #MIN_SAMPLES} recent frames average over 50 ms. */
    public boolean isFrameDegraded() {
        FrameStats s = frames.stats();
        return s.samples() >= MIN_SAMPLES && s.averageNanos() > DEGRADED_FRAME_NANOS;
    }

    /** Drops the recorded samples; called when the server stops. */
    public void shutdown() {
        frames.clear();
    }
}
