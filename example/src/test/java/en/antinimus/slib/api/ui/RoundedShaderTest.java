/*
 * Checks the Rounded drawing helpers both with the shader registered and with its build failing.
 * The Panel screen draws a filled, an outlined and a soft rounded rectangle; after each call it
 * copies the seven shader uniforms into nine floats. frame() shows a panel, clears the upload log
 * and keeps only batches that don't use the textured shader. With the shader, each draw is one
 * four-vertex quad on slib:rounded with its rect, radius, feather and scale bound. When
 * registration throws, a warning goes to System.err and all drawing falls back to flat
 * position-colour quads, with the outline drawn as four strips.
 */
package en.antinimus.slib.api.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import en.antinimus.slib.example.Host;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RoundedShaderTest {
    /**
     * Read in this order, they fill nine floats: RectPos and RectSize take two each and the other
     * five take one each.
     */
    static final String[] UNIFORMS = {"RectPos", "RectSize", "Radius", "Feather", "PixelScale", "OutlineThickness", "IsOutline"};
    static Host host;

    @BeforeAll
    static void load() {
        host = Host.load(Dist.CLIENT).world("clear");
    }

    /** Another mod's screen drawing with Rounded; it notes the shader's uniforms after each call. */
    static final class Panel extends Screen {
        final List<float[]> bound = new ArrayList<>();

        Panel() {
            super(Component.m_237113_("panel"));
        }

        @Override
        public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
            PoseStack pose = gfx.m_280168_();
            Rounded.draw(pose, 10, 10, 40, 15, 10, 0x80FF0000);
            note();
            Rounded.drawOutline(pose, 10, 40, 30, 20, 6, 2, 0xFF00FF00);
            note();
            Rounded.drawSoft(pose, 60, 10, 20, 20, 4, 3, 0xFF0000FF);
            note();
        }

        private void note() {
            // Nothing is noted without a shader, so bound stays empty on the fallback path.
            if (!Rounded.hasShader()) return;
            float[] a = new float[9];
            int i = 0;
            // Concatenates each uniform's values in UNIFORMS order.
            for (String u : UNIFORMS) for (float f : Rounded.getShader().m_173348_(u).values()) a[i++] = f;
            bound.add(a);
        }
    }

    private static List<BufferUploader.Batch> frame(Panel panel) {
        host.mc.m_91152_(panel);
        // Clearing first keeps batches from earlier frames or tests out of the result.
        BufferUploader.clearDrawn();
        host.frame();
        // The host's own frame draws foliage with the textured shader; only the panel's batches count.
        return BufferUploader.drawn().stream().filter(b -> !"minecraft:position_tex_color".equals(b.shader())).toList();
    }

    @Test
    void registeredShaderIsSelectedAndBoundByEachDraw() {
        // Builds the shader from resources found on the Host class loader.
        host.modBus.post(new RegisterShadersEvent(ResourceProvider.fromClassLoader(Host.class.getClassLoader())));
        assertEquals("slib:rounded", Rounded.getShader().m_173365_());
        Panel panel = new Panel();
        List<BufferUploader.Batch> batches = frame(panel);
        assertEquals(3, batches.size());
        for (BufferUploader.Batch b : batches) {
            assertEquals("slib:rounded", b.shader());
            assertEquals(DefaultVertexFormat.f_85818_, b.format());
            assertEquals(4, b.vertexCount());
        }
        // RectPos, RectSize, Radius (capped at half the short side), Feather, PixelScale (GUI scale 2), thickness, flag.
        assertArrayEquals(new float[] {10, 10, 40, 15, 7, 1, 2, 0, 0}, panel.bound.get(0));
        assertArrayEquals(new float[] {10, 40, 30, 20, 6, 1, 2, 2, 1}, panel.bound.get(1));
        assertArrayEquals(new float[] {60, 10, 20, 20, 4, 3, 2, 0, 0}, panel.bound.get(2));
        // The quad is grown by the soft edge (feather 1 at scale 2: 1.5) and carries the colour.
        float[] v = batches.get(0).buffer().vertices().get(0);
        // The first vertex is at x 8.5 = 10 − 1.5 and y 26.5 = 25 + 1.5, z 0, followed by the
        // colour 0x80FF0000 as 1, 0, 0, 128/255.
        assertArrayEquals(new float[] {8.5f, 26.5f, 0, 1, 0, 0, 128 / 255f}, java.util.Arrays.copyOf(v, 7), 1e-5f);
    }

    @Test
    void failedBuildIsLoggedAndEveryDrawTakesTheFlatPath() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // A resource provider that throws on every lookup makes the build fail.
            host.modBus.post(new RegisterShadersEvent(loc -> {
                throw new FileNotFoundException(loc.toString());
            }));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("WARN") && log.toString().contains("Slib Rounded shader failed to register"), log.toString());
        assertFalse(Rounded.hasShader());
        List<BufferUploader.Batch> batches = frame(new Panel());
        // Fill, the outline as four strips, the soft rect: all flat position-colour quads.
        assertEquals(6, batches.size());
        List<String> rects = new ArrayList<>();
        for (BufferUploader.Batch b : batches) {
            assertEquals("minecraft:position_color", b.shader());
            assertEquals(DefaultVertexFormat.f_85815_, b.format());
            // Vertices 0 and 2 are opposite corners, so each rect is logged as
            // left,top-right,bottom.
            float[] bl = b.buffer().vertices().get(0), tr = b.buffer().vertices().get(2);
            rects.add((int) bl[0] + "," + (int) tr[1] + "-" + (int) tr[0] + "," + (int) bl[1]);
        }
        // Outline at (10, 40), 30 × 20, thickness 2: the top strip (40–42) and bottom strip
        // (58–60) span the full width, and the sides fill 42–58 at x 10–12 and 38–40.
        assertEquals(List.of("10,10-50,25", "10,40-40,42", "10,58-40,60", "10,42-12,58", "38,42-40,58", "60,10-80,30"), rects);
    }
}
