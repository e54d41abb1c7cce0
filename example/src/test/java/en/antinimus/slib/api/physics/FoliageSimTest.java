package en.antinimus.slib.api.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The FoliageSim rules the client jobs rest on, on separate simulations. */
class FoliageSimTest {

    private static FoliageSim sim() {
        FoliageSim sim = Foliage.create("test");
        sim.focus().set(0, 0, 0);
        sim.budget().frameBudgetNs(Long.MAX_VALUE / 4); // no time cut in a slow test JVM
        return sim;
    }

    @Test
    void countsAndCapsScaleWithQuality() {
        FoliageSim sim = sim();
        sim.quality(3f); // clamped to 1
        assertEquals(1f, sim.quality());
        sim.quality(0.1f); // clamped to 0.25
        assertEquals(0.25f, sim.quality());
        sim.quality(0.5f);
        assertEquals(14, sim.addGrass(1, 0, 20).blades().size()); // 20 x 0.725 = 14.5 -> 15, capped at 14
        assertEquals(21, sim.addTreeTop(1, 2, 0, 30).leaves().size());
    }

    @Test
    void atCapacityTheFarthestEntryIsEvicted() {
        FoliageSim sim = sim().maxClumps(3).maxCanopies(2);
        sim.addGrass(1, 0, 4);
        sim.addGrass(10, 0, 4);
        sim.addGrass(5, 0, 4);
        sim.addGrass(2, 0, 4);
        assertEquals(Set.of(1f, 5f, 2f), Set.copyOf(sim.clumps().stream().map(GrassClump::x).toList()));
        sim.addTreeTop(1, 50, 0, 8);
        sim.addTreeTop(5, 0, 0, 8);
        sim.addTreeTop(2, 0, 0, 8); // the canopy 50 up is the farthest in 3D
        assertEquals(Set.of(5f, 2f), Set.copyOf(sim.canopies().stream().map(Canopy::x).toList()));
    }

    @Test
    void lodBudgetCursorAndFixedSteps() {
        FoliageSim sim = sim();
        sim.addGrass(100, 0, 4);
        sim.addTreeTop(0, 80, 0, 8); // 80 up: beyond the far band in 3D
        sim.tick(0.001f);
        assertEquals(2, sim.skippedFar());
        sim.focus().ranges(2, 3, 3);
        assertEquals(3, sim.focus().lodXZ(6.5f, 0));

        // Two clump updates a frame: five near clumps take three frames, in turn.
        sim = sim();
        for (int i = 0; i < 5; i++) {
            sim.addGrass(i, 0, 4);
        }
        sim.budget().maxClumpUpdates(2);
        List<GrassClump> clumps = sim.clumps();
        sim.tick(0.001f);
        assertEquals(2, sim.updatedNear());
        assertEquals(3, clumps.stream().filter(c -> c.average().bendAmount == 0f).count());
        sim.tick(0.001f);
        sim.tick(0.001f);
        assertEquals(0, clumps.stream().filter(c -> c.average().bendAmount == 0f).count());

        // At most two fixed steps per tick, from one budget; a long frame counts as 50 ms.
        sim.budget().maxClumpUpdates(100);
        sim.clear();
        sim.addGrass(0, 0, 4);
        sim.tick(0.05f);
        assertEquals(2, sim.budget().clumpUpdates());
        sim.tick(1f);
        assertEquals(2, sim.budget().clumpUpdates());
        assertEquals(0.1f, sim.time(), 1e-5f);
        sim.tick(0f);
        assertEquals(2, sim.stepCount());

        // The blade ticks run out before the third clump's first blade: it sways on cheap wind
        // instead of lying flat.
        sim = sim();
        for (int i = 0; i < 3; i++) {
            sim.addGrass(i, 0, 4);
        }
        sim.budget().maxBladeTicks(8);
        sim.tick(0.001f);
        assertTrue(sim.clumps().stream().allMatch(c -> c.average().squash == 1f));

        // Mid LOD ticks every other blade, even and odd ones in turn: each blade moves.
        GrassClump mid = GrassClump.of(0, 0, 4);
        mid.tickLod(0.05f, sim.wind(), null, 1, null);
        mid.tickLod(0.05f, sim.wind(), null, 1, null);
        assertTrue(mid.blades().stream().allMatch(b -> b.sample().bendAmount > 0f));
        FoliageSample even = mid.average();
        mid.tickLod(0.05f, sim.wind(), null, 1, null);
        assertEquals(even.bendX, mid.average().bendX);
    }

