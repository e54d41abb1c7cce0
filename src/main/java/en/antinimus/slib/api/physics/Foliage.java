/*
 * Static front end over one shared FoliageSim tagged "slib": ticking, tuning and spawning calls
 * forward to it, wind and shader helpers read its time and wind, and pose helpers turn samples or
 * leaf cards into PoseStack transforms. Everything here reads and writes the same global state, so
 * grass, trees and the wind seen by the vertex helpers all advance together when tick, tickFrame
 * or tickGame runs. Simulations made by create are separate and are not touched by these helpers.
 */
package en.antinimus.slib.api.physics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

/** Forest simulation facade. One global {@link FoliageSim} plus factories. */
public final class Foliage {

    /**
     * 0.05 s is one game tick at Minecraft's 20 ticks per second; FRAME_DT assumes 60 frames per
     * second.
     */
    public static final float TICK_DT = 0.05f;
    public static final float FRAME_DT = 1f / 60f;

    private static final FoliageSim GLOBAL = new FoliageSim("slib");
    /**
     * One buffer reused by shaderUniforms: each call overwrites it and returns the same array.
     */
    private static final float[] SHADER_PACK = new float[16];

    private Foliage() {}

    public static FoliageSim global() { return GLOBAL; }

    /**
     * Returns a simulation independent of GLOBAL; nothing in this class ticks it.
     */
    public static FoliageSim create(String ownerTag) { return new FoliageSim(ownerTag); }

    public static WindField wind() { return GLOBAL.wind(); }

    public static FoliageFocus focus() { return GLOBAL.focus(); }

    public static FoliageBudget budget() { return GLOBAL.budget(); }

    public static float time() { return GLOBAL.time(); }

    public static void tick(float dtSeconds) { GLOBAL.tick(dtSeconds); }

    public static void tickFrame() { GLOBAL.tick(FRAME_DT); }

    public static void tickGame() { GLOBAL.tick(TICK_DT); }

    public static void setAutoTick(boolean enabled) { FoliageTicker.setEnabled(enabled); }

    public static void setAutoQuality(boolean enabled) { FoliageTicker.setAutoQuality(enabled); }

    public static void setQuality(float quality) { GLOBAL.quality(quality); }

    public static float quality() { return GLOBAL.quality(); }

    public static float frameMs() { return FoliageTicker.averageFrameMs(); }

    public static long lastTickNs() { return GLOBAL.lastTickNs(); }

    public static GrassClump grass(float x, float z, int blades) {
        return GLOBAL.addGrass(x, z, blades);
    }

    public static GrassClump grass(float x, float y, float z, int blades) {
        return GLOBAL.addGrass(x, y, z, blades);
    }

    public static Canopy tree(float x, float y, float z, int leaves) {
        return GLOBAL.addTreeTop(x, y, z, leaves);
    }

    public static void walk(float x, float z, float speed) { GLOBAL.playerStep(x, z, speed); }

    public static void punch(float x, float z, float power) {
        // Burst first, then shed within radius 3 + 2 × power, e.g. power 1 sheds within 5.
        GLOBAL.gustBurst(x, z, power);
        GLOBAL.shedNearby(x, z, 3f + power * 2f, power);
    }

    public static void weather(float storm01) {
        // Values up to 0.05 count as no storm and switch to calm.
        if (storm01 <= 0.05f) {
            GLOBAL.calm();
        } else {
            GLOBAL.storm(storm01);
        }
    }

    public static FoliageSample grassAt(float x, float z) { return GLOBAL.sampleGrass(x, z); }

    public static FoliageSample leafAt(float x, float y, float z) { return GLOBAL.sampleLeaf(x, y, z); }

    public static float[] windUv(float x, float y, float z) {
        return WindUv.windAt(x, y, z);
    }

    public static float grassWave(float x, float z, float height01) {
        return WindUv.grassWave(x, z, height01, GLOBAL.time());
    }

    public static float leafFlutter(float x, float y, float z) {
        return WindUv.leafFlutter(x, y, z, GLOBAL.time());
    }

