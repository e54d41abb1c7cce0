// Stand-in for the host's net.minecraftforge.client.event.RenderLevelStageEvent, not the real class: only what slib calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;

public class RenderLevelStageEvent extends net.minecraftforge.eventbus.api.Event {
    /**
     * An enum of three stages here; in Forge, Stage is a class with more stages.
     */
    public enum Stage {
        AFTER_SKY,
        AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS,
        AFTER_PARTICLES
    }

    private final Stage stage;
    private final PoseStack poseStack;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Camera camera) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.camera = camera;
    }

    public Stage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public Camera getCamera() {
        return camera;
    }
}
