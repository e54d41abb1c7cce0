/*
 * Draws a player entity as a turnable preview inside a box on screen, for the PreviewModel
 * contract. A model is built from a given player, from the local player, or from a UUID. The UUID
 * is looked up first among world players and then in the connection's player list, where a fresh
 * RemotePlayer is created and flagged as owned. Chained with-methods set the angle, spin and
 * scale. Each render call advances the spin from wall-clock time, applies the alpha and places the
 * entity at the bottom centre of the box; dispose discards only a player the model created itself.
 */
package en.antinimus.slib.api.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class PlayerPreviewModel implements PreviewModel {

    public static final float REFERENCE_ENTITY_HEIGHT = 2.0F;

    private final Player player;
    /**
     * True only when byUuid built the player itself; dispose checks it so that players from the
     * world or the local player are never discarded.
     */
    private final boolean ownedSynthetic;

    private float yaw = 20.0F;
    private float pitch = -10.0F;
    private float scale = 1.0F;
    private float rotationSpeed = 0.5F;
    private boolean autoRotate = false;
    /**
     * Zero means no frame has been timed yet. render then takes the current time as the start, so
     * the first spinning frame adds no rotation.
     */
    private long lastRotateNanos = 0L;

    public PlayerPreviewModel(Player player) {
        this(player, false);
    }

    private PlayerPreviewModel(Player player, boolean ownedSynthetic) {
        this.player = player;
        this.ownedSynthetic = ownedSynthetic;
    }

    /**
     * Returns null when there is no client world, or when the id matches neither a player in the
     * world nor an entry in the player list.
     */
    public static PlayerPreviewModel byUuid(UUID id) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return null;

        Player existing = mc.f_91073_.m_46003_(id);
        if (existing != null) {
            return new PlayerPreviewModel(existing, false);
        }
        if (mc.m_91403_() != null && mc.m_91403_().m_104949_(id) != null) {
            PlayerInfo info = mc.m_91403_().m_104949_(id);
            RemotePlayer player = new RemotePlayer(mc.f_91073_, info.m_105312_());
            return new PlayerPreviewModel(player, true);
        }
        return null;
    }

    public static PlayerPreviewModel forLocalPlayer() {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local == null) return null;
        return new PlayerPreviewModel(local, false);
    }

    /**
     * Setting a fixed angle also turns auto-rotation off, so a later start measures from zero.
     */
    public PlayerPreviewModel withRotation(float yawDeg, float pitchDeg) {
        this.yaw = yawDeg;
        this.pitch = pitchDeg;
        this.autoRotate = false;
        this.lastRotateNanos = 0L;
        return this;
    }

    /**
     * Keeps the current yaw and the frame timing, so the spin continues from the present angle. A
     * negative speed spins the other way.
     */
    public PlayerPreviewModel withAutoRotate(float degreesPerSecond) {
        this.rotationSpeed = degreesPerSecond;
        this.autoRotate = true;
        return this;
    }

    /**
     * Values below 0.1, including zero and negatives, are raised to 0.1 so the entity stays
     * visible.
     */
    public PlayerPreviewModel withScale(float scaleMultiplier) {
        this.scale = Math.max(0.1F, scaleMultiplier);
        return this;
    }

    @Override
    public int margin() { return 8; }

    @Override
    public float defaultScale() { return 1.0F; }

    @Override
    public void render(PoseStack stack, int x, int y, int w, int h, int argb) {
        if (player == null || w <= 0 || h <= 0) return;

        int centerX = x + w / 2;
        // The anchor is the box's horizontal centre and sits margin() pixels, 8, above its lower
        // edge; the entity is drawn at this point.
        int centerY = y + h - margin();

        if (autoRotate) {
            long now = System.nanoTime();
            // dtSec is the real time since the previous frame, passed through the helper with
            // bounds 0 and 0.1 seconds so that a stall adds little turn. At 30 degrees per second,
            // a 16 ms frame adds 0.48 degrees of yaw.
            if (lastRotateNanos == 0L) lastRotateNanos = now;
            float dtSec = (now - lastRotateNanos) / 1_000_000_000.0F;
            lastRotateNanos = now;
            dtSec = Mth.m_14036_(dtSec, 0.0F, 0.1F);
            yaw += rotationSpeed * dtSec;
        }

        // Only the top byte of argb is used, and the colour channels are ignored: 0x80FFFFFF gives
        // 128/255, about 0.50 alpha.
        float alpha = ((argb >>> 24) & 0xFF) / 255.0F;
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);

        try {
            // The pixel scale is 45% of the box height times the user scale, with a floor of 8:
            // h=100 gives 45, and h=10 gives 4, which is raised to 8. The finally block resets the
            // shader colour even if drawing throws, so later drawing is not left translucent.
            int entityScale = Math.max(8, (int) (h * 0.45F * scale));
            renderEntityInBox(stack, player, centerX, centerY, entityScale, yaw, pitch);
        } finally {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    private static void renderEntityInBox(PoseStack parent, LivingEntity entity, int centerX, int centerY, int scale,
                                          float yawDeg, float pitchDeg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91268_() == null) return;

        // With no parent, a fresh stack is used and then dropped. A parent stack is bracketed by
        // the call before the try and the call in the finally, so these transforms do not reach
        // the caller.
        PoseStack localStack = parent == null ? new PoseStack() : parent;
        boolean pushed = parent != null;
        if (pushed) localStack.m_85836_();
        try {
            // Moves to the anchor at depth 50 and scales to pixels. It then turns 180 degrees
            // before applying pitch and then yaw, so both angles act on the model after that turn.
            localStack.m_85837_(centerX, centerY, 50d);
            localStack.m_85841_(scale, scale, scale);
            localStack.m_252781_(Axis.f_252403_.m_252977_(180f));
            localStack.m_252781_(Axis.f_252529_.m_252977_(pitchDeg));
            localStack.m_252781_(Axis.f_252436_.m_252977_(yawDeg));

            MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
            EntityRenderDispatcher dispatcher = mc.m_91290_();
            // The dispatcher flag is switched off only for this draw and restored in a finally
            // block, so an exception cannot leave it off. The buffer call after the draw also runs
            // inside that try.
            dispatcher.m_114468_(false);
            try {
                dispatcher.m_114384_(entity, 0d, 0d, 0d, 0f, 1f, localStack, buffer, 15728880);
                buffer.m_109911_();
            } finally {
                dispatcher.m_114468_(true);
            }
        } finally {
            if (pushed) localStack.m_85849_();
        }
    }

    @Override
    public void dispose() {
        // Only a player built by byUuid is discarded. Players taken from the world, and the local
        // player, are left to the game.
        if (ownedSynthetic && player != null && !player.m_213877_()) {
            player.m_142687_(Entity.RemovalReason.DISCARDED);
        }
    }
}
