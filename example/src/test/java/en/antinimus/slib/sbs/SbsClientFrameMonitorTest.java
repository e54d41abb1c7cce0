package en.antinimus.slib.sbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import en.antinimus.slib.api.boost.Boost;
import en.antinimus.slib.example.Host;

import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

/** Slow frames in the example client: recorded each frame, a degraded run logged at most every 2 s. */
class SbsClientFrameMonitorTest {

    @Test
    void slowFramesAreRecordedAndLoggedAtMostEveryTwoSecondsUntilServerStops() throws InterruptedException {
        Host host = Host.load(Dist.CLIENT).world("clear");
        host.frame();
        Thread.sleep(300);
        host.frame();
        assertEquals(0, Boost.get().frameStats().samples(), "a gap over 250 ms is discarded");

        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        long firstWarning = 0L;
        try {
            while (firstWarning == 0L || System.nanoTime() - firstWarning < 2_300_000_000L) {
                Thread.sleep(60);
                host.frame();
                // A frame adds at most one sample (none if a loaded machine stalls it past 250 ms), so
                // the first warning must come on the frame that brings the samples to the minimum.
                if (firstWarning == 0L && log.toString().contains("SBS frame degraded")) {
                    assertEquals(Boost.MIN_SAMPLES, Boost.get().frameStats().samples());
                    firstWarning = System.nanoTime();
                }
            }
        } finally {
            System.setErr(err);
        }
        String[] warnings = log.toString().split("SBS frame degraded: ", -1);
        assertEquals(3, warnings.length, log.toString());
        assertTrue(warnings[1].startsWith(Boost.MIN_SAMPLES + " frames, avg "), warnings[1]);
        assertTrue(Boost.get().isFrameDegraded());
        // A window of fast frames later the slow ones have left it: no longer degraded.
        for (int i = 0; i < 120; i++) {
            host.frame();
        }
        assertEquals(120, Boost.get().frameStats().samples());
        assertFalse(Boost.get().isFrameDegraded());

        host.stop();
        assertEquals(0, Boost.get().frameStats().samples());
    }
}
