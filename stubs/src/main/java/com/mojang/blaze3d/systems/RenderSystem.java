// Stand-in for the host's com.mojang.blaze3d.systems.RenderSystem, not the real class: only what slib calls.
package com.mojang.blaze3d.systems;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/** Keeps the render state it is told; nothing reaches a GPU. */
public class RenderSystem {
    private static ShaderInstance shader;
    private static final float[] shaderColor = {1f, 1f, 1f, 1f};
    private static final Map<Integer, ResourceLocation> textures = new HashMap<>();
    private static boolean blend;
    private static boolean defaultBlendFunc;
    private static boolean depthTest = true;
    private static boolean depthMask = true;
    private static boolean cull = true;
    private static int[] scissor;

    private RenderSystem() {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float[] getShaderColor() {
        return shaderColor.clone();
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        textures.put(unit, texture);
    }

    /** Host-side: the texture bound to a unit, or null. */
    public static ResourceLocation shaderTexture(int unit) {
        return textures.get(unit);
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void defaultBlendFunc() {
        defaultBlendFunc = true;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void depthMask(boolean mask) {
        depthMask = mask;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    /** Window pixels, origin bottom-left. */
    public static void enableScissor(int x, int y, int width, int height) {
        scissor = new int[] {x, y, width, height};
    }

    public static void disableScissor() {
        scissor = null;
    }

    // Host-side state getters.
    public static boolean isBlendEnabled() {
        return blend;
    }

    public static boolean isDefaultBlendFunc() {
        return defaultBlendFunc;
    }

    public static boolean isDepthTestEnabled() {
        return depthTest;
    }

    public static boolean isDepthMask() {
        return depthMask;
    }

    public static boolean isCullEnabled() {
        return cull;
    }

    /** {x, y, width, height} in window pixels, or null when off. */
    public static int[] scissor() {
        return scissor == null ? null : scissor.clone();
    }
}
