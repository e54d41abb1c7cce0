/*
 * Runs one client frame at a time through the host and reads back the vertex counts of the batches
 * drawn in one vertex format, expecting the overlay batch first with eight vertices per grass
 * blade and four per attached leaf, then the debris batch with four per falling leaf. The same
 * frames also check the UVs and colors of the first blade and leaf vertices, halving of blades at
 * low quality, caps once many clumps and trees exist, and what is drawn with the overlay off or a
 * falling-leaves mod loaded.
 */
package en.antinimus.slib.api.physics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import en.antinimus.slib.example.Host;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Test;

/** FoliageOverlayRenderer (AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS) and LeafDebrisRenderer (AFTER_PARTICLES) in a frame. */
class FoliageRenderTest {

    /**
     * Assigned inside the test before frame() is first called; frame() dereferences it, so calling
     * frame() earlier would throw.
     */
    private static Host host;

    /** The vertex counts of the foliage batches of one frame. */
    private static List<Integer> frame() {
        // Cleared first so drawn() holds only the batches of the frame about to run.
        BufferUploader.clearDrawn();
        host.frame();
        // Only batches in format f_85819_ count, kept in draw order, so index 0 is the overlay
        // batch and index 1 the debris batch.
        return BufferUploader.drawn().stream().filter(b -> b.format() == DefaultVertexFormat.f_85819_)
                .map(BufferUploader.Batch::vertexCount).toList();
    }

    @Test
    void overlayDrawsBladesAndAttachedLeavesDebrisTheRestWithinCaps() {
        host = Host.load(Dist.CLIENT).world("clear");
        Foliage.setAutoTick(false);
        Foliage.grass(0.5f, 65, 0.5f, 10).tintArgb(0xFF102030);
        Canopy tree = Foliage.tree(3, 70, 3, 20);
        tree.leafColor(0xFF405060);
        int falling = tree.shed(0.3f); // below 0.4 the others stay attached

        // With ten blades and twenty leaves, if five were shed the overlay batch holds 80 + 60 =
        // 140 vertices and the debris batch 20.
        assertEquals(List.of(10 * 8 + (20 - falling) * 4, falling * 4), frame());
        List<float[]> v = BufferUploader.drawn().get(0).buffer().vertices();
        float[] g = FoliageAtlas.uv(FoliageAtlas.grass());
        float[] l = FoliageAtlas.uv(FoliageAtlas.leaf());
        assertArrayEquals(new float[] {g[0], g[3]}, new float[] {v.get(0)[3], v.get(0)[4]}); // blade base: u0, v1
        assertArrayEquals(new float[] {g[1], g[2]}, new float[] {v.get(2)[3], v.get(2)[4]}); // tip: u1, v0
        // Index 80 is the first leaf vertex because the ten blades fill vertices 0 to 79; indices
        // 5 to 8 hold red, green, blue and alpha, and alpha is 200/255 even though the leaf
        // color's alpha is 0xFF.
        float[] leaf = v.get(80);
        assertArrayEquals(new float[] {l[0], l[3], 0x40 / 255f, 0x50 / 255f, 0x60 / 255f, 200 / 255f},
                new float[] {leaf[3], leaf[4], leaf[5], leaf[6], leaf[7], leaf[8]});
        // Worked: 32 × 0.95 × 0.85 = 25.84, cut to 25, so the expected green is 25/255.
        int base = (int) (0x20 * 0.95f * 0.85f); // green of the tint, darkened at the base of an upright blade
        assertEquals(base / 255f, v.get(0)[6]);

        Foliage.setQuality(0.5f);
        assertEquals(5 * 8 + (20 - falling) * 4, frame().get(0), "every other blade at low quality");
        Foliage.setQuality(1f);

        for (int i = 0; i < 50; i++) {
            Foliage.grass(10 + i, 65, 0, 10);
        }
        for (int i = 0; i < 4; i++) {
            Foliage.tree(-10, 70, i * 5, 48);
        }
        // There are 510 blades (10 + 50 × 10) and at least 192 attached leaves from the new trees
        // alone, so this count only holds if the overlay caps blades at 480 and attached leaves at
        // 140.
        assertEquals(480 * 8 + 140 * 4, frame().get(0));

        Foliage.setOverlayEnabled(false);
        // The empty list means the debris batch is dropped too, not just the overlay batch.
        assertEquals(List.of(), frame());
        Foliage.setOverlayEnabled(true);
        ModList.get().add("fallingleaves", "1");
        assertEquals(1, frame().size(), "the falling-leaves mod draws the debris");
    }
}
