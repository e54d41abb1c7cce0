/*
 * Runs a client session in a "rain" world for 60 ticks, then inspects the global foliage
 * simulation: clump height and tint, canopy placement, detached leaves, step count and focus. The
 * test clears the drawn-buffer log before each tick, so the batches it checks belong to the last
 * tick only. A further 100 ticks spaced 50 ms apart let a shed leaf settle on the grass. Stopping
 * the host must drop remote wind authority and empty the simulation.
 */
package en.antinimus.slib.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import en.antinimus.slib.api.physics.Canopy;
import en.antinimus.slib.api.physics.FlatItemEntityRenderer;
import en.antinimus.slib.api.physics.Foliage;
import en.antinimus.slib.api.physics.FoliageSim;
import en.antinimus.slib.api.physics.GrassClump;
import en.antinimus.slib.api.physics.LeafCard;
import en.antinimus.slib.api.physics.WindSync;

import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

/** A whole client session: foliage spawned from the world, ticked and drawn; the dropped item lies flat once settled. */
class ClientSessionTest {

    @Test
    void clientSessionSpawnsTicksAndDrawsFoliageAndLaysSettledItemsFlat() throws InterruptedException {
        Host host = Host.load(Dist.CLIENT).world("rain");
        ItemEntityRenderer items = assertInstanceOf(FlatItemEntityRenderer.class,
                host.mc.m_91290_().renderers().get(EntityType.f_20461_));
        for (int i = 0; i < 60; i++) {
            // Clearing first leaves BufferUploader.drawn() holding just the final tick's batches,
            // which the vertex count check below depends on.
            BufferUploader.clearDrawn();
            host.tick();
        }
        FoliageSim sim = Foliage.global();
        // OR-ing 0xFF000000 sets the top byte to FF, so the biome colour compares with each
        // clump's ARGB tint as fully opaque.
        int grass = host.clientLevel.grassColor() | 0xFF000000;
        for (GrassClump c : sim.clumps()) {
            assertTrue(c.y() == 65f && c.tintArgb() == grass, "clumps stand on the grass, tinted by the biome");
        }
        int debris = 0;
        for (Canopy c : sim.canopies()) {
            assertTrue(Math.abs(c.x() - 8.5f) <= 3f && c.y() > 69f, "canopies sit in the tree's leaves");
            for (LeafCard l : c.leaves()) {
                // A leaf counts as debris only while it is detached and not yet expired.
                debris += l.state() != LeafCard.State.ATTACHED && !l.isExpired() ? 1 : 0;
            }
        }
        assertTrue(sim.clumps().size() >= 72 && !sim.canopies().isEmpty() && debris > 0, "spawned, and shed in the rain");
        assertEquals(60, sim.stepCount());
        assertEquals((float) host.localPlayer.m_20185_(), sim.focus().x());

        List<BufferUploader.Batch> batches = BufferUploader.drawn().stream()
                .filter(b -> b.format() == DefaultVertexFormat.f_85819_).toList();
        // Each debris leaf is four vertices, so the second batch in format f_85819_ must hold
        // debris * 4 of them; for example, 12 loose leaves give 48.
        assertEquals(debris * 4, batches.get(1).vertexCount());

        assertTrue(items.vanillaDraws() < 30, "once settled the item is drawn flat");

        // Game ticks 50 ms apart: the shed leaves fall to the grass and settle there, though the grass
        // uses its caps every frame.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            host.tick();
        }
        assertTrue(sim.canopies().stream().flatMap(c -> c.leaves().stream())
                .anyMatch(l -> l.state() == LeafCard.State.SETTLED && l.y() == 65.05f));

        assertTrue(WindSync.isRemoteAuthority());
        host.stop();
        assertFalse(WindSync.isRemoteAuthority());
        assertTrue(sim.clumps().isEmpty() && sim.canopies().isEmpty());
    }
}
