/*
 * Looks up and caches the particle sprites of three fixed block default states in static fields,
 * refreshing them at most once per tick value derived from mc.f_91073_ and clearing all three to
 * null if the lookup throws. The getters refresh before returning, particleIcon resolves any block
 * state with the leaf sprite as fallback, and uv turns a sprite into texture coordinates with a
 * whole-texture default.
 */
package en.antinimus.slib.api.physics;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block atlas access for foliage: resolves grass / leaf / fern particle sprites, cached per game tick.
 */
public final class FoliageAtlas {

    private static TextureAtlasSprite grassSprite;
    private static TextureAtlasSprite leafSprite;
    private static TextureAtlasSprite fernSprite;
    private static int cachedTick = -1;

    private FoliageAtlas() {}

    public static void bindBlocks() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        // Binds InventoryMenu.f_39692_ to texture unit 0 before refreshing the sprites.
        RenderSystem.setShaderTexture(0, InventoryMenu.f_39692_);
        refreshIfNeeded();
    }

    public static void refreshIfNeeded() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null) return;
        // Only the low 15 bits are kept, so the value wraps every 32768 ticks; e.g. 32769 becomes
        // 1.
        int tick = (int) (mc.f_91073_.m_46467_() & 0x7FFF);
        // A null grass sprite forces a lookup even within the same tick, so a failed load is
        // retried on the next call.
        if (tick == cachedTick && grassSprite != null) return;
        cachedTick = tick;
        try {
            BlockModelShaper shaper = mc.m_91289_().m_110907_();
            grassSprite = shaper.m_110882_(Blocks.f_50034_.m_49966_());
            leafSprite = shaper.m_110882_(Blocks.f_50050_.m_49966_());
            fernSprite = shaper.m_110882_(Blocks.f_50035_.m_49966_());
        } catch (Throwable ignored) {
            grassSprite = null;
            leafSprite = null;
            fernSprite = null;
        }
    }

    public static TextureAtlasSprite grass() {
        refreshIfNeeded();
        return grassSprite;
    }

    public static TextureAtlasSprite leaf() {
        refreshIfNeeded();
        return leafSprite;
    }

    public static TextureAtlasSprite fern() {
        refreshIfNeeded();
        return fernSprite;
    }

    public static TextureAtlasSprite particleIcon(BlockState state) {
        Minecraft mc = Minecraft.m_91087_();
        // With no client or no state, the leaf sprite stands in.
        if (mc == null || state == null) return leaf();
        try {
            return mc.m_91289_().m_110907_().m_110882_(state);
        } catch (Throwable ignored) {
            return leaf();
        }
    }

    /** UV quad: u0,u1,v0,v1 */
    public static float[] uv(TextureAtlasSprite sprite) {
        // Without a sprite the quad covers the whole texture.
        if (sprite == null) return new float[]{0f, 1f, 0f, 1f};
        return new float[]{sprite.m_118409_(), sprite.m_118410_(), sprite.m_118411_(), sprite.m_118412_()};
    }
}
