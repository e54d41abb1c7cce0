package en.antinimus.slib.api.boost;

import java.util.Arrays;
import java.util.Locale;

/** Frame-time figures over the monitor's recent window, in nanoseconds. */
public record FrameStats(int samples, long averageNanos, long p95Nanos, long maxNanos) {

    static FrameStats of(long[] frames) {
        if (frames.length == 0) return new FrameStats(0, 0L, 0L, 0L);
        long[] sorted = frames.clone();
        Arrays.sort(sorted);
        long sum = 0L;
        for (long f : sorted) sum += f;
        // Nearest-rank 95th percentile: with 120 samples this is the 114th smallest.
        int rank = (int) Math.ceil(sorted.length * 0.95) - 1;
        return new FrameStats(sorted.length, sum / sorted.length,
                sorted[Math.max(0, rank)], sorted[sorted.length - 1]);
    }

    public String summary() {
        return String.format(Locale.ROOT, "%d frames, avg %.1f ms, p95 %.1f ms, max %.1f ms",
                samples, averageNanos / 1e6, p95Nanos / 1e6, maxNanos / 1e6);
    }
}
