// Stand-in for the host's com.mojang.blaze3d.vertex.BufferUploader, not the real class: only what slib calls.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;

/** Nothing is drawn: each batch is recorded with the shader that was current. */
public class BufferUploader {
    private static final int KEEP = 64;
    private static final List<Batch> DRAWN = new ArrayList<>();

    /** drawWithShader */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        ShaderInstance shader = RenderSystem.getShader();
        synchronized (DRAWN) {
            if (DRAWN.size() == KEEP) {
                DRAWN.remove(0);
            }
            DRAWN.add(new Batch(buffer.format(), buffer.vertexCount(),
                    shader == null ? null : shader.m_173365_(), buffer));
        }
    }

    /** Host-side: the last drawn batches, oldest first (at most 64). */
    public static List<Batch> drawn() {
        synchronized (DRAWN) {
            return List.copyOf(DRAWN);
        }
    }

    public static void clearDrawn() {
        synchronized (DRAWN) {
            DRAWN.clear();
        }
    }

    public record Batch(VertexFormat format, int vertexCount, String shader,
            BufferBuilder.RenderedBuffer buffer) {
    }
}
