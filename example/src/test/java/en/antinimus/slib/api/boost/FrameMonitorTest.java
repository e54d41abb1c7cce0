package en.antinimus.slib.api.boost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FrameMonitorTest {

    @Test
    void windowKeepsTheNewestFramesAndStatsUseNearestRank() {
        FrameMonitor m = new FrameMonitor(20);
        m.recordFrameNanos(0L);
        m.recordFrameNanos(-5L);
        for (long f = 1; f <= 25; f++) {
            m.recordFrameNanos(f * 1_000_000L);
        }
        // Frames 6..25 ms remain; the 95th percentile of 20 is the 19th smallest.
        assertEquals(new FrameStats(20, 15_500_000L, 24_000_000L, 25_000_000L), m.stats());
        assertEquals("20 frames, avg 15.5 ms, p95 24.0 ms, max 25.0 ms", m.stats().summary());
    }

    @Test
    void degradedNeedsEnoughSamplesAveragingOverFiftyMs() {
        Boost boost = Boost.get();
        for (int i = 1; i < Boost.MIN_SAMPLES; i++) {
            boost.frameMonitor().recordFrameNanos(90_000_000L);
        }
        assertFalse(boost.isFrameDegraded());
        boost.frameMonitor().recordFrameNanos(90_000_000L);
        assertTrue(boost.isFrameDegraded());
        boost.shutdown();
        for (int i = 0; i < Boost.MIN_SAMPLES; i++) {
            boost.frameMonitor().recordFrameNanos(Boost.DEGRADED_FRAME_NANOS);
        }
        assertFalse(boost.isFrameDegraded());
    }
}
