package en.antinimus.slib.api.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import en.antinimus.slib.example.Host;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The Foliage facade as another mod calls it, in a rainy client world. */
class FoliageFacadeTest {

    @Test
    void anotherModDrivesFoliageThroughTheFacade() {
        Host host = Host.load(Dist.CLIENT).world("rain");
        FoliageSim global = Foliage.global();

        // The toggles: no world foliage, no leaf shedding, no auto tick.
        Foliage.setWorldFoliageAuto(false);
        host.forgeBus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertTrue(global.clumps().isEmpty());
        Foliage.setWorldFoliageAuto(true);
        Foliage.setSlibLeafShed(false);
        WorldWind.client().applyNetworkState(1.2f, 1, 0, 0.5f, 0.4f, 0.6f, 0, 0);
        host.forgeBus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertTrue(!global.canopies().isEmpty() && global.canopies().stream().allMatch(c -> c.fallingCount() == 0));
        Foliage.setAutoTick(false);
        host.forgeBus.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
        assertEquals(0f, Foliage.time());
        global.clear();

        Foliage.grass(0.5f, 0.5f, 8);
        Canopy tree = Foliage.tree(4.5f, 3, 0.5f, 24);
        Foliage.walk(0.5f, 0.5f, 0.2f);
        assertTrue(Foliage.grassAt(0.5f, 0.5f).squash < 1f && Foliage.grassAt(20, 20).squash == 1f);
        Foliage.punch(0.5f, 0.5f, 1f); // sheds within 5 blocks
        assertTrue(tree.fallingCount() > 0 && global.disturbances().activeCount() == 2);
        Foliage.weather(1f);
        assertTrue(Foliage.wind().gustiness() == 1f && Foliage.wind().wetness() == 0.85f);
        Foliage.weather(0.05f);
        assertTrue(Foliage.wind().gustiness() == 0.25f && Foliage.wind().wetness() == 0f);

        // Poses: a blade bent toward +x leans its tip there and squashes; a leaf pose sits at the leaf.
        PoseStack pose = new PoseStack();
        Foliage.applyBladePose(pose, new FoliageSample(0.5f, 0, 0.5f, 0, 0, 0, 0, 0.6f, 0, 0), 1f);
        Vector3f tip = pose.m_85850_().m_252922_().transformPosition(new Vector3f(0, 1, 0));
        assertTrue(tip.x > 0.2f && tip.y < 0.6f);
        assertEquals(22.5f, Foliage.bendDegrees(new FoliageSample(0, 0, 0.5f, 0, 0, 0, 0, 1, 0, 0)));
        LeafCard leaf = tree.leaves().get(0);
        pose = new PoseStack();
        Foliage.applyLeafPose(pose, leaf);
        Vector3f at = pose.m_85850_().m_252922_().transformPosition(new Vector3f());
        assertTrue(at.distance(leaf.x(), leaf.y(), leaf.z()) < 1e-4f);

        // Wind for shaders and vertices: the default wind blows along +x; bases do not move.
        float[] u = Foliage.shaderUniforms(5, 6);
        assertTrue(u[0] == Foliage.wind().dirX() && u[2] == Foliage.wind().strength() && u[5] == 5 && u[15] == 1);
        assertTrue(Foliage.windUv(0, 1, 0)[0] > 0 && Foliage.vertexWindX(0, 1, 0, 1) > 0);
        assertEquals(0f, Foliage.vertexWindZ(3, 1, 3, 0));
        assertTrue(Math.abs(Foliage.grassWave(3, 3, 1)) > Math.abs(Foliage.grassWave(3, 3, 0.2f)));
        assertTrue(Math.abs(Foliage.leafFlutter(1, 2, 3)) <= 0.68f);

        // World wind: no dust in a light wind, some in a gale.
        Foliage.worldWind().setManual(0.5f, 1, 0);
        assertEquals(0f, Foliage.windVisibility(3, 3));
        Foliage.worldWind().setManual(1.5f, 1, 0);
        assertTrue(Foliage.windVisibility(3, 3) > 0f);
    }
}
