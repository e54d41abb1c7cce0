package en.antinimus.slib.api.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import en.antinimus.slib.example.Host;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

/** FoliageTicker at render tick START, in a thundery client world (one ordered test: the ticker keeps static state). */
class FoliageTickerTest {

    private static Host host;

    private static void frames(int n, long sleepMs) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            if (sleepMs > 0) {
                Thread.sleep(sleepMs);
            }
            host.forgeBus.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
        }
    }

    @Test
    void renderTickDrivesFocusStepsQualityWindAndSim() throws InterruptedException {
        host = Host.load(Dist.CLIENT).world("thunder");
        FoliageSim sim = Foliage.global();
        WindSync.clearRemoteAuthority();
        host.localPlayer.m_6034_(3, 65, 4);

        // Paused, then no level: nothing ticks. The first live frame after them takes one nominal frame.
        host.mc.setPaused(true);
        frames(1, 0);
        host.mc.setPaused(false);
        host.mc.f_91073_ = null;
        frames(1, 0);
        assertEquals(0, sim.stepCount());
        host.mc.f_91073_ = host.clientLevel;
        frames(1, 0);
        assertEquals(1f / 60f, sim.time(), 1e-6f);
        assertTrue(sim.focus().x() == 3f && sim.focus().y() == 65f && sim.focus().z() == 4f);

        // Quality: fast frames raise it by 0.03 (adapted every 16th frame), slow ones drop it by 0.08.
        sim.quality(0.5f);
        frames(15, 0);
        assertEquals(0.53f, sim.quality(), 1e-4f);
        frames(16, 40);
        assertEquals(0.45f, sim.quality(), 1e-4f);
        sim.quality(0.35f); // frames of about 19 ms never raise it
        frames(48, 19);
        assertEquals(0.35f, sim.quality(), 1e-4f);
        Foliage.setAutoQuality(false);
        frames(16, 10);
        assertEquals(0.35f, sim.quality(), 1e-4f);

        // Steps: a walking player adds one disturbance, then no other for 0.08 s; a slow one none.
        // The next frame counts at most 0.05 s, however long it takes, so it cannot step again.
        sim.clear();
        host.localPlayer.m_20334_(0.2, 0, 0);
        for (int i = 0; i < 2; i++) {
            host.localPlayer.m_6034_(10 + i, 65, 0);
            frames(1, 0);
        }
        assertEquals(1, sim.disturbances().activeCount());
        host.localPlayer.m_6034_(14, 65, 0);
        frames(2, 45); // a frame counts at most 0.05 s
        assertEquals(2, sim.disturbances().activeCount());
        host.localPlayer.m_20334_(0.02, 0, 0);
        host.localPlayer.m_6034_(20, 65, 0);
        frames(2, 45);
        assertEquals(2, sim.disturbances().activeCount());

        // Without a player the camera is the focus.
        host.mc.f_91074_ = null;
        host.mc.f_91063_.m_109153_().setPosition(new Vec3(-7, 80, 2));
        frames(1, 0);
        assertEquals(-7f, sim.focus().x());
        assertEquals(80f, sim.focus().y());

        // Client wind follows the level's thunder and drives the foliage wind ...
        for (int i = 0; i < 10; i++) {
            host.clientLevel.tick();
            frames(2, 0);
        }
        WorldWind ww = WorldWind.client();
        assertTrue(ww.wetness() > 0.5f);
        assertEquals(ww.wetness(), sim.wind().wetness());
        // ... unless the server is authoritative: its (calm, dry) state then stands.
        WindSync.clearAllSendThrottle();
        WindSync.sendDimension(host.level);
        assertTrue(WindSync.isRemoteAuthority());
        host.clientLevel.tick();
        frames(2, 0);
        assertEquals(0f, ww.wetness());
        assertEquals(0f, sim.wind().wetness());
    }
}