    public static float[] shaderUniforms(float cameraX, float cameraZ) {
        // Callers that keep the values across calls must copy them, since the next call overwrites
        // this array.
        WindUv.packShaderUniforms(SHADER_PACK, cameraX, cameraZ, GLOBAL.time(), GLOBAL.wind());
        return SHADER_PACK;
    }

    /** Lean degrees from a {@link FoliageSample} (for pose code). */
    public static float bendDegrees(FoliageSample s) {
        if (s == null) return 0f;
        return s.leanDegrees();
    }

    public static void applyBladePose(PoseStack pose, FoliageSample s, float height) {
        if (pose == null || s == null) return;
        // Clamping the height keeps a zero-height blade from turning any tip offset into a 90
        // degree lean.
        float h = Math.max(0.05f, height);
        float tipX = s.tipX(h);
        float tipZ = s.tipZ(h);
        float leanX = (float) Math.toDegrees(Math.atan2(tipZ, h));
        // Tip z leans about the first axis and negated tip x about the third; e.g. tipX 0.1 at h
        // 0.5 gives about −11.3 degrees. The rotations are applied in this order, so swapping them
        // changes diagonal leans.
        float leanZ = (float) Math.toDegrees(Math.atan2(-tipX, h));
        pose.m_252781_(Axis.f_252529_.m_252977_(leanX));
        pose.m_252781_(Axis.f_252403_.m_252977_(leanZ));
        pose.m_252781_(Axis.f_252436_.m_252977_(s.twist * 25f));
        // Squash is clamped to 0.3 and the widths grow by a quarter of the lost height, so squash
        // 0.6 scales by 1.1, 0.6, 1.1.
        float sq = Math.max(0.3f, s.squash);
        pose.m_85841_(1f + (1f - sq) * 0.25f, sq, 1f + (1f - sq) * 0.25f);
    }

    public static void applyLeafPose(PoseStack pose, LeafCard leaf) {
        if (pose == null || leaf == null) return;
        // Leaf coordinates include the crown centre set in Canopy, so the pose must be in that
        // same space, not crown-local.
        pose.m_252880_(leaf.x(), leaf.y(), leaf.z());
        // Order is translate, yaw, pitch, roll plus flutter, then a uniform scale by size, so card
        // geometry is drawn at unit size.
        pose.m_252781_(Axis.f_252436_.m_252961_(leaf.yaw()));
        pose.m_252781_(Axis.f_252529_.m_252961_(leaf.pitch()));
        pose.m_252781_(Axis.f_252403_.m_252961_(leaf.roll() + leaf.flutter()));
        float s = leaf.size();
        pose.m_85841_(s, s, s);
    }

    public static float vertexWindX(float x, float y, float z, float height01) {
        return WindUv.vertexOffsetX(x, y, z, height01, GLOBAL.time(), GLOBAL.wind());
    }

    public static float vertexWindZ(float x, float y, float z, float height01) {
        return WindUv.vertexOffsetZ(x, y, z, height01, GLOBAL.time(), GLOBAL.wind());
    }

    /** World-scale wind on the client. */
    public static WorldWind worldWind() { return WorldWind.client(); }

    public static void setWorldFoliageAuto(boolean enabled) { WorldFoliageBridge.setAutoSpawn(enabled); }

    public static void setSlibLeafShed(boolean enabled) { WorldFoliageBridge.setAutoShed(enabled); }

    public static boolean fallingLeavesModPresent() { return WorldFoliageBridge.hasFallingLeavesMod(); }

    public static void setOverlayEnabled(boolean enabled) {
        // Both overlay renderers are switched together.
        FoliageOverlayRenderer.setEnabled(enabled);
        LeafDebrisRenderer.setEnabled(enabled);
    }

    public static float windVisibility(float x, float z) {
        return WorldWind.client().visibility(x, z);
    }

    public static float rollingWave(float x, float z) {
        return (float) WorldWind.client().rollingWave(x, z);
    }
}