    @Test
    void clumpsAnswerWindAndSteps() {
        FoliageSim calm = sim();
        FoliageSim storm = sim();
        calm.wind().snapStrength(0f);
        storm.wind().snapStrength(1.2f);
        GrassClump still = calm.addGrass(0, 0, 6);
        GrassClump blown = storm.addGrass(0, 0, 6);
        for (int i = 0; i < 60; i++) {
            calm.tick(1 / 60f);
            storm.tick(1 / 60f);
        }
        assertTrue(blown.average().bendAmount > still.average().bendAmount + 0.2f);

        calm.playerStep(0, 0, 0.04f); // too slow
        assertEquals(0, calm.disturbances().activeCount());
        GrassClump aside = calm.addGrass(1, 0, 6); // within the step's reach, but the player is not in it
        calm.playerStep(0, 0, 0.2f);
        for (int i = 0; i < 5; i++) {
            calm.tick(1 / 60f);
        }
        assertEquals(1, calm.disturbances().activeCount());
        assertTrue(still.average().squash < 0.95f);
        assertEquals(1f, aside.average().squash);
    }

    @Test
    void leavesAreShedLooseFallSettleAndExpire() {
        FoliageSim sim = sim();
        Canopy near = sim.addTreeTop(0, 2, 0, 48).groundY(0f);
        Canopy away = sim.addTreeTop(5, 2, 0, 48);
        sim.shedNearby(0, 0, 3, 1f);
        assertTrue(near.fallingCount() > 0);
        assertEquals(0, away.fallingCount());
        Canopy leaves = Canopy.of(0, 2, 0, 48).groundY(0f);
        leaves.shed(0.5f);
        assertEquals(Set.of(LeafCard.State.LOOSE, LeafCard.State.FALLING), states(leaves));

        FoliageDisturbance blast = new FoliageDisturbance();
        for (int i = 0; i < 300; i++) { // 15 s
            blast.explosion(0, 0, 3, i < 20 ? 3 : 0);
            blast.tick(0.05f);
            leaves.tick(0.05f, sim.wind(), blast);
            if (i == 0) {
                assertEquals(Set.of(LeafCard.State.FALLING), states(leaves));
            } else if (i == 60) {
                assertEquals(Set.of(LeafCard.State.SETTLED), states(leaves));
                assertTrue(leaves.leaves().stream().allMatch(l -> l.y() == 0f && l.isVisible()));
            }
        }
        assertTrue(leaves.leaves().isEmpty(), "settled leaves expire after 12 s and are removed");

        // Near LOD ticks every other leaf, even and odd ones in turn: each falling leaf moves.
        Canopy crown = Canopy.of(0, 2, 0, 8).groundY(0f);
        crown.shed(10f);
        List<Float> ys = crown.leaves().stream().map(LeafCard::y).toList();
        crown.tickLod(0.05f, null, null, 1, null);
        crown.tickLod(0.05f, null, null, 1, null);
        for (int i = 0; i < ys.size(); i++) {
            assertTrue(crown.leaves().get(i).y() != ys.get(i), "leaf " + i);
        }

        // A loose leaf sags under its weight alike at 20 and at 50 steps a second.
        LeafCard slow = new LeafCard(0, 2, 0, 0.2f, 7);
        LeafCard fast = new LeafCard(0, 2, 0, 0.2f, 7);
        slow.loosen();
        fast.loosen();
        for (int i = 0; i < 200; i++) {
            slow.tick(0.05f, null, FoliageDisturbance.NONE);
        }
        for (int i = 0; i < 500; i++) {
            fast.tick(0.02f, null, FoliageDisturbance.NONE);
        }
        assertEquals(slow.y(), fast.y(), 0.005f);
        assertTrue(slow.y() < 1.9f, "sags " + (2 - slow.y()));
    }

    private static Set<LeafCard.State> states(Canopy c) {
        return c.leaves().stream().map(LeafCard::state).collect(Collectors.toSet());
    }
}
