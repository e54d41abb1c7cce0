/*
 * Renders player previews on a test screen and reads back what the PlayerRenderer recorded for
 * each draw: the player, the pose matrix, the alpha and the shadow flag. The screen renders every
 * model in the shared list into the box (20, 20, 100, 100) with colour 0x80FFFFFF, so changing the
 * list between frames changes what gets drawn. The test checks the default pose and the auto
 * rotation step. It checks that shader alpha, shadows and pose depth are restored after a draw. It
 * also checks that byUuid reuses the in-level local player but builds a RemotePlayer for a player
 * added only through PlayerInfo, and that dispose discards only the built one.
 */
package en.antinimus.slib.api.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import en.antinimus.slib.example.Host;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class PlayerPreviewModelTest {

    /**
     * Compared with a tolerance of 1e-3 rather than exactly, since the matrix is built from float
     * rotations.
     */
    static Matrix4f expected(float yaw) {
        // Box (20, 20, 100, 100): bottom centre less the margin, 45 = 100 * 0.45, then Z 180, pitch, yaw.
        return new Matrix4f().translate(70, 112, 50).scale(45).rotateZ((float) Math.PI)
                .rotateX((float) Math.toRadians(-10)).rotateY((float) Math.toRadians(yaw));
    }

    @Test
    void previewsRenderThePlayerInABoxThroughTheDispatcher() throws InterruptedException {
        Host host = Host.load(Dist.CLIENT).world("clear");
        PlayerRenderer players = (PlayerRenderer) host.mc.m_91290_().renderers().get(EntityType.f_20532_);
        UUID remoteId = UUID.nameUUIDFromBytes("Alex".getBytes());
        host.mc.m_91403_().add(new PlayerInfo(new GameProfile(remoteId, "Alex")));
        List<PreviewModel> models = new ArrayList<>();
        host.mc.m_91152_(new Screen(Component.m_237113_("profile")) {
            @Override
            public void m_88315_(GuiGraphics gfx, int mx, int my, float pt) {
                // The 0x80 alpha byte of this colour shows up on the recorded draw as 128/255.
                models.forEach(m -> m.render(gfx.m_280168_(), 20, 20, 100, 100, 0x80FFFFFF));
            }
        });

        // Without any settings, the local preview draws at yaw 20, and expected() always applies
        // the pitch of -10.
        PlayerPreviewModel local = PlayerPreviewModel.forLocalPlayer();
        models.add(local);
        host.frame();
        PlayerRenderer.Rendered d = players.rendered().get(0);
        assertSame(host.localPlayer, d.player());
        assertTrue(d.pose().equals(expected(20), 1e-3f));
        assertEquals(List.of(128 / 255f, false), List.of(d.alpha(), d.shadow()));
        // After the draw, shader alpha is back to 1, shadows are on again and the GUI pose stack
        // depth is 1, so a preview leaves none of its state behind.
        assertEquals(List.of(1f, true), List.of(RenderSystem.getShaderColor()[3], host.mc.m_91290_().shouldRenderShadow()));
        assertEquals(1, host.gui.m_280168_().depth());

        // Auto rotation at 100 degrees a second; a stall counts as 0.1 s.
        local.withAutoRotate(100f);
        host.frame();
        Thread.sleep(150);
        host.frame();
        // Index 2 is the second frame after auto rotation was enabled: 20 + 100 × 0.1 = 30
        // degrees.
        assertTrue(players.rendered().get(2).pose().equals(expected(30), 1e-3f));
        // Restores the default yaw 20 and pitch -10 after the auto rotation.
        local.withRotation(20f, -10f);

        models.clear();
        // An unknown UUID gives null rather than a preview.
        assertNull(PlayerPreviewModel.byUuid(UUID.randomUUID()));
        PlayerPreviewModel inLevel = PlayerPreviewModel.byUuid(host.localPlayer.m_20148_());
        PlayerPreviewModel remote = PlayerPreviewModel.byUuid(remoteId);
        models.add(inLevel);
        models.add(remote);
        host.frame();
        assertSame(host.localPlayer, players.rendered().get(3).player());
        RemotePlayer built = assertInstanceOf(RemotePlayer.class, players.rendered().get(4).player());
        assertEquals(remoteId, built.m_20148_());
        inLevel.dispose();
        remote.dispose();
        // m_213877_ stays false for the real local player and becomes true for the RemotePlayer
        // the preview built.
        assertFalse(host.localPlayer.m_213877_());
        assertTrue(built.m_213877_());
    }
}
